package com.alterel.tm.common.ma;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

/*
1               F0 — MESSAGE TYPE ID
2-3             sequence number (unsigned short)
4-11            terminal number (TID), ASCII
12-13           control checksum (unsigned short)
14-15           file name length (unsigned short, big-endian)
16-(16+<FNL>-1) file name, ASCII
(16+<FNL>)-(16+<FNL>+4-1) file offset (unsigned integer, big-endian)
(16+<FNL>+4)...(16+<FNL>+4+4-1) BlockSizeLimit (unsigned integer, big-endian)
*/

@JumpRoot(id=0xF0)
@JumpStructure(fields={"seqNo", "terminalId", "crc16", "fileName", "fileOffset", "dataBlocksizeLimit"})
public class FileRequestMessage extends BaseMultiApplicationMessage {


	/** Control checksum */
	@JumpShort @JumpUnsigned @JumpByteOrder(littleEndian=false) public int crc16;

	/** File name, prefixed by its length (unsigned short, big-endian) */
	@JumpString(dataLength=DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH, encoding="ASCII") public String fileName;

	/** File offset (unsigned integer, big-endian) */
	@JumpInteger @JumpUnsigned @JumpByteOrder(littleEndian=false) public long fileOffset;

	/** Data block size limit in bytes (unsigned integer, big-endian) */
	@JumpInteger @JumpUnsigned @JumpByteOrder(littleEndian=false) public long dataBlocksizeLimit;

}
