// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.buffer;

import java.util.Arrays;

/** A growable first-in first-out byte buffer: bytes are pushed at the end and popped from the start. */
public class FifoBuffer {

    private byte[] data;
    private int head;
    private int tail;

    public FifoBuffer() {
        data = new byte[64];
    }

    public FifoBuffer(byte[] initialContent) {
        data = initialContent.clone();
        tail = data.length;
    }

    public void push(byte b) {
        ensure(1);
        data[tail++] = b;
    }

    public void push(byte[] b) {
        push(b, 0, b.length);
    }

    public void push(byte[] b, int offset, int length) {
        ensure(length);
        System.arraycopy(b, offset, data, tail, length);
        tail += length;
    }

    public byte pop() throws BufferUnderflowException {
        check(1);
        return data[head++];
    }

    public byte[] pop(int n) throws BufferUnderflowException {
        check(n);
        byte[] r = Arrays.copyOfRange(data, head, head + n);
        head += n;
        return r;
    }

    public void skip(int n) throws BufferUnderflowException {
        check(n);
        head += n;
    }

    public int size() {
        return tail - head;
    }

    public byte get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size());
        }
        return data[head + index];
    }

    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, head, tail);
    }

    private void check(int n) throws BufferUnderflowException {
        if (n < 0 || n > size()) {
            throw new BufferUnderflowException("Need " + n + " bytes, " + size() + " left");
        }
    }

    private void ensure(int n) {
        if (tail + n > data.length) {
            int len = size();
            byte[] d = len + n > data.length / 2 ? new byte[Math.max(64, (len + n) * 2)] : data;
            System.arraycopy(data, head, d, 0, len);
            data = d;
            head = 0;
            tail = len;
        }
    }
}
