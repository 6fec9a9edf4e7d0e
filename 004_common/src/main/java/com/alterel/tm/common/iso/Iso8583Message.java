/*
 * Models an ISO 8583 message whose layout is declared through Jump annotations, and gives
 * reflective access to fields by ISO number. Values and presence flags live in public fields: one
 * primary bitmap object holds a boolean per present field, and each optional field names its flag
 * through @JumpBitCondition. getField and setField turn an ISO number into a bitmap bit through
 * getBitmap and getBitmapBit or setBitmapBit. They then find the public field whose @IsoField
 * matches. The bitmap must be assigned before either call, because the bit helpers read its class.
 */
package com.alterel.tm.common.iso;

import com.alterel.tm.common.iso.annotations.IsoBitmap;
import com.alterel.tm.common.iso.annotations.IsoField;

import java.lang.reflect.Field;
import java.util.Date;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBCD;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpBitCondition;
import ru.evdebex.jump.annotation.JumpBitmap;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpDate;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTime;

/**
 * Класс, представляющий сообщение ISO 8583.
 * 
 */
@JumpRoot(id = 0)
@JumpStructure(fields = { "msgType", "bitmap", "processingCode", "systemTraceNo",
		"time", "date", "nii", "retRefNo", "responseCode", "terminalId",
		"cardAcqId", "field48", "field60", "field61", "field63" })
public class Iso8583Message {
	
	// Bit indexes are zero-based, one less than the ISO field number: field 3 is bit 2, field 48
	// is bit 47 and field 63 is bit 62. Bit 1 (field 2) has no matching @IsoField field here.
	public static class Bitmap {
		@JumpBitmap.Bit(0)
		public boolean nextBitmap;
		@JumpBitmap.Bit(1)
		public boolean pan;
		@JumpBitmap.Bit(2)
		public boolean processingCode;
		@JumpBitmap.Bit(10)
		public boolean systemTraceNo;
		@JumpBitmap.Bit(11)
		public boolean time;
		@JumpBitmap.Bit(12)
		public boolean date;
		@JumpBitmap.Bit(23)
		public boolean nii;
		@JumpBitmap.Bit(36)
		public boolean retRefNo;
		@JumpBitmap.Bit(38)
		public boolean responseCode;
		@JumpBitmap.Bit(40)
		public boolean terminalId;
		@JumpBitmap.Bit(41)
		public boolean cardAcqId;
		@JumpBitmap.Bit(47)
		public boolean field48;
		@JumpBitmap.Bit(59)
		public boolean field60;
		@JumpBitmap.Bit(60)
		public boolean field61;
		@JumpBitmap.Bit(62)
		public boolean field63;
	}
		
	// Four BCD nibbles, one decimal digit each, so values run from 0 to 9999.
	@JumpBCD(nibbles = 4)
	public int msgType;
	
	// The only field marked @IsoBitmap, so it is the one that getBitmap(1) returns; eight bytes
	// give 64 flags.
	@JumpBitmap(size=8)
	@JumpByteOrder(littleEndian = true)
	@IsoBitmap(1)
	public Bitmap bitmap;
	
	// Six BCD nibbles give a range of 0 to 999999, as for systemTraceNo below.
	@JumpBCD(nibbles = 6)
	@JumpBitCondition(fieldName="bitmap", bitName = "processingCode")
	@IsoField(3)
	public Integer processingCode;
	
	@JumpBCD(nibbles = 6)
	@JumpBitCondition(fieldName="bitmap", bitName = "systemTraceNo")
	@IsoField(11)
	public Integer systemTraceNo;
	
	@JumpTime(precision = JumpTime.Type.BCD)
	@JumpBitCondition(fieldName="bitmap", bitName = "time")
	@IsoField(12)
	public Date time;
	
	@JumpDate(type = JumpDate.Type.SHORT_BCD, monthFirst = true)
	@JumpBitCondition(fieldName="bitmap", bitName = "date")
	@IsoField(13)
	public Date date;
	
	// Three nibbles hold at most 999, which fits in a Short.
	@JumpBCD(nibbles = 3)
	@JumpBitCondition(fieldName="bitmap", bitName = "nii")
	@IsoField(24)
	public Short nii;
	
	@JumpBinary(dataLength = DataLength.FIXED_LENGTH, maxSize = 12)
	@JumpBitCondition(fieldName="bitmap", bitName = "retRefNo")
	@IsoField(37)
	public byte[] retRefNo;
	
