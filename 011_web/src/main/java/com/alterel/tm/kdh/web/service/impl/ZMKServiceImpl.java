/*
 * Web-side service for ZMK records. It passes listing, status changes, adding and history reads to
 * the core ZMK service, and runs the key-block migration actions that change a ZMK's cryptograms
 * and then, by UpdateZMKAction, its TMKs through TMKService. Each migration method checks the
 * key-block feature flag, loads the cryptograms, checks them in validateZMK, writes the ZMK
 * change, and only then acts on the TMKs. The two export methods build a header list and row
 * lists, with host and FIID ids turned into names through lookup maps, and hand them to
 * ExcelExporter for the file bytes.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.kdh.core.entity.host.FIID;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KeyUsage;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.UpdateZMKAction;
import com.alterel.tm.kdh.core.mc.ZMK;
import com.alterel.tm.kdh.core.mc.ZMKStatusLogEntry;
import com.alterel.tm.kdh.core.mc.ZmkCryptogramms;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.core.mc.services.TMKService;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.FIIDService;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.web.model.GetZMKResponse;
import com.alterel.tm.kdh.web.model.ZMKColumn;
import com.alterel.tm.kdh.web.service.ExcelExporter;
import com.alterel.tm.kdh.web.service.UserService;
import com.alterel.tm.kdh.web.service.ZMKService;

import java.io.IOException;
import java.security.KeyException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton with no mutable state of its own; every read and write goes through the
 * injected services.
 */
@Service
public class ZMKServiceImpl implements ZMKService
{
    private static final Logger logger = LoggerFactory.getLogger(ZMKServiceImpl.class);

    /**
     * Fully qualified because this core service has the same simple name as the ZMKService
     * interface this class implements.
     */
    private final com.alterel.tm.kdh.core.mc.services.ZMKService zmkService;
    private final TMKService tmkService;
    private final ExcelExporter excelExporter;
    private final HostService hostService;
    private final FIIDService fiidService;
    private final UserService userService;
    private final SecurityService securityService;
    private final AppFeatureService appFeatureService;

    /**
     * All collaborators come in through the constructor, so every field is final and set once.
     */
    @Autowired
    public ZMKServiceImpl(com.alterel.tm.kdh.core.mc.services.ZMKService zmkService, ExcelExporter excelExporter,
                          HostService hostService, FIIDService fiidService, UserService userService,
                          SecurityService securityService, TMKService tmkService, AppFeatureService appFeatureService) {
        this.zmkService = zmkService;
        this.excelExporter = excelExporter;
        this.hostService = hostService;
        this.fiidService = fiidService;
        this.userService = userService;
        this.securityService = securityService;
        this.tmkService = tmkService;
        this.appFeatureService = appFeatureService;
    }

    @Override
    public GetZMKResponse getZMKs(Long id, Long hostId, Long fiidId, String kcv, ZMKStatus status, int page, int perPage) throws SQLException {
        // Page numbers start at 1: the offset is (page - 1) * perPage, so page 3 with perPage 20
        // passes perPage 20 and offset 40. The first count uses the same filters as the page, and
        // the second counts every ZMK with no filter.
        return new GetZMKResponse(zmkService.getZMKs(id, hostId, fiidId, kcv, status, new Limit(perPage, (page - 1) * perPage)),
                zmkService.count(id, hostId, fiidId, kcv, status),
                zmkService.count(null, null, null, null, null));
    }

    @Override
    public void updateZMKStatus(long id, ZMKStatus status) throws SQLException {
        // The current user is passed along so the core service can record who changed the status.
        zmkService.updateZMKStatus(id, status, userService.getCurrentUser());
    }

