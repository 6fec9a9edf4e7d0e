/*
 * Declares conversion of header names and row values into a byte array.
 */
package com.alterel.tm.kdh.web.service;

import java.io.IOException;
import java.util.List;

public interface ExcelExporter {

    byte[] export(List<String> headers, List<List<Object>> rows) throws IOException;
}
