/*
 * Declares TMK operations: a paged, filtered query, a file upload returning an operation id,
 * per-key status history with spreadsheet export, status updates, type listing, and paired stop
 * and retry calls for two kinds of processing.
 */
package com.alterel.tm.kdh.web.service;

import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.StatusLogEntry;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.web.model.GetTMKResponse;
import com.alterel.tm.kdh.web.model.OperationIdResponse;
import com.alterel.tm.kdh.web.model.TMKColumn;
import com.alterel.tm.kdh.web.model.TMKType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface TMKService {

    /**
     * Name, kcv, owner, label and type are all strings, and exportToExcel takes them in a
     * different order, so swapped arguments still compile.
     */
    GetTMKResponse getTMKs(Long id, String name, String kcv, String owner, String label,
                           String type, TMKStatus status, TWOKeyStatus twoKeyStatus, Long zmkId,
                           LMKKeyFormat keyFormat, Algorithm algorithm, int offset, int limit)
            throws SQLException;

    OperationIdResponse uploadTMKs(MultipartFile file)
            throws Exception;

    List<StatusLogEntry> getTMKHistory(long tmk) throws SQLException;

    byte[] exportStatusLogToExcel(long tmk) throws SQLException, IOException;

    void updateTMK(long tmk, TMKStatus status) throws SQLException;

    /**
     * Unlike getTMKs, this has no key format, algorithm, offset or limit filters.
     */
    byte[] exportToExcel(List<TMKColumn> columns, Long id, String name, String type, String kcv, String label,
                         String owner, TMKStatus status, TWOKeyStatus twoKeyStatus, Long zmkId) throws SQLException, IOException;

    /**
     * These four stop and retry methods take only the key id, return nothing and declare no
     * checked exceptions.
     */
    void stopKeyTwoProcessing(long tmk);

    void retryKeyTwoProcessing(long tmk);

    void stopEMailNotification(long tmk);

    void retryEMailNotification(long tmk);

    List<TMKType> getTmkTypes() throws SQLException;
}
