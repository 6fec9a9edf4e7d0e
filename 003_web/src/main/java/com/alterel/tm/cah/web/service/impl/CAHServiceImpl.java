/*
 * Serves the web layer's queries and updates for request history, SAM keys and CAD status. Each
 * database method opens its own adapter from the shared manager inside try-with-resources, so the
 * connection closes on return or exception; both write paths commit before closing. The search
 * methods build an AND of optional filters, fetch one 40-row page and run a separate count with
 * the same filter, so callers get both the page and the total. Key import parses and checks the
 * whole CSV first, then inserts new serials and updates known ones under one commit.
 */
package com.alterel.tm.cah.web.service.impl;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.core.interfaces.CADStatusInformator;
import com.alterel.tm.cah.core.interfaces.CadService;
import com.alterel.tm.cah.core.interfaces.SAMService;
import com.alterel.tm.cah.web.exception.WrongRequestFormatException;
import com.alterel.tm.cah.web.model.GetRequestsResponse;
import com.alterel.tm.cah.web.model.GetSAMSNResponse;
import com.alterel.tm.cah.web.model.SAMKey;
import com.alterel.tm.cah.web.model.SecurityDeviceStatusResponse;
import com.alterel.tm.cah.web.service.CAHService;
import com.alterel.tm.cah.web.utils.CSVUtils;
import com.alterel.tm.dba.core.AggregateColumn;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.evdebex.jump.buffer.HexUtils;

@Service
@ComponentScan(basePackages = {"com.alterel.tm.cah.core.impl"})
public class CAHServiceImpl implements CAHService {

    // Supplies a fresh DatabaseAdapter for each method call; no adapter is kept in a field between
    // calls.
    private final AppDatabaseManager dbManager;
    private final CADStatusInformator cadStatusInformator;
    private final SAMService samService;
    private final CadService cadService;

    @Autowired
    public CAHServiceImpl(AppDatabaseManager dbManager, CADStatusInformator cadStatusInformator, SAMService samService, CadService cadService) {
        this.dbManager = dbManager;
        this.cadStatusInformator = cadStatusInformator;
        this.samService = samService;
        this.cadService = cadService;
    }

