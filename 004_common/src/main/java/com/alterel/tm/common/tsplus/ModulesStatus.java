/*
 * Models the modules status element as a set of BER-TLV entries with one-byte tags; its class tag
 * 0x4D53 equals TSPlusDataField.TYPE_MS. Each field is bound to one of the TAG_ constants declared
 * here, so changing a constant changes which entry fills that field. Strings are capped by their
 * maxSize. Only the firmware string and the two expiry dates carry @JumpOptional.
 */
package com.alterel.tm.common.tsplus;

import java.util.Date;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpDate;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedStructure;

@JumpTag(0x4D53)
@JumpTaggedStructure(limitation = JumpLimited.Limitation.BERTLV, tagSize = 1)
public class ModulesStatus {

	public static final int TAG_RESTRICTIONS = 0x01;
	public static final int TAG_SAM_SN = 0x02;
	public static final int TAG_SW_NAME = 0x03;
	public static final int TAG_PCL = 0x04;
	public static final int TAG_RF_READER_FW = 0x05;
	public static final int TAG_CLR_EXP_DATE = 0x06;
	public static final int TAG_LIC_EXP_DATE = 0x07;

	/**
	 * This is a signed Java byte, so a raw value such as 0x80 prints as -128 in toString.
	 */
	@JumpTag(TAG_RESTRICTIONS)
	@JumpByte
	public byte restrictions;

	@JumpTag(TAG_SAM_SN)
	@JumpString(dataLength = DataLength.INFINITE, maxSize = 16)
	public String samSerialNumber;

	@JumpTag(TAG_SW_NAME)
	@JumpString(dataLength = DataLength.INFINITE, maxSize = 32)
	public String swName;

	@JumpTag(TAG_PCL)
	@JumpString(dataLength = DataLength.INFINITE, maxSize = 16)
	public String pcl;
	
	@JumpTag(TAG_RF_READER_FW)
	@JumpString(dataLength = DataLength.INFINITE, maxSize = 32)
	@JumpOptional
	public String rfReaderFirmware;
	
	/**
	 * Uses FULL_BCD_YMD with monthFirst set, the same layout as dateLicExpire below.
	 */
	@JumpTag(TAG_CLR_EXP_DATE)
	@JumpOptional
	@JumpDate(type = JumpDate.Type.FULL_BCD_YMD, monthFirst = true)
	public Date dateCLRExpire;
	
	
	@JumpTag(TAG_LIC_EXP_DATE)
	@JumpOptional
	@JumpDate(type = JumpDate.Type.FULL_BCD_YMD, monthFirst = true)
	public Date dateLicExpire;
	
	@Override
	public String toString() {
		return "ModulesStatus [restrictions=" + restrictions + ", samSerialNumber=" + samSerialNumber + ", swName="
				+ swName + ", pcl=" + pcl + ", rfReaderFirmware=" + rfReaderFirmware + ", dateCLRExpire="
				+ dateCLRExpire + ", dateLicExpire=" + dateLicExpire + "]";
	}
	
}
