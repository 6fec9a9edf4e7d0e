/*
 * Describes a terminal statistics report: an unsigned statId followed by a Statistics block of
 * BER-TLV entries with one-byte tags, each field bound to one of the TAG_ constants. Counters are
 * four-nibble BCD, times are BCD_LONG timestamps, and strings are capped by maxSize. The optional
 * event log under TAG_EVENT_LOG is a list of Event entries. Each Event is itself a BER-TLV set
 * tagged 0x81 to 0x84, and its 0x81 entry holds an EventTypeTime made of big-endian seconds and an
 * EventType. TermStatUntyped is the alternative shape used for the same TSPlusDataField tag.
 */
package com.alterel.tm.common.tsplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.annotation.JumpBCD;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpCollection;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedStructure;
import ru.evdebex.jump.annotation.JumpTimestamp;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpStructure(fields = { "statId", "statistics" })
public class TermStat {

	// These are one-byte tag values for Statistics entries. ModulesStatus reuses the numbers 0x01
	// to 0x07 for its own fields, because each structure has its own tag set.
	public static final int TAG_TID = 0x01;
	public static final int TAG_SN = 0x02;
	public static final int TAG_SWNAME = 0x03;
	public static final int TAG_FW_NAME = 0x04;
	public static final int TAG_TIME_CURRENT = 0x05;
	public static final int TAG_TIME_UP = 0x06;
	public static final int TAG_TIME_SETTLE = 0x07;
	public static final int TAG_TIME_INIT = 0x08;
	public static final int TAG_SAM_SN = 0x09;
	public static final int TAG_BATCH_SETTLE_VOLUME = 0x0a;
	public static final int TAG_BATCH_CUR_VOLUMNE = 0x0b;
	public static final int TAG_TXN_SUCCESS = 0x0c;
	public static final int TAG_TXN_FAULT = 0x0d;
	public static final int TAG_TXN_FAULT_COMM_TO = 0x0e;
	public static final int TAG_TXN_FAULT_COMM_CE = 0x0f;
	public static final int TAG_TXN_FAULT_COMM_LC = 0x10;
	public static final int TAG_TXN_FAULT_CARD = 0x11;
	public static final int TAG_TXN_DECLINE = 0x12;
	public static final int TAG_TXN_FALLBACK = 0x13;
	public static final int TAG_TXN_ICC = 0x14;
	public static final int TAG_TXN_MS = 0x15;
	public static final int TAG_TXN_CL = 0x16;
	public static final int TAG_TXN_KEY = 0x17;
	public static final int TAG_XLS_INIT_TIME = 0x18;
	public static final int TAG_DEVICE_MODEL = 0x19;
	// No tags from 0x1A to 0x1F are assigned here.
	public static final int TAG_IS_WORLDLINE = 0x20;
	// 0xA0 has the 0x20 bit set, which BER-TLV uses to mark a constructed tag; that matches the
	// nested Event list it carries.
	public static final int TAG_EVENT_LOG = 0xA0;

	// The unsigned value is held in a long, so values above Integer.MAX_VALUE still fit.
	@JumpInteger
	@JumpUnsigned
	public long statId;

	// Encoded after statId, in the order this class's @JumpStructure lists its fields.
	@JumpComplex
	public Statistics statistics;

	@JumpTaggedStructure(limitation = JumpLimited.Limitation.BERTLV, tagSize = 1)
	public static class Statistics {

		@JumpTag(TAG_TID)
		@JumpString(dataLength = DataLength.INFINITE, maxSize = 16)
		public String terminalId;

		@JumpTag(TAG_SN)
		@JumpString(dataLength = DataLength.INFINITE, maxSize = 16)
		public String serialNumber;

		@JumpTag(TAG_SWNAME)
		@JumpString(dataLength = DataLength.INFINITE, maxSize = 32)
		public String swName;

