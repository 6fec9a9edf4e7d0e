package com.alterel.tm.dba.core;

import com.alterel.tm.dba.struct.DBTable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Hex;

public class DBStructure {

	/**
	 * Two spellings of the id column name are kept because databases may report names in upper
	 * case.
	 */
	public static final String ID_COLUMN = "__id__";
	public static final String ID_COLUMN_UC = "__ID__";
	
	public static final String INDEX_NAME_PREFIX = "idx";
	
	/**
	 * Table names are limited to 27, which is less than the other 30 character limits.
	 */
	public static final int MAX_TABLE_NAME = 27;
	public static final int MAX_CONSTRAINT_NAME = 30;
	public static final String ID_SUFFIX = "_id";
	public static final String ID_SUFFIX_UC = "_ID";
	public static final int MAX_LINK_TABLE_NAME = 30;
	public static final int MAX_INDEX_NAME = 30;
	public static final int MAX_COLUMN_NAME = 30;
	public static final int MAX_DEFAULT_STRING_LENGTH = 255;
	public static final int MAX_IN_ELEMENTS = 100;
	
	private List<DBTable> tables;
	
	public DBStructure(List<DBTable> tables) {
		this.tables = tables;
	}

	public DBStructure() {
		this(new ArrayList<DBTable>());
	}
	
	/** Adds new table to database
	 * @param table table to add
	 */
	public void addTable(DBTable table) {
		tables.add(table);
	}
	
	/** Adds list of tables to database
	 * @param tables tables to add
	 */
	public void addTables(List<DBTable> tables) {
		this.tables.addAll(tables);
	}
	
	/**
	 * Returns all tables in database
	 * @return list of tables
	 */
	public List<DBTable> getTables() {
		return tables;
	}
	
	public DBTable getTable(String tableName) {
		for(DBTable t: tables)
			if (t.getName().equalsIgnoreCase(tableName))
				return t;
		return null;
	}
	
	/**
	 * Copies the collection into an array in its iteration order, so the parts in the result
	 * follow that order.
	 */
	public static String shortenName(int length, String prefix, Collection<String> names) {
		String[] nameArray = new String[names.size()];
		Iterator<String> it = names.iterator();
		for(int i = 0; i < names.size(); i++)
			nameArray[i] = it.next();
		return shortenName(length, prefix, nameArray);
	}
	
	/**
	 * Shortens names by replacing the tail of too long parts with a hex CRC16.
	 * @param length maximum length of shortened name
	 * @param prefix optional prefix
	 * @param names name parts	
	 * @return shortened name
	 */
	public static String shortenName(int length, String prefix, String... names) {
		if (names == null || (names.length == 0)) {
			throw new IllegalArgumentException("Names must be specified");
		}
		StringBuilder sb = new StringBuilder();
		int rest = length;
		if (prefix != null) {
			sb.append(prefix);
			rest -= prefix.length();
			if (!prefix.endsWith("_")) {
				sb.append("_");
				rest -= 1;
			}
		}
		// Length left for each part after reserving separators, e.g. length 30, prefix "idx" (now
		// "idx_", rest 26), two names: (26-2-1)/2 = 11.
		int maxNameLen = (rest - names.length - 1) / names.length;
		// A part needs room for at least one character plus the four hex digits of the checksum.
		if (maxNameLen < 5) 
			throw new IllegalArgumentException("Name will be too short!");
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sb.append("_");
			}
			if (names[i].length() > maxNameLen) {
				CRC32 crc = new CRC32();
				try {
					crc.update(names[i].getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) { }
				long crc32value = crc.getValue();
				// Folds the 32-bit CRC into 16 bits by XORing its high and low halves, giving four
				// hex digits.
				int crc16 = (int) ((crc32value & 0xFFFF) ^ ((crc32value >> 16) & 0xFFFF));
				char[] crcStr = Hex.encodeHex(new byte[] { (byte) ((crc16 >> 8) & 0xFF), (byte) (crc16 & 0xFF) });
				// Keeps the first maxNameLen-4 characters and adds the four hex digits, so the
				// part ends up exactly maxNameLen long.
				sb.append(names[i], 0, maxNameLen - 4);
				sb.append(crcStr);
			} else {
				sb.append(names[i]);
			}
		}
		return sb.toString();
	}
	
}
