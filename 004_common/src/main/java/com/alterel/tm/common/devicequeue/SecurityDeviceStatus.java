/*
 * Three device states, each with a numeric code from 0 to 2, returned as a long.
 */
package com.alterel.tm.common.devicequeue;

public enum SecurityDeviceStatus {
	idle (0),
	ok (1),
	error (2);
	
	private long value;
	
	SecurityDeviceStatus( int value) {
		this.value = value;
	}
	
	public long getValue(){
		return value;
	}
	
}