		@JumpTag(TAG_FW_NAME)
		@JumpString(dataLength = DataLength.INFINITE, maxSize = 32)
		public String fwName;

		@JumpTag(TAG_TIME_CURRENT)
		@JumpTimestamp(type = JumpTimestamp.Type.BCD_LONG)
		public Date timeCurrent;

		@JumpTag(TAG_TIME_UP)
		@JumpTimestamp(type = JumpTimestamp.Type.BCD_LONG)
		public Date timeUp;

		@JumpTag(TAG_TIME_SETTLE)
		@JumpTimestamp(type = JumpTimestamp.Type.BCD_LONG)
		public Date timeSettle;

		@JumpTag(TAG_TIME_INIT)
		@JumpTimestamp(type = JumpTimestamp.Type.BCD_LONG)
		public Date timeInit;

		/**
		 * Capped at 12 characters, while ModulesStatus.samSerialNumber allows 16.
		 */
		@JumpTag(TAG_SAM_SN)
		@JumpString(dataLength = DataLength.INFINITE, maxSize = 12)
		public String samSerialNumber;

		/**
		 * Four BCD nibbles limit each counter from here through txnKey to 0 to 9999; for example,
		 * 1234 is stored as the nibbles 1, 2, 3 and 4.
		 */
		@JumpTag(TAG_BATCH_SETTLE_VOLUME)
		@JumpBCD(nibbles = 4)
		public int batchSettleVolume;

		@JumpTag(TAG_BATCH_CUR_VOLUMNE)
		@JumpBCD(nibbles = 4)
		public int batchCurrentVolume;

		@JumpTag(TAG_TXN_SUCCESS)
		@JumpBCD(nibbles = 4)
		public int txnSuccess;

		@JumpTag(TAG_TXN_FAULT)
		@JumpBCD(nibbles = 4)
		public int txnFault;

		@JumpTag(TAG_TXN_FAULT_COMM_TO)
		@JumpBCD(nibbles = 4)
		public int txnFaultCommTO;

		@JumpTag(TAG_TXN_FAULT_COMM_CE)
		@JumpBCD(nibbles = 4)
		public int txnFaultCommCE;

		@JumpTag(TAG_TXN_FAULT_COMM_LC)
		@JumpBCD(nibbles = 4)
		public int txnFaultCommLC;

		@JumpTag(TAG_TXN_FAULT_CARD)
		@JumpBCD(nibbles = 4)
		public int txnFaultCard;

		@JumpTag(TAG_TXN_DECLINE)
		@JumpBCD(nibbles = 4)
		public int txnDecline;

		@JumpTag(TAG_TXN_FALLBACK)
		@JumpBCD(nibbles = 4)
		public int txnFallback;

		@JumpTag(TAG_TXN_ICC)
		@JumpBCD(nibbles = 4)
		public int txnICC;

		@JumpTag(TAG_TXN_MS)
		@JumpBCD(nibbles = 4)
		public int txnMS;

		@JumpTag(TAG_TXN_CL)
		@JumpBCD(nibbles = 4)
		public int txnCL;

		@JumpTag(TAG_TXN_KEY)
		@JumpBCD(nibbles = 4)
		public int txnKey;

		@JumpTag(TAG_XLS_INIT_TIME)
		@JumpTimestamp(type = JumpTimestamp.Type.BCD_LONG)
		public Date timeXlsInit;

		@JumpTag(TAG_DEVICE_MODEL)
		@JumpString(dataLength = DataLength.INFINITE, maxSize = 16)
		public String deviceModel;

		@JumpTag(TAG_IS_WORLDLINE)
		@JumpString(dataLength = DataLength.INFINITE, maxSize = 1)
		@JumpOptional
		public String isWorldline;

		/**
		 * Collected into an ArrayList of Event. Each Event is its own BER-TLV set, so the
		 * TAG_EVENT_LOG entry nests a second level of tags.
		 */
		@JumpTag(TAG_EVENT_LOG)
		@JumpOptional
		@JumpCollection(clazz = ArrayList.class, itemClazz = Event.class)
		@JumpComplex
		public List<Event> eventLog;

