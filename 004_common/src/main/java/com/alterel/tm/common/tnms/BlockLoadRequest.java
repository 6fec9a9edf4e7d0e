package com.alterel.tm.common.tnms;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpUnsigned;

/**
 * Wire order follows the fields list, not declaration order. Only the fields list decides the
 * layout.
 */
@JumpTag(TNMSMessage.TYPE_BLOCK_LOAD_REQUEST)
@JumpStructure(fields = {
        "pageNumber",
        "startAddress",
        "programName",
        "loadData",
        "filler",
        "lrc"
})
public class BlockLoadRequest extends BaseTnmsBody {

    // С 0-го по 7-й битах указывает номер блока.
    @JumpByte
    @JumpUnsigned
    public short pageNumber;

    // Адрес в памяти, с которого начинается данный блок загрузки.
    @JumpShort
    @JumpUnsigned
    @JumpByteOrder(littleEndian = false)
    public int startAddress;

    // Имя программы должно соответствовать номеру блока программы, указанном в пункте «pageNumber»
    @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 10)
    public String programName;

    // Загружаемые данные.
    @JumpBinary(dataLength = DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH)
    public byte[] loadData;

    // Two-byte big-endian value written after loadData. The constructor stores whatever the caller
    // passes.
    @JumpShort
    @JumpUnsigned
    @JumpByteOrder(littleEndian = false)
    public int filler;

    // Set only by the full constructor, from loadData alone. Changing loadData afterwards leaves
    // it stale, and the no-arg constructor leaves it at 0.
    @JumpByte
    @JumpUnsigned
    public short lrc;

    // loadData must be non-null, or the checksum loop throws NullPointerException.
    public BlockLoadRequest(short pageNumber, int startAddress, String programName, byte[] loadData, int filler) {
        this.pageNumber = pageNumber;
        this.startAddress = startAddress;
        this.programName = programName;
        this.loadData = loadData;
        this.filler = filler;
        // Контрольная сумма: XOR всех байтов загружаемых данных
        this.lrc = 0;
        // XOR of the unsigned byte values, so the result stays in 0..255. For example, bytes 0x12
        // and 0x34 give 0x26, and empty data gives 0.
        for (byte b : loadData) {
            lrc ^= b & 0xff;
        }
    }

    public BlockLoadRequest() {
    }
}
