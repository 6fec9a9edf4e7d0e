/*
 * Wraps an opaque byte payload in one BER-TLV element tagged 0xFF01; data is declared with
 * INFINITE length and is bounded by that element's length.
 */
package com.alterel.tm.common.tsplus;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;

@JumpRoot(id = 0)
@JumpStructure(fields = "data")
@JumpTag(0xFF01)
@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
public class TSPlusUpdate {
	
	@JumpBinary(dataLength = DataLength.INFINITE)
	public byte[] data;
	
}