		@Override
		public String toString() {
			return "Statistics [terminalId=" + terminalId + ", serialNumber=" + serialNumber + ", swName=" + swName
					+ ", fwName=" + fwName + ", timeCurrent=" + timeCurrent + ", timeUp=" + timeUp + ", timeSettle="
					+ timeSettle + ", timeInit=" + timeInit + ", samSerialNumber=" + samSerialNumber
					+ ", batchSettleVolume=" + batchSettleVolume + ", batchCurrentVolume=" + batchCurrentVolume
					+ ", txnSuccess=" + txnSuccess + ", txnFault=" + txnFault + ", txnFaultCommTO=" + txnFaultCommTO
					+ ", txnFaultCommCE=" + txnFaultCommCE + ", txnFaultCommLC=" + txnFaultCommLC + ", txnFaultCard="
					+ txnFaultCard + ", txnDecline=" + txnDecline + ", txnFallback=" + txnFallback + ", txnICC="
					+ txnICC + ", txnMS=" + txnMS + ", txnCL=" + txnCL + ", txnKey=" + txnKey + ", timeXlsInit="
					+ timeXlsInit + ", deviceModel=" + deviceModel + ", eventLog=" + eventLog + "]";
		}
	}
	
	// The wire values 0 to 3 are pinned by @JumpEnum.Ordinal rather than left to declaration
	// order.
	public enum EventType {
		@JumpEnum.Ordinal(0) MAX_LOG_EXCEEDED,
		@JumpEnum.Ordinal(1) TXN_FAULT_COMM,
		@JumpEnum.Ordinal(2) XLS_CANCEL_ERROR,
		@JumpEnum.Ordinal(3) XLS_SALE_ERROR
	}
	
	// Laid out as time then type, per the fields list; TermStatUntyped.EventTypeTimeUntyped reads
	// the same pair as a raw int and a raw byte.
	@JumpStructure(fields = { "time", "type" })
	public static class EventTypeTime {
		// Whole seconds, written most significant byte first because littleEndian is false.
		@JumpTimestamp(type = JumpTimestamp.Type.SECONDS)
		@JumpByteOrder(littleEndian = false)
		public Date time;
		
		@JumpEnum(dataSize = DataSize.TINY)
		public EventType type;

		@Override
		public String toString() {
			return "EventTypeTime [time=" + time + ", type=" + type + "]";
		}
		
		
	}

	// Tags 0x81 to 0x84 are literals local to Event and are separate from the TAG_ constants
	// above.
	@JumpTaggedStructure(limitation = JumpLimited.Limitation.BERTLV, tagSize = 1)
	public static class Event {
		
		@JumpTag(0x81)
		@JumpComplex
		public EventTypeTime typeTime;
		
		/**
		 * No maxSize is given here, unlike the Statistics strings.
		 */
		@JumpTag(0x82)
		@JumpString(dataLength = DataLength.INFINITE)
		public String acquirerName;
		
		@JumpTag(0x83)
		@JumpString(dataLength = DataLength.INFINITE)
		public String responseCode;
		
		@JumpTag(0x84)
		@JumpBinary(dataLength = DataLength.INFINITE)
		public byte[] xlsTrnxId;

		/**
		 * Arrays.toString prints the bytes of xlsTrnxId; concatenating the array directly would
		 * print only its type and identity hash.
		 */
		@Override
		public String toString() {
			return "Event [typeTime=" + typeTime + ", acquirerName=" + acquirerName + ", responseCode=" + responseCode
					+ ", xlsTrnxId=" + Arrays.toString(xlsTrnxId) + "]";
		}
	}

	@Override
	public String toString() {
		return "TermStat [statId=" + statId + ", statistics=" + statistics + "]";
	}
}
