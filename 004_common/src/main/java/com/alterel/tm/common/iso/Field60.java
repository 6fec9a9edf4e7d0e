package com.alterel.tm.common.iso;

import java.util.HashMap;
import java.util.Map;

/**
 * Закрытое поле 60.
 * 
 */
public class Field60 {
	
	/**
	 * Теги, содержащиеся в 60-ом поле.
	 */
	public enum Tags {
		/**
		 * Declaration order is the order of values in the field. fillValues walks them with
		 * next(), so reordering the constants changes the parsing.
		 */
		TAG_SW_NAME, TAG_MODEL, TAG_SN, TAG_SDK, TAG_OS, TAG_EOS, TAG_PCL, TAG_CTLS, TAG_AQUILA, TAG_OPERATOR;

		/**
		 * Returns null after the last tag, which ends the parsing loop.
		 */
		public Tags next() {
			if (ordinal() + 1 < Tags.values().length) {
				return Tags.values()[ordinal() + 1];
			} else {
				return null;
			}
		}
	}

	/* Максимальные размеры тегов */
	public final static int MAX_LEN_SW_NAME = 10;
	public final static int MAX_LEN_MODEL = 11;
	public final static int MAX_LEN_SN = 12;
	public final static int MAX_LEN_SDK = 8;
	public final static int MAX_LEN_OS = 7;
	public final static int MAX_LEN_EOS = 9;
	public final static int MAX_LEN_PCL = 10;
	public final static int MAX_LEN_CTLS = 36;
	public final static int MAX_LEN_AQUILA = 8;
	public final static int MAX_LEN_OPERATOR = 7;
	
	/**
	 * Разделитель между значениями тегов.
	 */
	public final static byte SEPARATOR = 0x1D;

	/**
	 * Разделитель между значениями в теге CTLS в исходных данных.
	 * 
	 */
	public final static byte SEPARATOR_CTLS = 0x1E;

	/**
	 * Разделитель между значениями в теге CTLS после замены 0x1E на ;.
	 * 
	 */
	public final static byte DELIMETER_CTLS = ';';

	/**
	 * Таблица со значениями тегов. null в случае отсутствия тега.
	 */
	private Map<Tags, String> tagValues;

	/**
	 * Содержит максимальные размеры (в байтах) тегов.
	 */
	private static final Map<Tags, Integer> tagMaxLen = new HashMap<>();

	/*
	 * Иницилиазация Map-а с максимальными размерами тегов.
	 */
	static {
		tagMaxLen.put(Tags.TAG_SW_NAME, MAX_LEN_SW_NAME);
		tagMaxLen.put(Tags.TAG_MODEL, MAX_LEN_MODEL);
		tagMaxLen.put(Tags.TAG_SN, MAX_LEN_SN);
		tagMaxLen.put(Tags.TAG_SDK, MAX_LEN_SDK);
		tagMaxLen.put(Tags.TAG_OS, MAX_LEN_OS);
		tagMaxLen.put(Tags.TAG_EOS, MAX_LEN_EOS);
		tagMaxLen.put(Tags.TAG_PCL, MAX_LEN_PCL);
		tagMaxLen.put(Tags.TAG_CTLS, MAX_LEN_CTLS);
		tagMaxLen.put(Tags.TAG_AQUILA, MAX_LEN_AQUILA);
		tagMaxLen.put(Tags.TAG_OPERATOR, MAX_LEN_OPERATOR);
	}

	/**
	 * Создает экземпляр класса с данными, полученными от устройства.
	 * 
	 * @param data
	 *                Данные, полученные от устройства (поле 60).
	 */
	public Field60(byte[] data) {
		initValues();
		fillValues(data);
	}

	/**
	 * Возвращает значение тега.
	 * 
	 * @param tag
	 *                Тег.
	 * 
	 * @return Значение тега. null в случае отсутствия тега.
	 */
	public String getTag(Tags tag) {
		return tagValues.get(tag);
	}

	/**
	 * Инициализация полей tagValues.
	 */
	private void initValues() {
		tagValues = new HashMap<>();

		for (Tags t : Tags.values()) {
			tagValues.put(t, null);
		}
	}

	/**
	 * Инициализация полей tagValues с заданными значениями.
	 * 
	 * @param data
	 *                Данные, полученные от устройства.
	 */
	private void fillValues(byte[] data) {
		// Data shorter than 10 bytes leaves every tag null. TAG_SW_NAME is a fixed 10-byte prefix
		// with no separator.
		if (data.length < MAX_LEN_SW_NAME)
			return;

		tagValues.put(Tags.TAG_SW_NAME,
				new String(data, 0, MAX_LEN_SW_NAME));

		// For example, with data "ABCDEFGHIJ" + "M1" + 0x1D + "S9", model = "M1" and SN = "S9".
		int begin = MAX_LEN_SW_NAME, end;

		// Both bounds use data.length, so the last byte is read as tag content. In the example
		// above SN becomes "S9".
		for (Tags tag = Tags.TAG_MODEL; begin < data.length
				&& tag != null; begin = end + 1, tag = tag.next()) {
			end = begin;
			// Scanning stops at a separator or at the end of data; end points at the
			// separator or just past the last byte.
			while ((end < data.length) && (data[end] != SEPARATOR)) {
				end++;
				// внутри тега CTLS SEPARATOR_CTLS заменяется на DELIMETER_CTLS
				if (tag == Tags.TAG_CTLS && end < data.length && data[end] == SEPARATOR_CTLS) {
					// This changes the caller's array in place.
					data[end] = DELIMETER_CTLS;
				}
			}

			// An empty value, as with two adjacent separators, leaves the tag null but still moves
			// on to the next tag.
			if (begin < end) {
				tagValues.put(
						tag,
						new String(data, begin, Math.min(end - begin,
								tagMaxLen.get(tag))));
			}

		}

	}
}
