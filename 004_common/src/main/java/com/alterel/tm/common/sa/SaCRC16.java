package com.alterel.tm.common.sa;

/**
 * Bitwise CRC-16 checksum (polynomial x^16 + x^15 + x^2 + 1), starting from 0.
 */
public class SaCRC16 {

    /**
     * Feeds one byte, most significant bit first, into the checksum.
     *
     * @param b   next input byte
     * @param crc current checksum value
     * @return updated checksum (16 bits)
     */
    public static int calcCRC(byte b, int crc) {
        // Only the low 16 bits are meaningful; explicit masks clear the bits that move out when
        // shifting.
        int s = crc;
        for (int j = 0; j < 8; j++) {
            // feedback bit: input bit XOR highest checksum bit
            boolean x16 = ((b & 0x80) != 0) ^ ((s & 0x8000) != 0);
            // Feedback into bit 15 for the x^15 term.
            boolean x15 = x16 ^ ((s & 0x4000) != 0);
            // Feedback into bit 2 for the x^2 term.
            boolean x2 = x16 ^ ((s & 2) != 0);
            s = s << 1;
            b = (byte) (b << 1);
            s = s | (x16 ? 1 : 0);
            s = x2 ? (s | 4) : (s & 0xFFFB);
            s = x15 ? (s | 0x8000) : (s & 0x7FFF);
        }
        // Drops bits shifted past bit 15 during the loop.
        return s & 0xFFFF;
    }

    /**
     * Computes the checksum of the whole array.
     *
     * @param data bytes to checksum
     * @return checksum (16 bits)
     */
    public static int calcCRC(byte[] data) {
        // Starts from 0, so an empty array gives 0.
        int crc = 0;
        for (byte b : data) {
            crc = calcCRC(b, crc) & 0xFFFF;
        }
        return crc;
    }

}