    @Override
    public void deleteVariantFormatZMK(long zmkID, UpdateZMKAction updateZMKAction) throws SQLException, KeyException {
        // The feature flag is checked before anything is read, so with key blocks disabled nothing
        // is loaded or changed.
        if(!appFeatureService.isKeyBlockSupported()) {
            throw new KdhRuntimeException("keyBlock doesn't support");
        }
        ZmkCryptogramms zmkCryptogramms = zmkService.getZMKCryptogramm(zmkID);
        // Validation runs before any write; this path needs both a variant and a key block
        // cryptogram present.
        validateZMK(zmkID, zmkCryptogramms, updateZMKAction);

        // Kept in a local because the record's copy is cleared next, and the translate case still
        // needs the old variant cryptogram.
        byte[] zmkVariantCryptogram = zmkCryptogramms.getVariantCryptogramm();

        zmkCryptogramms.setVariantCryptogramm(null);
        // The variant cryptogram is removed from storage before any TMK action below runs.
        zmkService.updateZmkCryptograms(zmkID, zmkCryptogramms);

        logger.info("Variant cryptogram for zmk id [{}] successful deleted, action {}", zmkID, updateZMKAction);

        // A null action throws NullPointerException here, as switching on a null enum does in
        // Java. Any action not listed reaches default and throws, and by then the cryptogram
        // update above has already been issued.
        switch (updateZMKAction) {
            case DELETE_VARIANT_ZMK_AND_LEAVE_TMK -> {
                logger.info("Update action: [DELETE_VARIANT_ZMK_AND_LEAVE_TMK] successful. TMK keys do not touch.");
            }
            case DELETE_VARIANT_ZMK_AND_SET_STATUS_TMK_TO_CANCELLED -> {
                logger.info("Update action: [DELETE_VARIANT_ZMK_AND_SET_STATUS_TMK_TO_CANCELLED] started. TMK keys set status to CANCELLED.");
                tmkService.updateStatusTMKByZmkId(zmkID, TMKStatus.CANCELLED, userService.getCurrentUser());
                logger.info("Update action: [DELETE_VARIANT_ZMK_AND_SET_STATUS_TMK_TO_CANCELLED] successful. TMK keys set status to CANCELLED.");
            }
            case DELETE_VARIANT_ZMK_AND_TRANSLATE_TMK_TO_KEYBLOCK -> {
                logger.info("Update action: [DELETE_VARIANT_ZMK_AND_TRANSLATE_TMK_TO_KEYBLOCK] started. TMK translate to keyBlock.");

                // TMKs for this ZMK are locked before translation, and the locking call comes
                // first.
                tmkService.lockTMKKeysByZmkID(zmkID);
                // Uses the saved variant cryptogram, because the record itself no longer holds
                // one.
                tmkService.translateVariantTMKToKeyBlockByZmkID(zmkID,
                        zmkCryptogramms.getKeyBlockCryptogramm(), zmkVariantCryptogram, updateZMKAction);

                logger.info("Update action: [DELETE_VARIANT_ZMK_AND_TRANSLATE_TMK_TO_KEYBLOCK] finish. TMK translate to keyBlock.");
            }
            default -> {
                throw new IllegalArgumentException(String.format("Unknown delete ZMK Action [%s].", updateZMKAction));
            }
        }
    }

    @Override
    public void generateKeyBlockZMKFromVariantZMK(long zmkID, @NonNull UpdateZMKAction updateZMKAction) throws SQLException, KeyException {
        // Same feature gate as the other migration methods.
        if(!appFeatureService.isKeyBlockSupported()) {
            throw new KdhRuntimeException("keyBlock doesn't support");
        }
        ZmkCryptogramms zmkCryptogramms = zmkService.getZMKCryptogramm(zmkID);

        // For the generate actions, validation requires a variant cryptogram and no key block
        // cryptogram yet.
        validateZMK(zmkID, zmkCryptogramms, updateZMKAction);

        // The security service makes the key block form from the variant cryptogram with key usage
        // ZMK. The variant is kept, so after the update the record holds both forms.
        byte[] keyBlockZMKCryptogram = securityService.translateVariantKeyToKeyBlock(zmkCryptogramms.getVariantCryptogramm(), KeyUsage.ZMK);
        zmkCryptogramms.setKeyBlockCryptogramm(keyBlockZMKCryptogram);

        // The new key block is stored before the TMK step, so it stays stored even if the TMK step
        // fails.
        zmkService.updateZmkCryptograms(zmkID, zmkCryptogramms);

        switch (updateZMKAction) {
            case GENERATE_KEYBLOCK_ZMK_ONLY -> {
                logger.info("Update action: [GENERATE_KEYBLOCK_ZMK_ONLY] successful.");
            }
            case GENERATE_KEYBLOCK_ZMK_AND_TRANSLATE_TMK -> {
                logger.info("Update action: [GENERATE_KEYBLOCK_ZMK_AND_TRANSLATE_TMK] started. Generate TMKs translate to keyBlock.");

                tmkService.lockTMKKeysByZmkID(zmkID);
                // The record still holds its variant cryptogram, so here it is read from the
                // record rather than from a saved local.
                tmkService.translateVariantTMKToKeyBlockByZmkID(zmkID,
                        zmkCryptogramms.getKeyBlockCryptogramm(), zmkCryptogramms.getVariantCryptogramm(), updateZMKAction);

                logger.info("Update action: [GENERATE_KEYBLOCK_ZMK_AND_TRANSLATE_TMK] finish. Generate TMKs translate to keyBlock.");
            }
            // The same unknown-action rule applies as in deleteVariantFormatZMK: the ZMK update is
            // already written when this throws.
            default -> {
                throw new IllegalArgumentException(String.format("Unknown generate ZMK Action [%s].", updateZMKAction));
            }
        }
    }