    // Lists history rows with device and SAM columns added by joins. Each filter is optional and
    // all given filters are combined with AND; with no filters the condition is left null.
    @Override
    public GetRequestsResponse getRequests(String deviceSNMask, String samSNMask, Date eventTimeFrom, Date eventTimeTo, Integer status, Integer deviceType, int page) throws SQLException {
        try (final DatabaseAdapter adapter = dbManager.openConnection()) {

            Condition condition = null;
            List<Condition> conditions = new ArrayList<>();
            if (StringUtils.isNotBlank(deviceSNMask)) {
                // A mask without % becomes a prefix match, so "AB12" is searched as "AB12%", while
                // a mask that already contains % is used as typed.
                if (deviceSNMask.indexOf("%") == -1) deviceSNMask = deviceSNMask + "%";
                conditions.add(Restriction.like(new ColumnRef("devices", "device_sn"), deviceSNMask));
            }
            if (StringUtils.isNotBlank(samSNMask)) {
                // Same prefix rule as the device mask above.
                if (samSNMask.indexOf("%") == -1) samSNMask = samSNMask + "%";
                conditions.add(Restriction.like(new ColumnRef("sam_keys", "sam_sn"), samSNMask));
            }
            if (eventTimeFrom != null) {
                conditions.add(Restriction.greaterOrEqual(new ColumnRef("issues_history", "event_time"), eventTimeFrom));
            }
            if (eventTimeTo != null) {
                // The upper bound is pushed to one millisecond short of a day past the given date,
                // so a midnight date covers that whole day, and a "to"
                // date with a time part moves further ahead.
                Date dateEndDay = DateUtils.addMilliseconds(DateUtils.addDays(eventTimeTo, 1), -1);
                // For a "to" value at midnight of day D the bound is D 23:59:59.999; for 15:00 on
                // D it becomes 14:59:59.999 on the next day.
                conditions.add(Restriction.lessOrEqual(new ColumnRef("issues_history", "event_time"), dateEndDay));
            }
            if (status != null) {
                conditions.add(Restriction.equal(new ColumnRef("issues_history", "status"), status));
            }
            if (deviceType != null) {
                conditions.add(Restriction.equal(new ColumnRef("devices", "device_type"), deviceType));
            }
            // Condition.and is built only when at least one filter was given, so an empty AND is
            // never passed to the adapter.
            if (!conditions.isEmpty()) {
                condition = Condition.and(conditions.toArray(new Condition[conditions.size()]));
            }

            Collection<ColumnRef> columns = new ArrayList<>();
            columns.add(new ColumnRef("devices", "device_sn"));
            columns.add(new ColumnRef("sam_keys", "sam_sn"));
            columns.add(new ColumnRef("issues_history", "status"));
            columns.add(new ColumnRef("issues_history", "event_time"));
            columns.add(new ColumnRef("issues_history", "error"));
            columns.add(new ColumnRef("issues_history", "model"));
            columns.add(new ColumnRef("issues_history", "vendor"));
            columns.add(new ColumnRef("issues_history", "client_ip"));
            columns.add(new ColumnRef("issues_history", "CAD_ID"));
            columns.add(new ColumnRef("devices", "device_type"));

            List<JoinCondition> joins = new ArrayList<>();
            // Left outer joins keep history rows whose device_id or sam_id has no match; such rows
            // come back with null device or SAM columns, which is why device_type and CAD_ID are
            // null-checked when mapping.
            joins.add(new JoinCondition(JoinCondition.Type.left_outer, "devices",
                    new Restriction(new ColumnRef("issues_history", "device_id"),
                                new ColumnRef("devices", "__id__"), Restriction.Type.eq)));
            joins.add(new JoinCondition(JoinCondition.Type.left_outer, "sam_keys",
                    new Restriction(new ColumnRef("issues_history", "sam_id"),
                                new ColumnRef("sam_keys", "__id__"), Restriction.Type.eq)));


            // Rows are ordered by history id descending, 40 per page; pages count from 1, so page
            // 3 starts after the first 80 matching rows.
            List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins("issues_history", joins, columns, condition,
                    Arrays.asList(new Order(new ColumnRef("issues_history", "__id__"), Order.Type.desc)), new Limit(40, (page - 1) * 40));

            // The count reuses the same joins and condition without a limit, so it gives the total
            // over all pages, not the size of this page.
            List<MultiTablesColumnValues> countList = adapter.aggregate("issues_history", joins, condition,
                    null, Arrays.asList(AggregateColumn.count("issues_history", "cnt")), null);

            // Short date with medium time in the locale Spring binds to the current thread, so the
            // formatted event time depends on the caller's locale.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM, LocaleContextHolder.getLocale());

            List<GetRequestsResponse.RequestInfo> requests = new ArrayList<>();
            for (MultiTablesColumnValues cv : cvList) {
                // CAD_ID and device_type may be null and are mapped to null rather than cast; when
                // present, CAD_ID must come back as a Long for the cast to hold.
                requests.add(new GetRequestsResponse.RequestInfo((String) cv.getColumnValue("sam_keys", "sam_sn"),
                        (String) cv.getColumnValue("devices", "device_sn"),
                        ((Number) cv.getColumnValue("issues_history", "status")).intValue(),
                        df.format((Date)cv.getColumnValue("issues_history", "event_time")),
                        (String) cv.getColumnValue("issues_history", "error"),
                        (String) cv.getColumnValue("issues_history", "vendor"),
                        (String) cv.getColumnValue("issues_history", "model"),
                        (String) cv.getColumnValue("issues_history", "client_ip"),
                        cv.getColumnValue("issues_history", "CAD_ID") != null ? (Long) cv.getColumnValue("issues_history", "CAD_ID") : null,
                        cv.getColumnValue("devices", "device_type") != null ? ((Number) cv.getColumnValue("devices", "device_type")).intValue() : null));
            }
            int count = 0;
            // An empty aggregate result leaves the total at 0.
            if (countList.size() > 0) {
                count = ((Number) countList.get(0).getColumnValue("issues_history", "cnt")).intValue();
            }
            return new GetRequestsResponse(requests, count);
        }
    }

