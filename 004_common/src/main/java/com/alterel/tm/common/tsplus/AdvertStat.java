/*
 * Describes an advert statistics element, the one TSPlusDataField carries under TYPE_ST, as a list
 * of counter/uid pairs for the Jump annotation codec. Each UIDCounter is laid out as counter then
 * uid, in the order its @JumpStructure lists them.
 */
package com.alterel.tm.common.tsplus;

import java.util.ArrayList;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBCD;
import ru.evdebex.jump.annotation.JumpCollection;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpStructure(fields = { "counters" })
public class AdvertStat {

	// Starts as an empty list rather than null, so toString and encoding see an empty collection
	// until a caller fills it.
	@JumpOptional
	@JumpCollection(sizing = DataLength.INFINITE, itemClazz = UIDCounter.class)
	@JumpComplex
	public ArrayList<UIDCounter> counters = new ArrayList<AdvertStat.UIDCounter>();

	@JumpStructure(fields = {"counter", "uid" })
	public static class UIDCounter {
		// Eight BCD nibbles allow values from 0 to 99999999, which fit in an int.
		@JumpBCD(nibbles = 8)
		public int counter;
		
		// The unsigned value is held in a long, so values above Integer.MAX_VALUE still fit.
		@JumpUnsigned
		@JumpInteger
		public long uid;

		@Override
		public String toString() {
			return "UIDCounter [counter=" + counter + ", uid=" + uid + "]";
		}
		
	}
	
	@Override
	public String toString() {
		return "AdvertStat [counters=" + counters + "]";
	}
	
}
