package com.alterel.tm.common.ma;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

/*
TO TERMINAL

1               F1 — MESSAGE TYPE ID
2-3             sequence number (unsigned short, big endian)
4-11            terminal number (TID), ASCII
12-13           control checksum (unsigned short, big endian)
14-15           file name length in bytes (unsigned short, big endian)
16-(16+<FNL>-1) file name, ASCII
(16+<FNL>)      operation result code (unsigned byte)
then            operation result text, prefixed by its length (in case of OK, empty string)
then            file offset (unsigned integer, big endian)
then            2 bytes, always 0
then            the data block, prefixed by its length
*/

@JumpRoot(id=0xF1)
@JumpStructure(fields={"seqNo", "terminalId", "crc16", "fileName", "responseCode", "responseText", "fileOffset", "dummyZeroes", "dataBlock"})
public class FileResponseMessage extends BaseMultiApplicationMessage {

    /** Control checksum */
    @JumpShort @JumpUnsigned @JumpByteOrder(littleEndian=false) public int crc16;

    /** File name, prefixed by its length (unsigned short, big-endian) */
    @JumpString(dataLength=DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH, encoding="ASCII") public String fileName;

    /** Operation result code (unsigned byte) */
    @JumpByte public short responseCode;

    /** Error text or empty string. */
    @JumpString(dataLength=DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH, encoding="ASCII") public String responseText="";

    /** 4 bytes through which current file offset is provided. */
    @JumpInteger @JumpUnsigned @JumpByteOrder(littleEndian=false) public long fileOffset;

    /** Should be 0. */
    @JumpShort public short dummyZeroes=0;

    /** Block of binary data, prefixed by its length */
    @JumpBinary(dataLength = DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH) public byte[] dataBlock;

}
