package com.alterel.tm.cah.web.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class CSVUtils {
	
	/**
	 * Reads every line of the file with the platform default charset; quoted fields spanning lines
	 * are not rejoined.
	 */
	public static List<List<String>> read(final File input, final char delimeter) throws IOException{
		return prepareReadedStrings(FileUtils.readLines(input), delimeter);
	}
	
	public static List<List<String>> read(final InputStream input, char delimeter){
		List<String> strings = new LinkedList<>();
		
        // Scanner reads line by line, so one row ends at a line break; blank lines are skipped.
        try(Scanner scanner = new Scanner(input)){
            while (scanner.hasNextLine()) {
            	String line = scanner.nextLine();
            	if (!line.trim().isEmpty()) {
            		strings.add(line);
            	}
            }

        }
        
		return prepareReadedStrings(strings, delimeter);
	}
	
	// Split csv strings, trim entries and remove surrounding quotes and doubled quotes
	private static List<List<String>> prepareReadedStrings(List<String> strings, char delimeter){
		List<List<String>> list = new LinkedList<>();
		for(String string: strings){
			// The delimiter splits only outside quotes; trailing empty fields are kept.
			final List<String> arrayList = Arrays.asList(splitRow(string, delimeter));
			
			for(int i = 0; i < arrayList.size(); i++){
				String s = arrayList.get(i).trim();
				// Only a pair of quotes enclosing the whole trimmed field is removed.
				s = s.replaceAll("^\"(.*)\"$", "$1");
				s = s.replaceAll("\"\"", "\"");
				// Arrays.asList allows set but not add or remove, so callers get fixed-size rows.
				arrayList.set(i, s);
			}
			
			list.add(arrayList);
		}
		
		return list;
	}
	
	// Split one line at delimiters outside quotes, keeping quotes for later removal
	private static String[] splitRow(String string, char delimeter){
		List<String> fields = new LinkedList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for(char c : string.toCharArray()){
			if(c == '"'){
				quoted = !quoted;
			}
			if(c == delimeter && !quoted){
				fields.add(field.toString());
				field.setLength(0);
			}else{
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}
	
	public static void write(final List<List<String>> list, File output, char delimeter) throws IOException {
		List<String> strings = new LinkedList<>();
		
		for(List<String> arrayList : list){ // Rows
			
			List<String> checkedArrayList = new LinkedList<>();
			
			for(String s : arrayList){ // Line elements
				// Quoting triggers on ';' regardless of the delimiter passed in; a null cell is
				// written as-is.
				if (StringUtils.containsAny(s, ' ', ';', '"', '\n', '\r')){
					// Example: a"b becomes "a""b", which the reader turns back into a"b.
					checkedArrayList.add(String.format("\"%s\"", s.replaceAll("\"", "\"\"")));
				}else{
					checkedArrayList.add(s);
				}
			}
			
			// StringUtils.join writes a null element as an empty string.
			strings.add(StringUtils.join(checkedArrayList, delimeter));
		}
		
		FileUtils.writeLines(output, strings);
	}
}
