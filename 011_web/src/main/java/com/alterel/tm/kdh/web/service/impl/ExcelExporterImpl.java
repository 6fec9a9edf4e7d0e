/*
 * Builds a single-sheet .xls workbook in memory with Apache POI. Row 0 holds the headers in bold,
 * centered 14pt Calibri, and each values list becomes the next row in 12pt Calibri. Columns are
 * autosized and the workbook is returned as bytes.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.kdh.web.service.ExcelExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.springframework.stereotype.Service;

@Service
public class ExcelExporterImpl implements ExcelExporter {

    @Override
    public byte[] export(List<String> columnHeaders, List<List<Object>> values) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Font headerFont = workbook.createFont();
            headerFont.setFontHeightInPoints((short) 14);
            headerFont.setFontName("Calibri");
            headerFont.setBold(true);
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(headerFont);
            headerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

            Font normalFont = workbook.createFont();
            normalFont.setFontHeightInPoints((short) 12);
            normalFont.setFontName("Calibri");
            CellStyle normalStyle = workbook.createCellStyle();
            normalStyle.setFont(normalFont);

            HSSFSheet sheet = workbook.createSheet();
            int rowNumber = 0;
            HSSFRow header = sheet.createRow(rowNumber);
            for (int i = 0; i < columnHeaders.size(); i++) {
                HSSFCell headerCell = header.createCell(i);
                headerCell.setCellStyle(headerStyle);
                headerCell.setCellValue(columnHeaders.get(i));
            }
            rowNumber++;
            for (int i = 0; i < values.size(); i++) {
                HSSFRow row = sheet.createRow(rowNumber);
                for (int j = 0; j < values.get(i).size(); j++) {
                    // A null value still gets a styled cell, which stays blank.
                    if (values.get(i).get(j) == null) {
                        row.createCell(j).setCellStyle(normalStyle);
                    } else {
                        HSSFCell cell = row.createCell(j);
                        cell.setCellStyle(normalStyle);
                        // Every non-null value is written as text through toString, so numbers and
                        // dates are not stored as numeric cells.
                        cell.setCellValue(values.get(i).get(j).toString());
                    }
                }
                rowNumber++;
            }

            // getLastCellNum is one past the last header cell, so only header-backed columns are
            // autosized. With no headers it is negative and no column is sized.
            for (int column = 0; column < header.getLastCellNum(); column++) {
                sheet.autoSizeColumn(column);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            workbook.write(baos);
            return baos.toByteArray();
        }
    }
}
