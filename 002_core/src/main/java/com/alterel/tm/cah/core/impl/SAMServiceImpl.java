/*
 * Stores and queries SAM key records in the sam_keys table. It registers a cryptogram under an
 * upper-cased serial number, reads back the KCV, cryptogram and status by row id, and finds the id
 * from a serial. Every method opens its own connection from the injected manager, and only the
 * insert commits. A new record is written with status 0, which isOn reports as on.
 */
package com.alterel.tm.cah.core.impl;

import com.google.common.base.Preconditions;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.core.exceptions.DuplicateSAMException;
import com.alterel.tm.cah.core.interfaces.SAMService;
import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("samService")
public class SAMServiceImpl implements SAMService {

    @Autowired
    private AppDatabaseManager dbManager;


    /**
     * Добавление криптограммы SAM в базу
     *
     * @param serialNumber серийный номер SAM УСВ
     */
    @Override
    public void addNewSAMCryptogramm(String serialNumber, byte[] cryptogramm)
            throws SQLException, DuplicateSAMException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Upper-casing first makes the duplicate check and the stored serial independent of
            // the caller's letter case, matching findCryptogramm, which upper-cases as well.
            serialNumber = serialNumber.toUpperCase();
            //check if SAM exists in the database:
            List<ColumnValues> cvList = adapter.search("sam_keys", new Restriction(new ColumnRef("sam_sn"),
                            serialNumber, Restriction.Type.eq),
                    null, null);
            // Any existing row with this serial rejects the new cryptogram; nothing is inserted
            // and the existing record is left as it was.
            if (!cvList.isEmpty()) {
                throw new DuplicateSAMException("SAM with serial number " + serialNumber + " already exists in the database");
            }
            // The cryptogram bytes are stored as hex text, load_time comes from the server clock,
            // and status 0 marks the new key as on.
            ColumnValues cv = new ColumnValues("sam_sn", serialNumber, "cryptogramm", HexUtils.toHex(cryptogramm).toString(),
                    "load_time", new Timestamp(new Date().getTime()), "status", 0);
            adapter.insert("sam_keys", cv);
            adapter.commit();
        }
    }

    /**
     * Поиск KCV ключа ZMK по ID SAM в базе.
     *
     * @param samID - Идентификатор SAM в БД.
     * @return KCV ключа ZMK или Null если запись не найдена.
     */
    @Override
    public String findKcvBySamId(Long samID) {
        // A null id fails at once with a NullPointerException from Guava, before any connection is
        // opened.
        Preconditions.checkNotNull(samID);
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = adapter.getById("sam_keys", samID, ColumnRef.asList("kcv_zmk"));
            // An unknown id returns null here rather than throwing, unlike getCryptogramm and
            // isOn.
            if (cv == null) {
                return null;
            }
            return (String) cv.getColumnValue("kcv_zmk");
        } catch (SQLException e) {
            // The SQLException is wrapped in CahRuntimeException, so unlike the other lookups this
            // method declares no checked exception.
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Получаем шифрованный дамп ключей шифрования из базы
     *
     * @param id ID дампа в БД
     */
    @Override
    public byte[] getCryptogramm(long id) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = adapter.getById("sam_keys", id, ColumnRef.asList("cryptogramm"));
            // A missing id is treated as a caller error and raises IllegalArgumentException
            // instead of returning null.
            if (cv == null) {
                throw new IllegalArgumentException("Cryptogramm with id " + id + " not found");
            }
            return (byte[]) cv.getColumnValue("cryptogramm");
        }
    }


    @Override
    public boolean isOn(long id) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = adapter.getById("sam_keys", id, ColumnRef.asList("status"));
            if (cv == null) {
                throw new IllegalArgumentException("Status with id " + id + " not found");
            }
            // Status 0, the value addNewSAMCryptogramm writes, means on; any other integer reads
            // as off.
            return ((Integer) cv.getColumnValue("status"))==0;
        }
    }


    @Override
    public Long findCryptogramm(String serialNumber) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Only __id__ is fetched; the id of the first matching row is returned, or null when
            // the serial is unknown.
            List<ColumnValues> cvList = adapter.search("sam_keys", new Restriction(new ColumnRef("sam_sn"),
                            serialNumber.toUpperCase(), Restriction.Type.eq),
                    null, null, ColumnRef.asList("__id__"));

            if (cvList.isEmpty()) {
                return null;
            }
            return cvList.get(0).getId();
        }
    }

    public void setDbManager(AppDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }
}
