/*
 * Describes ISO field 48 as a tagged collection for the Jump codec. Each entry is a device vendor,
 * model or additional serial number string under tag 0x81, 0x82 or 0x83, each with a BER-TLV
 * length. defaultClass sends any other tag to UnknownTag, which keeps the raw bytes. Callers build
 * one by passing entries to the varargs constructor.
 */
package com.alterel.tm.common.iso;

import java.util.ArrayList;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;

/**
 * Структура поля 48.
 * 
 */
@JumpRoot(id = 0)
@JumpStructure(fields="tags")
public class Field48  {
	
	/**
	 * Entries keep the order they were added in; the element type is Object, so the three tag
	 * classes and UnknownTag share one list.
	 */
	@JumpTaggedCollection(clazz = ArrayList.class,
	classes = {DeviceVendor.class, DeviceModel.class, DeviceAdditionalSerialNumber.class}, 
	defaultClass = UnknownTag.class)
	public ArrayList<Object> tags;
	
	/**
	 * A call with no arguments resolves here rather than to the varargs constructor, so tags stays
	 * null.
	 */
	public Field48() {		
	}
	
	/**
	 * Copies the given entries into a new list in argument order; any explicit argument, even an
	 * empty array, yields a non-null list.
	 */
	public Field48(Object... fields) {
		tags = new ArrayList<>();
		for(Object field: fields) {
			tags.add(field);
		}
	}
		
	public static final int TAG_VENDOR = 0x81;
	public static final int TAG_MODEL = 0x82;
	public static final int TAG_ADDITIONAL_SERIAL_NUMBER = 0x83;	
	
	@JumpStructure(fields="vendor")
	@JumpTag(TAG_VENDOR)
	public static class DeviceVendor {
		@JumpString(dataLength = DataLength.BERTLV)
		public String vendor;
		
		public DeviceVendor(String vendor) {
			this.vendor = vendor;
		}
		
		public DeviceVendor() {}
	}
	
	@JumpStructure(fields="model")
	@JumpTag(TAG_MODEL)
	public static class DeviceModel {
		@JumpString(dataLength = DataLength.BERTLV)
		public String model;
		
		public DeviceModel(String model) {
			this.model = model;
		}
		
		public DeviceModel() {
			
		}
	}
	
	@JumpStructure(fields="additionalSerialNumber")
	@JumpTag(TAG_ADDITIONAL_SERIAL_NUMBER)
	public static class DeviceAdditionalSerialNumber {
		@JumpString(dataLength = DataLength.BERTLV)
		public String additionalSerialNumber;
		
		public DeviceAdditionalSerialNumber(String additionalSerialNumber) {
			this.additionalSerialNumber = additionalSerialNumber;
		}
		public DeviceAdditionalSerialNumber() {}
	}
	
	
	@JumpStructure(fields="data")
	public static class UnknownTag {
		@JumpBinary(dataLength = DataLength.BERTLV)
		public byte[] data;
	}


}
