// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.buffer;

import java.nio.ByteOrder;

/** Reads numbers from a FifoBuffer and writes them to one. */
public class BinaryPacker {

    private final FifoBuffer buffer;

    public BinaryPacker(FifoBuffer buffer) {
        this.buffer = buffer;
    }

    /** Reads packed BCD: the bytes 12 34 give 1234. */
    public long popBcd(int nBytes) throws BufferUnderflowException {
        long v = 0;
        for (byte b : buffer.pop(nBytes)) {
            int hi = (b >> 4) & 0xF;
            int lo = b & 0xF;
            if (hi > 9 || lo > 9) {
                throw new IllegalArgumentException(String.format("Not a BCD byte: %02X", b & 0xFF));
            }
            v = v * 100 + hi * 10 + lo;
        }
        return v;
    }

    public static void pushUnsignedShort(FifoBuffer out, int v, ByteOrder order) {
        pushNumber(out, v & 0xFFFF, 2, order);
    }

    /** Writes the low size bytes of v in the given order. */
    public static void pushNumber(FifoBuffer out, long v, int size, ByteOrder order) {
        for (int i = 0; i < size; i++) {
            int shift = order == ByteOrder.BIG_ENDIAN ? (size - 1 - i) * 8 : i * 8;
            out.push((byte) (v >>> shift));
        }
    }

    /** Reads size bytes in the given order, zero-extended. */
    public static long popNumber(FifoBuffer in, int size, ByteOrder order) throws BufferUnderflowException {
        byte[] b = in.pop(size);
        long v = 0;
        for (int i = 0; i < size; i++) {
            int idx = order == ByteOrder.BIG_ENDIAN ? i : size - 1 - i;
            v = v << 8 | (b[idx] & 0xFF);
        }
        return v;
    }
}
