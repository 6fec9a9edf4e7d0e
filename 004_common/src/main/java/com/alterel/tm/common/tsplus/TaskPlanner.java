/*
 * Scheduling record for the TYPE_42 element of TSPlusDataField: an unsigned short scheduler type,
 * then a fixed-length 12-character schedule time string.
 */
package com.alterel.tm.common.tsplus;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpStructure(fields = { "schedulerType", "scheduleTime" })
public class TaskPlanner {

	// Unsigned short values run from 0 to 65535, beyond Java's short range, so an int holds them.
	@JumpShort
	@JumpUnsigned
	public int schedulerType;

	@JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 12)
	public String scheduleTime;

	@Override
	public String toString() {
		return "TaskPlanner [schedulerType=" + schedulerType + ", scheduleTime=" + scheduleTime + "]";
	}
	
}
