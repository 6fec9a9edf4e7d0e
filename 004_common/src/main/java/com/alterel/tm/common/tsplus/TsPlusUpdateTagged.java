/*
 * Reads an update payload as a flat sequence of UpdateTag items, each a one-byte tag followed by a
 * body whose length is given in BER-TLV form. With INFINITE sizing, no item count is declared for
 * the list.
 */
package com.alterel.tm.common.tsplus;

import java.util.ArrayList;
import java.util.List;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpCollection;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpRoot(id=0)
@JumpStructure(fields = { "tags" })
public class TsPlusUpdateTagged {
	@JumpComplex
	@JumpCollection(itemClazz = UpdateTag.class, clazz = ArrayList.class, sizing=DataLength.INFINITE)
	public List<UpdateTag> tags;
	
	@JumpStructure(fields = {"tagId", "body" })
	public static class UpdateTag {
		// Unsigned byte values from 0 to 255 overflow a Java byte, so a short holds them.
		@JumpByte
		@JumpUnsigned
		public short tagId; 
		
		@JumpBinary(dataLength=DataLength.BERTLV)
		public byte[] body;
	}
}
