// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.annotation;

public enum DataSize {
    TINY(1);

    private final int bytes;

    DataSize(int bytes) {
        this.bytes = bytes;
    }

    public int getBytes() {
        return bytes;
    }
}