	@JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 2)
	@JumpBitCondition(fieldName="bitmap", bitName = "responseCode")
	@IsoField(39)
	public String responseCode;
	
	@JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 8)
	@JumpBitCondition(fieldName="bitmap", bitName = "terminalId")
	@IsoField(41)
	public String terminalId;
	
	@JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 15)
	@JumpBitCondition(fieldName="bitmap", bitName = "cardAcqId")
	@IsoField(42)
	public String cardAcqId;
	
	@JumpBinary(dataLength = DataLength.TWO_BCD)
	@JumpBitCondition(fieldName="bitmap", bitName = "field48")
	@IsoField(48)
	public byte[] field48;
	
	@JumpBinary(dataLength = DataLength.TWO_BCD)
	@JumpBitCondition(fieldName="bitmap", bitName = "field60")
	@IsoField(60)
	public byte[] field60;
	
	@JumpBinary(dataLength = DataLength.TWO_BCD)
	@JumpBitCondition(fieldName="bitmap", bitName = "field61")
	@IsoField(61)
	public byte[] field61;
	
	@JumpBinary(dataLength = DataLength.TWO_BCD)
	@JumpBitCondition(fieldName="bitmap", bitName = "field63")
	@IsoField(63)
	public byte[] field63;
	
	/**
	 * Возвращает поле сообщения по его номеру
	 * 
	 * @param fieldNo
	 *                Номер поля.
	 * @return Значение поля или null, если бит поля не установлен.
	 * @throws IllegalArgumentException
	 */
	public Object getField(int fieldNo) throws IllegalArgumentException {
		// Numbers above 64 ask for bitmap 2; no field is marked @IsoBitmap(2), so getBitmap throws
		// for them. For field 48 this gives bitmap 1 and bit 48 % 64 - 1 = 47.
		Object b = getBitmap(fieldNo > 64 ? 2 : 1);
		// A cleared bit returns null even when the Java field holds a value, so the bitmap, not
		// the field, decides presence.
		if (!getBitmapBit(b, fieldNo % 64 - 1)) {
			return null;
		}
		// Linear scan of the public fields; a bit that is set but has no matching @IsoField, such
		// as field 2, ends in the exception below.
		for (Field f : getClass().getFields()) {
			IsoField fno = f.getAnnotation(IsoField.class);
			if (fno != null && fno.value() == fieldNo) {
				try {
					return f.get(this);
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException("Field " + f.getName()
							+ " is not accessible");
				}
			}
		}
		throw new IllegalArgumentException("ISO field " + fieldNo
				+ " not found");
	}

	/**
	 * Задает поле сообщения с заданным номером
	 * 
	 * @param fieldNo
	 *                Номер поля.
	 * @param fieldValue
	 *                Значение поля.
	 * @throws IllegalArgumentException
	 */
	public void setField(int fieldNo, Object fieldValue) {
		Object b = getBitmap(fieldNo > 64 ? 2 : 1);
		// The bit becomes true even when fieldValue is null, and it is raised before the field is
		// found; this class never calls setBitmapBit with false.
		setBitmapBit(b, fieldNo % 64 - 1, true);
		for (Field f : getClass().getFields()) {
			IsoField fno = f.getAnnotation(IsoField.class);
			if (fno != null && fno.value() == fieldNo) {
				try {
					// Field.set rejects a value of the wrong type with IllegalArgumentException,
					// for example a String for processingCode, which is an Integer.
					f.set(this, fieldValue);
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException("Field " + f.getName()
							+ " is not accessible");
				}
				return;
			}
		}
		throw new IllegalArgumentException("ISO field " + fieldNo
				+ " not found");
	}

	/**
	 * Возвращает Bitmap (расширенный или не расширенный) по номеру.
	 * 
	 * @param bitmapNo
	 *                Номер Bitmap-а.
	 * @return Bitmap.
	 */
	private Object getBitmap(int bitmapNo) throws IllegalArgumentException {
		// Walks only the names listed in this class's @JumpStructure; each must be a public field,
		// or getField fails and the name is reported as inaccessible.
		JumpStructure s = getClass().getAnnotation(JumpStructure.class);
		for (String fieldName : s.fields()) {
			Field field;
			try {
				field = getClass().getField(fieldName);
			} catch (NoSuchFieldException | SecurityException e) {
				throw new IllegalArgumentException("Field " + fieldName
						+ " is inaccessible", e);
			}
			IsoBitmap b = field.getAnnotation(IsoBitmap.class);
			if (b != null && b.value() == bitmapNo) {
				try {
					// Returns the message's own bitmap object, so setBitmapBit changes this
					// message in place.
					return field.get(this);
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException("Bitmap field " + field.getName()
							+ " is inacccessible", e);
				}
			}
		}
		throw new IllegalArgumentException("Couldn't find bitmap #" + bitmapNo);
	}

	/**
	 * Возвращает значение бита в заданном Bitmap-е.
	 * 
	 * @param b
	 *                Bitmap.
	 * @param bitNo
	 *                Номер бита.
	 * @return Значение бита.
	 */
	private boolean getBitmapBit(Object b, int bitNo)
			throws IllegalArgumentException {
		// Matches on the @JumpBitmap.Bit index, not the field name; an index with no annotated
		// flag, such as 3, throws.
		for (Field f : b.getClass().getFields()) {
			JumpBitmap.Bit a = f.getAnnotation(JumpBitmap.Bit.class);
			if (a != null && a.value() == bitNo) {
				try {
					return f.getBoolean(b);
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException("Bitmap bit "
							+ f.getName() + " is inacccessible", e);
				}
			}
		}
		throw new IllegalArgumentException("Bitmap bit " + bitNo
				+ " is not found");
	}

	/**
	 * Устанавливает значение бита в заданном Bitmap-е.
	 * 
	 * @param b
	 *                Bitmap.
	 * @param bitNo
	 *                Номер бита.
	 * @param value
	 *                Значение бита.
	 */
	private void setBitmapBit(Object b, int bitNo, boolean value)
			throws IllegalArgumentException {
		// Stops at the first flag with the index, and each index appears only once in Bitmap.
		for (Field f : b.getClass().getFields()) {
			JumpBitmap.Bit a = f.getAnnotation(JumpBitmap.Bit.class);
			if (a != null && a.value() == bitNo) {
				try {
					f.setBoolean(b, value);
					return;
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException("Bitmap bit "
							+ f.getName() + " is inacccessible", e);
				}
			}
		}
		throw new IllegalArgumentException("Bitmap bit " + bitNo
				+ " is not found");
	}
}
