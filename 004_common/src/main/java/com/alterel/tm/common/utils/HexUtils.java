/*
 * Appends a hex dump of bytes to a StringBuilder by copying a blank line template per 16 bytes and
 * overwriting its fixed columns; hex string conversion is delegated to another library's HexUtils.
 */
package com.alterel.tm.common.utils;

public class HexUtils {

	public static void formatHexDump(StringBuilder buffer, byte[] data) {
		// Each line: 4-digit hex offset, 16 hex bytes with a '|' between the two halves,
		// then the printable characters of those bytes ('.' for the rest).
		String pattern = "0000:                         |                                              \n";
        for (int pos = 0; pos < data.length; pos += 16) {
        	// Columns are offsets from this line's start, so earlier buffer content stays.
        	int indexStart = buffer.length();
        	buffer.append(pattern);
            
            // Only the low 16 bits of the offset print, so offsets past 0xFFFF wrap.
            buffer.setCharAt(indexStart + 0, toHex((pos >> 12) & 0x0f));
            buffer.setCharAt(indexStart + 1, toHex((pos >> 8) & 0x0f));
            buffer.setCharAt(indexStart + 2, toHex((pos >> 4) & 0x0f));
            buffer.setCharAt(indexStart + 3, toHex(pos & 0x0f));

            for (int index = 0; index < 16; index++) {
                if (pos + index < data.length) {
                	// Three columns per byte, plus two past the halfway point: byte 8 lands at
                	// 6+24+2 = 32.
                	int indexHex = indexStart + 6 + index * 3 + (index >= 8 ? 2 : 0);
                	buffer.setCharAt(indexHex, toHex((data[pos + index] >> 4) & 0x0f));
        			buffer.setCharAt(indexHex + 1, toHex(data[pos + index] & 0x0f));
                	
        			int indexHuman = indexStart + 6 + 48 + 2 + 4 + index + (index >= 8 ? 1 : 0);
                    // Signed bytes 0x80 and up are negative, so they print as '.', like space and
                    // control bytes.
                    if (data[pos + index] > 0x20 && data[pos + index] < 0x7f) {
                    	buffer.setCharAt(indexHuman, (char) data[pos + index]);
                    } else {
                        buffer.setCharAt(indexHuman, '.');
                    }
                }
            }
            // Only on a final line under 8 bytes, blanks column 30 between the halves.
            if (data.length - pos < 8) {
            	buffer.setCharAt(indexStart + 6 + 24, ' ');
            }
        }
        
	}
	
	private static char toHex(int v) {
		if (v >= 0 && v <= 9) {
			return (char)((int)'0' + v);
		} else if (v >= 10 && v <= 15) {
			return (char)((int)'A' + v - 10);
		} else {
			throw new IllegalArgumentException();
		}
	}

	
	public static String toHex(byte[] data) {
		return ru.evdebex.jump.buffer.HexUtils.toHex(data, null);
	}
	
	public static byte[] fromHex(String data) {
		return ru.evdebex.jump.buffer.HexUtils.fromHex(data);
	}
}
