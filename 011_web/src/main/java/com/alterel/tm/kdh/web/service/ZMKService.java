/*
 * Declares ZMK operations: a paged, filtered query, creation, status updates, producing a
 * key-block key from a variant-format key, deleting variant-format keys, translating TMK keys by
 * ZMK, and history with spreadsheet export.
 */
package com.alterel.tm.kdh.web.service;

import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.mc.UpdateZMKAction;
import com.alterel.tm.kdh.core.mc.ZMKStatusLogEntry;
import com.alterel.tm.kdh.web.model.GetZMKResponse;
import com.alterel.tm.kdh.web.model.ZMKColumn;

import java.io.IOException;
import java.security.KeyException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.lang.NonNull;

public interface ZMKService {

    GetZMKResponse getZMKs(Long id, Long keyBlockId, Long variantId, String name, ZMKStatus status,
                           int offset, int limit) throws SQLException;

    /**
     * The id is a required primitive, while keyBlockId and variantId are boxed and may be null.
     */
    void addZMK(long id, String name, String description, Long keyBlockId, Long variantId,
                Date startDate, Date endDate, String label) throws SQLException, KeyException;

    /**
     * The follow-up action is marked NonNull here, whereas deleteVariantFormatZMK carries no such
     * annotation.
     */
    void generateKeyBlockZMKFromVariantZMK(long originalZMKId, @NonNull UpdateZMKAction afterGenerateAction) throws SQLException, KeyException;

    void updateZMKStatus(long zmkId, ZMKStatus newStatus) throws SQLException;

    void deleteVariantFormatZMK(long zmkId, UpdateZMKAction afterDeleteAction) throws SQLException, KeyException;

    /**
     * Declares only KeyException, not SQLException.
     */
    void translateTmkKeysToKeyBlockByZMK(long zmkId) throws KeyException;

    /**
     * Takes the same filters as getZMKs, minus offset and limit, plus the column list.
     */
    byte[] exportToExcel(List<ZMKColumn> columns, Long id, Long keyBlockId, Long variantId, String name,
                         ZMKStatus status) throws SQLException, IOException;

    List<ZMKStatusLogEntry> getZMKHistory(long zmkId) throws SQLException;

    byte[] exportStatusLogToExcel(long zmkId) throws IOException, SQLException;
}
