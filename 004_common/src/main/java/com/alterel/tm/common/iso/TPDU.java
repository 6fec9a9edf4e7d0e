/*
 * Header structure for the Jump codec in three parts: a message type enum written as 0x60 or 0x44,
 * then destination and source addresses as unsigned big-endian shorts.
 */
package com.alterel.tm.common.iso;

import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpStructure(fields = { "msgType", "destination", "source" })
public class TPDU {

	public static enum MessageType {
		@JumpEnum.Ordinal(0x60) 
		Transaction,
		
		@JumpEnum.Ordinal(0x44) 
		NMS
	}
	
	@JumpEnum
	public MessageType msgType;
	
	// An int holds the full unsigned 16-bit range, 0 to 65535.
	@JumpShort
	@JumpUnsigned
	@JumpByteOrder(littleEndian = false)
	public int destination;
	
	@JumpShort
	@JumpUnsigned
	@JumpByteOrder(littleEndian = false)
	public int source;

	public TPDU(MessageType msgType, int destination, int source) {
		this.msgType = msgType;
		this.destination = destination;
		this.source = source;
	}

	// Leaves every field at its default: msgType null and both addresses 0.
	public TPDU() {
	}
}