    // Pages through sam_keys alone, with the same prefix-mask rule, 40-row paging and separate
    // total count as getRequests.
    @Override
    public GetSAMSNResponse getSAMSN(String snMask, Integer samStatus, int page) throws SQLException {
        try (final DatabaseAdapter adapter = dbManager.openConnection()) {

            Condition condition = null;
            List<Condition> conditions = new ArrayList<>();
            if (StringUtils.isNotBlank(snMask)) {
                if (snMask.indexOf("%") == -1) snMask = snMask + "%";
                conditions.add(Restriction.like("sam_sn", snMask));
            }
            if (samStatus != null) {
                conditions.add(Restriction.equal("status", samStatus));
            }
            if (!conditions.isEmpty()) {
                condition = Condition.and(conditions.toArray(new Condition[conditions.size()]));
            }

            List<ColumnValues> cvList = adapter.search("sam_keys", condition,
                    null, new Limit(40, (page - 1) * 40));

            int all = adapter.count("sam_keys", condition);

            List<GetSAMSNResponse.SAMSN> samSNs = new ArrayList<>();


            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM, LocaleContextHolder.getLocale());

            for (ColumnValues cv : cvList) {
                // The status value is cast straight to Integer, so the column must map to an
                // Integer, and load_time must be a non-null Date to format.
                samSNs.add(new GetSAMSNResponse.SAMSN(
                        (String) cv.getColumnValue("sam_sn"),
                        df.format((Date)cv.getColumnValue("load_time")),
                        (Integer) cv.getColumnValue("status")));
            }
            return new GetSAMSNResponse(samSNs, all);
        }
    }

    // Toggles a key's status: 0 becomes 1 and any other value becomes 0. The serial is upper-cased
    // because loadSAMKeys stores serials upper-cased, so a lower-case argument still matches.
    @Override
    public void changeSamStatus(String serialNumber) throws SQLException {
        try (final DatabaseAdapter adapter = dbManager.openConnection()) {
            // Only __id__ and status are fetched; if several rows share the serial, only the first
            // returned one is toggled.
            List<ColumnValues> cvList = adapter.search("sam_keys", new Restriction(new ColumnRef("sam_sn"), serialNumber.toUpperCase(), Restriction.Type.eq), null, null,
                    ColumnRef.asList("__id__", "status"));
            // An unknown serial returns without any change or error.
            if(cvList.isEmpty()){
                return;
            }
            int newStatus;
            if((int)cvList.get(0).getColumnValue("status") == 0){
                newStatus = 1;
            } else {
                newStatus = 0;
            }
            adapter.update("sam_keys", cvList.get(0).getId(), new ColumnValues("status", newStatus));
            adapter.commit();
        }
    }

    // Imports SAM keys from a semicolon-separated file whose rows hold four entries: serial
    // number, hex cryptogram, an entry not read here, and KCV ZMK. Every row is checked before any
    // database work, so one bad row ends the import with nothing written. The result is the size
    // of the set, so rows equal as SAMKey objects are written and counted once.
    @Override
    public int loadSAMKeys(MultipartFile file) throws WrongRequestFormatException, SQLException {
        Set<SAMKey> samKeys = new HashSet<>();
        try {
            List<List<String>> content = CSVUtils.read(file.getInputStream(), ';');
            for (List<String> samKey : content) {
                // Line numbers in these messages are the zero-based index of the row in the parsed
                // content.
                if (samKey.size() != 4) {
                    throw new WrongRequestFormatException(String.format("Error at line: %d. Expected 4 entries but actually was %d.",
                            content.indexOf(samKey), samKey.size()));
                }
                String serialNumber = samKey.get(0);
                if (StringUtils.isBlank(serialNumber)) {
                    throw new WrongRequestFormatException(String.format("Error at line: %d. 'serial number' can't be blank.", content.indexOf(samKey)));
                }
                String cryptogramm = samKey.get(1);
                if (StringUtils.isBlank(cryptogramm)) {
                    throw new WrongRequestFormatException(String.format("Error at line: %d. 'cryptogramm' can't be blank.", content.indexOf(samKey)));
                }
                String kcvZMK = samKey.get(3);
                // The KCV must be non-blank, at most 6 characters and match at least one CAD; an
                // unknown KCV throws CahRuntimeException, which is not caught here and also stops
                // the import before any write.
                if (!StringUtils.isBlank(kcvZMK) && kcvZMK.length() <= 6) {
                    List<Cad> cads = cadService.findCadByKCVZMK(kcvZMK);
                    if (cads.isEmpty()) {
                        throw new CahRuntimeException(String.format("Cad or Cads with KCV ZMK=[%s] doesn't exist in CAH, import failed", kcvZMK));
                    }
                    // The serial is upper-cased and the cryptogram decoded from hex before the key
                    // is queued for storing.
                    samKeys.add(new SAMKey(serialNumber.toUpperCase(), HexUtils.fromHex(cryptogramm), kcvZMK));
                } else {
                    throw new WrongRequestFormatException(
                            String.format("Error at line: %d. 'kcv' can't be blank. Or maximum size 6, actual kcv value %s", content.indexOf(samKey), kcvZMK));
                }
            }
            try (DatabaseAdapter adapter = dbManager.openConnection()) {
                for (SAMKey samKey : samKeys) {
                    Long samKeyIdFromDB = samService.findCryptogramm(samKey.getSerialNumber());
                    // A serial already in the database keeps its row id, and the update touches
                    // only kcv_zmk, so its cryptogram, load time and status stay as they were.
                    if (samKeyIdFromDB == null) {
                        doSaveSAMKey(adapter, samKey);
                    } else {
                        samKey.setId(samKeyIdFromDB);
                        doUpdateSAMKey(adapter, samKey);
                    }
                }
                // One commit covers every insert and update in the batch.
                adapter.commit();
            }
            return samKeys.size();
        } catch (IOException e) {
            throw new WrongRequestFormatException("Failed to read file.");
        }
    }

    @Override
    public SecurityDeviceStatusResponse getCADStatus() {
        return new SecurityDeviceStatusResponse(this.cadStatusInformator.getStatus());
    }

    // New keys start with status 0 and load_time set to the moment of import.
    private void doSaveSAMKey(DatabaseAdapter adapter, SAMKey samKey) throws SQLException {

        ColumnValues columnValues = new ColumnValues(
                "sam_sn", samKey.getSerialNumber(),
                "cryptogramm", samKey.getCryptogramm(),
                "kcv_zmk", samKey.getKcvZMK(),
                "load_time", new Date(),
                "status", 0);
        adapter.insert("sam_keys", columnValues);
    }

    private void doUpdateSAMKey(DatabaseAdapter adapter, SAMKey samKey) throws SQLException {
        ColumnValues cv = new ColumnValues();
        cv.addColumnValue("kcv_zmk", samKey.getKcvZMK());
        adapter.update("sam_keys", Restriction.equal("__id__", samKey.getId()), cv);
    }
}
