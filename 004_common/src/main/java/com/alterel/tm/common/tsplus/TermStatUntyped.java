/*
 * Alternative shape for terminal statistics that keeps each Statistics entry as raw bytes instead
 * of a named field. After statId comes the tags list: an entry tagged 0xA0 becomes an
 * EventUntyped, and every other one-byte tag falls back to UntypedTag, which holds the tag number
 * and body. Inside EventUntyped the same split repeats, with 0x81 mapping to EventTypeTimeUntyped
 * and the rest to UntypedTag.
 */
package com.alterel.tm.common.tsplus;

import com.alterel.tm.common.utils.HexUtils;

import java.util.ArrayList;
import java.util.List;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTagId;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpStructure(fields = { "statId", "tags" })
public class TermStatUntyped {

	@JumpInteger
	@JumpUnsigned
	public long statId;

	// Elements are typed Object because the list mixes UntypedTag and EventUntyped instances, so
	// callers must check the type before casting.
	@JumpTaggedCollection(clazz = ArrayList.class, defaultClass = UntypedTag.class, tagSize=1, classes = { EventUntyped.class })
	public List<Object> tags;

	@JumpStructure(fields = { "tagBody" })
	@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
	public static class UntypedTag {
		@JumpTagId
		public int tagId;
		@JumpBinary(dataLength = DataLength.INFINITE)
		public byte[] tagBody;

		@Override
		public String toString() {
			return "UntypedTag [tagId=" + tagId + ", tagBody=" + HexUtils.toHex(tagBody) + "]";
		}
		
	}
	
	@JumpStructure(fields = { "time", "type" })
	@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
	@JumpTag(0x81)
	public static class EventTypeTimeUntyped {
		// The same big-endian seconds value as TermStat.EventTypeTime.time, kept as a plain int
		// instead of a Date.
		@JumpInteger
		@JumpByteOrder(littleEndian=false)
		public int time;
		// The raw EventType ordinal, 0 to 3 for the constants TermStat declares.
		@JumpByte
		public byte type;

		@Override
		public String toString() {
			return "EventTypeTimeUntyped [time=" + time + ", type=" + type + "]";
		}
		
		
	}

	@JumpStructure(fields = { "tags" })
	@JumpTag(0xA0)
	@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
	public static class EventUntyped {
		@JumpTaggedCollection(clazz = ArrayList.class, defaultClass = UntypedTag.class,tagSize=1, classes = {
				EventTypeTimeUntyped.class })
		public List<Object> tags;

		@Override
		public String toString() {
			return "EventUntyped [tags=" + tags + "]";
		}
	}

	@Override
	public String toString() {
		return "TermStatUntyped [statId=" + statId + ", statistics=" + tags + "]";
	}
}