    @Override
    public void translateTmkKeysToKeyBlockByZMK(long zmkID) throws KeyException {
        if(!appFeatureService.isKeyBlockSupported()) {
            throw new KdhRuntimeException("keyBlock doesn't support");
        }
        // Unlike the methods above, this changes no ZMK cryptogram; it only moves the TMKs using
        // the pair already stored.
        logger.info("Update action: [TRANSLATE_TMK_TO_KEYBLOCK] only translate] started. TMK translate to keyBlock.");

        ZmkCryptogramms zmkCryptogramms = zmkService.getZMKCryptogramm(zmkID);

        // TRANSLATE_TMK_TO_KEYBLOCK is not a generate action, so validation requires both
        // cryptograms to exist already.
        validateZMK(zmkID, zmkCryptogramms, UpdateZMKAction.TRANSLATE_TMK_TO_KEYBLOCK);
        tmkService.lockTMKKeysByZmkID(zmkID);
        tmkService.translateVariantTMKToKeyBlockByZmkID(zmkID, zmkCryptogramms.getKeyBlockCryptogramm(),
                zmkCryptogramms.getVariantCryptogramm(), UpdateZMKAction.TRANSLATE_TMK_TO_KEYBLOCK);

        logger.info("Update action: [TRANSLATE_TMK_TO_KEYBLOCK] only translate] finish. TMK translate to keyBlock.");
    }

    /**
     * Rules for every ZMK update action: the record must exist and must still hold a variant
     * cryptogram. The generate actions additionally require that no key block cryptogram exists
     * yet; other actions require that a key block cryptogram already exists.
     */
    private void validateZMK(long id, ZmkCryptogramms zmkCryptogramms, UpdateZMKAction action) throws KeyException {
        // A missing record gives a KeyException rather than a null dereference later.
        if (zmkCryptogramms == null) {
            throw new KeyException(String.format("ZMK with id [%s] not found", id));
        }
        boolean existKeyBlock = zmkCryptogramms.getKeyBlockCryptogramm() != null;
        boolean existVariant = zmkCryptogramms.getVariantCryptogramm() != null;

        // Example: if both cryptograms exist, GENERATE_KEYBLOCK_ZMK_ONLY fails in the second
        // branch. With only a variant, DELETE_VARIANT_ZMK_AND_LEAVE_TMK fails in the third branch,
        // while GENERATE_KEYBLOCK_ZMK_ONLY passes.
        if (!existVariant) {
            throw new KeyException(String.format("Variant cryptogram doesn't exits, for zmk id[%s]", id));
        } else if (existKeyBlock && (UpdateZMKAction.GENERATE_KEYBLOCK_ZMK_AND_TRANSLATE_TMK == action
                || UpdateZMKAction.GENERATE_KEYBLOCK_ZMK_ONLY == action)) {
            throw new KeyException(String.format("KeyBlock cryptogram already exits, for zmk id[%s]", id));
        } else if (!existKeyBlock && UpdateZMKAction.GENERATE_KEYBLOCK_ZMK_AND_TRANSLATE_TMK != action
                && UpdateZMKAction.GENERATE_KEYBLOCK_ZMK_ONLY != action) {
            throw new KeyException(String.format("KeyBlock cryptogram doesn't exits, for zmk id[%s]", id));
        }
    }

    @Override
    public void addZMK(long id, String cryptogramm, String kcv, Long hostId, Long fiidId, Date generationTime,
                       Date expirationTime, String keyFormat) throws SQLException, KeyException {
       // LMKKeyFormat.valueOf throws for a null or unknown name. Because of short-circuiting it is
       // only evaluated here when key blocks are disabled, but it is evaluated again on the call
       // below in every case.
       if(!appFeatureService.isKeyBlockSupported() && LMKKeyFormat.KEYBLOCK == LMKKeyFormat.valueOf(keyFormat)) {
           throw new KdhRuntimeException("keyBlock doesn't support");
       }
        zmkService.addZMK(id, cryptogramm, kcv, hostId, fiidId, generationTime, expirationTime, LMKKeyFormat.valueOf(keyFormat));
    }

