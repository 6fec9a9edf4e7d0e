/*
 * Describes ISO field 61 as a tagged collection for the Jump codec, holding KDH data fields and
 * TS+ updates. Any other tag is kept as raw BER-TLV-length bytes in UnknownTag.
 */
package com.alterel.tm.common.iso;

import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.tsplus.TSPlusUpdate;

import java.util.ArrayList;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTaggedCollection;

/**
 * TLV поле 61.
 * 
 */
@JumpRoot(id = 0)
@JumpStructure(fields="tags")
public class Field61 {
	
	public static final int TAG_KDH = 0xff10;
	public static final int TAG_TSPLUS_UPDATES = 0xff01;
	
	/**
	 * tagSize = 2 pairs with the two-byte tag constants 0xff10 and 0xff01.
	 */
	@JumpTaggedCollection(
		clazz = ArrayList.class, 
		classes = { KDHDataField.class, TSPlusUpdate.class }, 
		tagSize = 2, 
		defaultClass = UnknownTag.class)
	public ArrayList<Object> tags;
	
	/**
	 * new Field61() with no arguments picks this constructor, leaving tags null.
	 */
	public Field61() {
		
	}
	
	public Field61(Object... fields) {
		tags = new ArrayList<>();
		for(Object field: fields) {
			tags.add(field);
		}
	}	
	
	@JumpStructure(fields="data")
	public static class UnknownTag {
		@JumpBinary(dataLength = DataLength.BERTLV)
		public byte[] data;
	}
}