    @Override
    public byte[] exportToExcel(List<ZMKColumn> columns, Long id, Long hostId, Long fiidId, String kcv,
                                ZMKStatus status) throws SQLException, IOException {
        // A null or empty column list means every ZMKColumn, in declaration order.
        List<ZMKColumn> columnsToExport = CollectionUtils.isEmpty(columns) ? null : columns;
        if (columnsToExport == null) {
            columnsToExport = new ArrayList<>();
            for (ZMKColumn column : ZMKColumn.values()) {
                columnsToExport.add(column);
            }
        }
        // Headers follow the order of columnsToExport, but the row cells below are added in a
        // fixed order: host, fiid, id, kcv, status, createTime, expire_time, lmk. Headers match
        // the cells only when the columns come in that order.
        List<String> columnHeaders = new ArrayList<>();
        for (ZMKColumn column : columnsToExport) {
            columnHeaders.add(column.getLabel());
        }
        // Hosts and FIIDs are loaded once into id-keyed maps, so each row needs a map lookup
        // rather than a service call.
        Map<Long, Host> hostMap = new HashMap<>();
        for (Host host : hostService.findAllHosts()) {
            hostMap.put(host.getId(), host);
        }
        Map<Long, FIID> fiidMap = new HashMap<>();
        for (FIID fiid : fiidService.findFIIDs()) {
            fiidMap.put(fiid.getId(), fiid);
        }
        // SimpleDateFormat keeps mutable state, so a new one per call keeps it from being shared
        // between requests.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        // Called with no Limit, unlike getZMKs above, so the export is not paged.
        List<ZMK> zmkList = zmkService.getZMKs(id, hostId, fiidId, kcv, status, null);

        List<List<Object>> values = new ArrayList<>(zmkList.size());
        for (ZMK zmk : zmkList) {
            List<Object> list = new ArrayList<>();
            if (columnsToExport.contains(ZMKColumn.host)) {
                // A ZMK with no host gets the placeholder "---" in that cell.
                if (zmk.getHostId() == null) {
                    list.add("---");
                } else {
                    list.add(hostMap.get(zmk.getHostId()).getHostName());
                }
            }
            if (columnsToExport.contains(ZMKColumn.fiid)) {
                // The same placeholder is used when no FIID is set.
                if (zmk.getFiidId() == null) {
                    list.add("---");
                } else {
                    list.add(fiidMap.get(zmk.getFiidId()).getName());
                }
            }
            if (columnsToExport.contains(ZMKColumn.id)) {
                list.add(zmk.getId());
            }
            if (columnsToExport.contains(ZMKColumn.kcv)) {
                list.add(zmk.getKcv());
            }
            if (columnsToExport.contains(ZMKColumn.status)) {
                // Status is written as the enum constant name.
                list.add(zmk.getStatus().name());
            }
            if (columnsToExport.contains(ZMKColumn.createTime)) {
                // A missing date becomes an empty cell rather than a placeholder.
                if (zmk.getCreateTime() != null) {
                    list.add(df.format(zmk.getCreateTime()));
                } else {
                    list.add("");
                }
            }
            if (columnsToExport.contains(ZMKColumn.expire_time)) {
                if (zmk.getExpireTime() != null) {
                    list.add(df.format(zmk.getExpireTime()));
                } else {
                    list.add("");
                }
            }
            if (columnsToExport.contains(ZMKColumn.lmk)) {
                // The LMK id is exported as stored, without a name lookup.
                list.add(zmk.getLmkId());
            }
            values.add(list);
        }
        // Each inner list is one row, and its cells line up with the header positions only under
        // the ordering noted above.
        return excelExporter.export(columnHeaders, values);
    }

    @Override
    public List<ZMKStatusLogEntry> getZMKHistory(long id) throws SQLException {
        // Straight pass-through; the entries come back as the core service returns them.
        return zmkService.getZMKHistory(id);
    }

    @Override
    public byte[] exportStatusLogToExcel(long id) throws IOException, SQLException {
        // Same date pattern as the ZMK export, so timestamps look the same in both files.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        List<String> columnHeaders = Arrays.asList("Old status", "New status", "Change time", "Changed by");

        List<ZMKStatusLogEntry> entries = zmkService.getZMKHistory(id);
        List<List<Object>> values = new ArrayList<>();
        for (ZMKStatusLogEntry entry : entries) {
            List<Object> list = new ArrayList<>();
            // Old and new statuses are written as enum names.
            list.add(entry.getOldStatus().name());
            list.add(entry.getNewStatus().name());
            list.add(df.format(entry.getChangeTime()));
            // A null or blank changedBy shows as "---".
            list.add(StringUtils.defaultIfBlank(entry.getChangedBy(), "---"));
            values.add(list);
        }
        return excelExporter.export(columnHeaders, values);
    }
}
