/*
 * Stores, searches and updates terminal master keys kept in the tmks table, and converts a ZMK's
 * X9_17 keys to key block format through the HSM. Searches and counts share one filter builder,
 * generateGetCountCondition, so a page of results and its total use the same rules. getTMKs then
 * adds device serial numbers and TIDs to each key, loaded in batches. Status changes write a
 * status_log row that getTMKHistory reads back. Key block conversion expects lockTMKKeysByZmkID to
 * run first, since conversion unlocks and saves each key it handles. The adapter-based methods
 * each open and close their own connection.
 */
package com.alterel.tm.kdh.impl.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.alterel.tm.dba.core.AggregateColumn;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.ManyToOneCondition;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.entity.tmk.TMKRepository;
import com.alterel.tm.kdh.core.entity.zmk.ZMK;
import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.Exportability;
import com.alterel.tm.kdh.core.mc.KeyType;
import com.alterel.tm.kdh.core.mc.KeyUsage;
import com.alterel.tm.kdh.core.mc.StatusLogEntry;
import com.alterel.tm.kdh.core.mc.TMK;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.UpdateZMKAction;
import com.alterel.tm.kdh.core.mc.services.TMKService;
import com.alterel.tm.kdh.core.mc.services.ZMKService;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.impl.dao.DbConstants;
import com.alterel.tm.kdh.impl.hsm.HsmService;
import com.alterel.tm.kdh.impl.hsm.commands.ConvertTMKUnderLMKCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.ExportKeyUnderDESKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.responses.ConvertTMKUnderLMKResponse;
import com.alterel.tm.kdh.impl.hsm.responses.ExportKeyUnderDESResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("tmkService")
public class TMKServiceImpl implements TMKService, DbConstants {

    private static final Logger logger = LoggerFactory.getLogger(TMKServiceImpl.class);
    private static final ImmutableSet<TMKStatus> tmkTranslateStatuses = ImmutableSet.of(TMKStatus.READY, TMKStatus.LOADED_IN_POS, TMKStatus.LOADED_IN_TWO);

    /**
     * Injected once through the constructor and never reassigned, so one bean instance shares
     * these collaborators across all calls.
     */
    private final AppDatabaseManager databaseManager;
    private final SecurityService securityService;
    private final TMKRepository tmkRepository;
    private final HsmService hsmService;
    private final ZMKService zmkService;
    private final AppFeatureService appFeatureService;

    @SuppressWarnings("SpringJavaAutowiringInspection")
    @Autowired
    public TMKServiceImpl(AppDatabaseManager databaseManager, SecurityService securityService, TMKRepository tmkRepository, HsmService hsmService,
                          ZMKService zmkService, AppFeatureService appFeatureService) {
        this.databaseManager = databaseManager;
        this.securityService = securityService;
        this.tmkRepository = tmkRepository;
        this.hsmService = hsmService;
        this.zmkService = zmkService;
        this.appFeatureService = appFeatureService;
    }

    @Override
    public int countTMKFreeKeys(@NonNull TMKStatus tmkStatus, @NonNull Long hostId, @NonNull String twoKeyType) {
        // Passes all three arguments straight to the repository, which does the counting.
        return tmkRepository.countFreeTMKKeys(tmkStatus, hostId, twoKeyType);
    }

    /**
     * Works in two phases. First it runs the filtered, limited search and keeps the result rows in
     * their order. Then it loads the device serial numbers and TIDs linked to those TMK ids, and
     * builds one TMK per first-phase row.
     */
    @Override
    public List<TMK> getTMKs(Long hostId, String keyId, String serialNumber, String tid, String kcv, String keyType, TMKStatus tmkStatus,
                             TWOKeyStatus twoKeyStatus, Integer twoErrorType, Long zmkId, Boolean emailNotification, LMKKeyFormat lmkKeyFormat, Algorithm algorithm, Limit limit) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            final List<MultiTablesColumnValues> tmkColumnValues = adapter.searchWithOneToManyJoins(generateGetCountCondition(hostId, keyId, serialNumber, tid,
                    kcv, keyType, tmkStatus, twoKeyStatus, twoErrorType, zmkId, emailNotification, lmkKeyFormat, algorithm), null, limit);
            // The ids keep the search order, so each batch's sublist matches a run of consecutive
            // result rows.
            List<Long> tmkIds = new ArrayList<>(tmkColumnValues.size());
            for (MultiTablesColumnValues cv : tmkColumnValues) {
                tmkIds.add(cv.getId("tmks"));
            }

            // Joins device_keys to devices so each device_keys row carries the serial number of
            // its device along with its tid and tmk_id.
            List<JoinCondition> joins = new ArrayList<>();
            joins.add(new JoinCondition(JoinCondition.Type.inner, "devices",
                    Restriction.equal(new ColumnRef("devices", "__id__"), new ColumnRef("device_keys", "device_id"))));
            Collection<ColumnRef> columns = new ArrayList<>();
            columns.add(new ColumnRef("devices", "serial_number"));
            columns.add(new ColumnRef("device_keys", "tid"));
            columns.add(new ColumnRef("device_keys", "tmk_id"));

            // Sets remove duplicates, because one TMK can be linked through several device_keys
            // rows that share a serial number or TID.
            class SerialNumbersTids {
                Set<String> serialNumber = new HashSet<>();
                Set<String> tids = new HashSet<>();
            }
            Map<Long, SerialNumbersTids> additionalInfo = new HashMap<>();

            // Load serial numbers and TIDs in batches of 100 TMK ids
            int from = 0, to = tmkIds.size() > 100 ? 100 : tmkIds.size();
            // With 250 ids, the batches cover index ranges 0 to 100, 100 to 200 and 200 to 250.
            // With no ids, from and to both start at 0 and the loop never runs.
            while (from < tmkIds.size()) {
                // Each query restricts tmk_id to the current batch with an IN list and passes no
                // order or limit, so every link for those ids comes back.
                List<MultiTablesColumnValues> additionalCVList = adapter.searchWithOneToManyJoins(
                        new ManyToOneCondition("device_keys", Restriction.in(new ColumnRef("device_keys", "tmk_id"), tmkIds.subList(from, to)),
                                joins, columns), null, null);
                for (MultiTablesColumnValues cv : additionalCVList) {
                    long tmkId = (Long) cv.getColumnValue("device_keys", "tmk_id");
                    // The first row seen for a TMK creates its holder, and later rows for the same
                    // TMK add to it.
                    if (!additionalInfo.containsKey(tmkId)) {
                        additionalInfo.put(tmkId, new SerialNumbersTids());
                    }
                    SerialNumbersTids serialNumbersTids = additionalInfo.get(tmkId);
                    serialNumbersTids.serialNumber.add((String) cv.getColumnValue("devices", "serial_number"));
                    serialNumbersTids.tids.add((String) cv.getColumnValue("device_keys", "tid"));
                }
                from += 100;
                // Clamps the end of the range to the list size, so the last sublist never runs
                // past the end.
                to = from + 100 < tmkIds.size() ? from + 100 : tmkIds.size();
            }

            List<TMK> tmks = new ArrayList<>();
            for (MultiTablesColumnValues cv : tmkColumnValues) {
                // Both lists stay null, not empty, for a TMK with no device links. When there are
                // values, they are sorted so the output order does not depend on set iteration.
                List<String> serialNumbers = null, tids = null;
                if (additionalInfo.containsKey(cv.getId("tmks"))) {
                    SerialNumbersTids serialNumbersTids = additionalInfo.get(cv.getId("tmks"));
                    if (!serialNumbersTids.serialNumber.isEmpty()) {
                        serialNumbers = new ArrayList<>(serialNumbersTids.serialNumber);
                        Collections.sort(serialNumbers);
                    }
                    if (!serialNumbersTids.tids.isEmpty()) {
                        tids = new ArrayList<>(serialNumbersTids.tids);
                        Collections.sort(tids);
                    }
                }
                // Numeric columns are read as Number and then narrowed, so any numeric type the
                // driver returns works. two_next_attempt becomes only a flag for whether it is
                // set. The enum valueOf calls throw IllegalArgumentException if the stored name
                // matches no constant.
                tmks.add(new TMK(cv.getId("tmks"), ((Number) cv.getColumnValue("tmks", "host_id")).longValue(),
                        (String) cv.getColumnValue("tmks", "key_id"), serialNumbers, tids, (String) cv.getColumnValue("tmks", "kcv"),
                        (String) cv.getColumnValue("tmks", "key_type"), ((Number) cv.getColumnValue("tmks", "zmk_id")).longValue(),
                        TMKStatus.fromCode(((Number) cv.getColumnValue("tmks", "status")).intValue()),
                        (Date) cv.getColumnValue("tmks", "create_time"), (Date) cv.getColumnValue("tmks", "expire_time"),
                        TWOKeyStatus.fromCode(((Number) cv.getColumnValue("tmks", "two_status")).intValue()),
                        ((Number) cv.getColumnValue("tmks", "two_error_type")).intValue(),
                        (String) cv.getColumnValue("tmks", "two_error_desc"), (Boolean) cv.getColumnValue("tmks", "two_email_notify"),
                        cv.getColumnValue("tmks", "two_next_attempt") != null,
                        LMKKeyFormat.valueOf((String) cv.getColumnValue("tmks", "lmk_format")), Algorithm.valueOf((String) cv.getColumnValue("tmks", "algorithm")), (String) cv.getColumnValue("tmks", "convert_error")));
            }
            return tmks;
        }
    }

    /**
     * Unlike the overload below, this version always resets two_status to READY.
     * updateStatusTMKByZmkId relies on that.
     */
    @Deprecated
    @SuppressWarnings("JpaQueryApiInspection")
    @Override
    public void updateTMK(long id, TMKStatus status, User user) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // Reads only the current status, which the log entry needs. If the id is missing, the
            // method returns without updating, logging or committing.
            ColumnValues cv = adapter.getById("tmks", id, Arrays.asList(new ColumnRef("status")));
            if (cv == null) {
                return;
            }
            int oldStatus = ((Number) cv.getColumnValue("status")).intValue();
            // Moving to EXPIRED also sets the cryptogramm column to null. Any other status leaves
            // it as it is.
            if (status == TMKStatus.EXPIRED) {
                adapter.update("tmks", id, new ColumnValues("status", status.getCode(), "two_status", TWOKeyStatus.READY.getCode(), "cryptogramm", null));
            } else {
                adapter.update("tmks", id, new ColumnValues("status", status.getCode(), "two_status", TWOKeyStatus.READY.getCode()));
            }
            // The history row stores both status codes, the change time and the user's login, or
            // null when no user is given.
            adapter.insert("status_log", new ColumnValues("key_id", id, "old_status", oldStatus, "new_status", status.getCode(),
                    "change_time", new Date(), "changed_by", user == null ? null : user.getLogin()));
            // The status update and its history row are committed together by this one commit.
            adapter.commit();
        }
    }

    @Override
    public void updateTMK(long id, TMKStatus status, TWOKeyStatus twoKeyStatus, User user) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            ColumnValues cv = adapter.getById("tmks", id, Arrays.asList(new ColumnRef("status")));
            if (cv == null) {
                return;
            }
            int oldStatus = ((Number) cv.getColumnValue("status")).intValue();
            if (status == TMKStatus.EXPIRED) {
                adapter.update("tmks", id, new ColumnValues("status", status.getCode(), "two_status", twoKeyStatus.getCode(), "cryptogramm", null));
            } else {
                adapter.update("tmks", id, new ColumnValues("status", status.getCode(), "two_status", twoKeyStatus.getCode()));
            }
            adapter.insert("status_log", new ColumnValues("key_id", id, "old_status", oldStatus, "new_status", status.getCode(),
                    "change_time", new Date(), "changed_by", user == null ? null : user.getLogin()));
            adapter.commit();
        }
    }

    /**
     * Acts only on READY keys in X9_17 format under the given ZMK. Each key goes through updateTMK
     * with its own connection and commit. If a later key fails, the earlier keys stay changed.
     */
    public void updateStatusTMKByZmkId(long zmkID, @NonNull TMKStatus status, @NonNull User user) throws SQLException {
        Preconditions.checkNotNull(status);
        Preconditions.checkNotNull(user);

        List<com.alterel.tm.kdh.core.entity.tmk.TMK> tmksByZmkId = tmkRepository.findTMKSByZmkIdAndStatusAndLmkFormat(zmkID, TMKStatus.READY, LMKKeyFormat.X9_17);
        for(com.alterel.tm.kdh.core.entity.tmk.TMK tmk: tmksByZmkId){
            updateTMK(tmk.getId(), status, user);
        }
    }

    /**
     * Sets the lock flag on every TMK under the ZMK in one repository call inside a transaction.
     * The conversion method below clears the flag key by key.
     */
    @Transactional
    public void lockTMKKeysByZmkID(long zmkID) {
        tmkRepository.setLockTmkByZmkid(true, zmkID);
        logger.info("TMK keys by zmk id [{}] locked", zmkID);
    }

    @Async
    public void translateVariantTMKToKeyBlockByZmkID(long zmkID, @NonNull byte[] zmkKeyBlockCryptogram, @NonNull byte[] zmkVariantCryptogram, @NonNull UpdateZMKAction action) {
        Preconditions.checkNotNull(zmkKeyBlockCryptogram);
        Preconditions.checkNotNull(zmkVariantCryptogram);
        Preconditions.checkNotNull(action);

        // Picks only X9_17 keys under this ZMK that have a stored cryptogram, because each one is
        // fed to the HSM below.
        List<com.alterel.tm.kdh.core.entity.tmk.TMK> tmkKeysByZmk = tmkRepository.findByZmkIdAndLmkFormatAndCryptogrammNotNull(zmkID, LMKKeyFormat.X9_17);
        // Both LMK ids are fetched once before the loop and reused for every key.
        int keyBlockLmkId = securityService.getKeyBlockLmkId();
        int variantLmkId = securityService.getLmkId();
        String lastError = null;
        for (com.alterel.tm.kdh.core.entity.tmk.TMK tmk : tmkKeysByZmk) {
            logger.info("Key TMK {} started translated to KEYBLOCK FORMAT ", tmk.getKeyId());
            try {
                byte[] tmkVariantCryptogramm = tmk.getCryptogramm();

                // First HSM step: sends the key's cryptogram together with the variant ZMK
                // cryptogram under the variant LMK id. The key in the response is the input to the
                // next step.
                ConvertTMKUnderLMKResponse importResponse = (ConvertTMKUnderLMKResponse) hsmService
                        .sendMessage(new ConvertTMKUnderLMKCommand(KeyType.TMK, tmkVariantCryptogramm, zmkVariantCryptogram, variantLmkId));

                byte[] openVariantTMK = importResponse.getKey();
                // SecurityService converts that key from variant form to key block form with TMK
                // usage.
                byte[] openKeyblockTMK = securityService.translateVariantKeyToKeyBlock(openVariantTMK, KeyUsage.TMK);

                // Second HSM step: exports the key block under the key block ZMK with
                // exportability S and the key block LMK id. The resulting key block becomes the
                // stored cryptogram.
                ExportKeyUnderDESResponse exportResponce = (ExportKeyUnderDESResponse) hsmService
                        .sendMessage(new ExportKeyUnderDESKeyBlockCommand(zmkKeyBlockCryptogram, openKeyblockTMK, Exportability.S, keyBlockLmkId));

                // On success, the cryptogram, the format and the cleared error change together, so
                // a saved key never has a new cryptogram labelled with the old format.
                tmk.setCryptogramm(exportResponce.getKeyBlockKey());
                tmk.setLmkFormat(LMKKeyFormat.KEYBLOCK);
                tmk.setConvertError(null);
                logger.info("Key TMK {} successful translated to KEYBLOCK FORMAT ", tmk.getKeyId());
            } catch (Exception e) {
                logger.error("Key TMK {} failed translate to KEYBLOCK FORMAT ", tmk.getKeyId());
                logger.error(e.getMessage(), e);
                String error = String.format("Translate TMK key error. %s", e.getMessage());
                tmk.setConvertError(error);
                lastError = error;
            } finally {
                // Runs whether or not conversion succeeded. Every key is unlocked and saved. A
                // failed key keeps its old cryptogram and X9_17 format but carries the error text.
                tmk.setLocked(false);
                tmkRepository.save(tmk);
            }
        }

        // Record the last error on the ZMK; on failure keep its variant cryptogram if the action would drop it
        ZMK zmk = zmkService.loadZmkById(zmkID);
        // When every key converted, lastError is null, which clears any earlier error on the ZMK.
        zmk.setConvertError(lastError);
        // isNotEmpty is false for null. So the variant cryptogram is put back only when at least
        // one key failed and the action is the delete-and-translate one.
        if (StringUtils.isNotEmpty(lastError) && UpdateZMKAction.DELETE_VARIANT_ZMK_AND_TRANSLATE_TMK_TO_KEYBLOCK == action) {
            zmk.setCryptorgramm(zmkVariantCryptogram);
        }
        // Saves the error and any restored cryptogram through the ZMK service, after all keys have
        // been handled.
        zmkService.updateZmk(zmk);
    }

    /**
     * Returns the key's status_log rows newest first, by descending __id__. The list is empty when
     * the key has no history.
     */
    public List<StatusLogEntry> getTMKHistory(long id) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            List<ColumnValues> cvList = adapter.search("status_log", Restriction.equal("key_id", id),
                    Order.asList(new Order("__id__", Order.Type.desc)), null);
            List<StatusLogEntry> entries = new ArrayList<>();
            for (ColumnValues cv : cvList) {
                // The old and new codes are mapped back to TMKStatus with the same fromCode used
                // when rows are read in getTMKs.
                entries.add(new StatusLogEntry(cv.getId(), ((Number) cv.getColumnValue("key_id")).longValue(),
                        TMKStatus.fromCode(((Number) cv.getColumnValue("old_status")).intValue()),
                        TMKStatus.fromCode(((Number) cv.getColumnValue("new_status")).intValue()),
                        (Date) cv.getColumnValue("change_time"), (String) cv.getColumnValue("changed_by")));
            }
            return entries;
        }
    }

    /**
     * Uses the same condition as getTMKs but without a limit, so the total matches the full result
     * set that getTMKs pages through.
     */
    public int countTMKs(Long hostId, String keyId, String serialNumber, String tid, String kcv, String keyType, TMKStatus tmkStatus, TWOKeyStatus twoKeyStatus,
                         Integer twoErrorType, Long zmkId, Boolean emailNotification, LMKKeyFormat lmkKeyFormat, Algorithm algorithm) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            return adapter.count(generateGetCountCondition(hostId, keyId, serialNumber, tid, kcv, keyType, tmkStatus, twoKeyStatus, twoErrorType, zmkId, emailNotification, lmkKeyFormat, algorithm));
        }
    }

    /**
     * Groups tmks by key_type and orders by it, giving each distinct key type once, in sorted
     * order. The table is not filtered.
     */
    public List<String> getTmkTypes() throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            List<String> types = new ArrayList<>();
            ColumnRef keyTypeColumn = new ColumnRef("key_type");
            List<ColumnValues> cvList = adapter.aggregate("tmks", null, Arrays.asList(new Order("key_type")),
                    Arrays.asList(new AggregateColumn(keyTypeColumn)), Arrays.asList(keyTypeColumn));
            for (ColumnValues cv : cvList) {
                types.add((String)cv.getColumnValue("key_type"));
            }
            return types;
        }
    }

    /**
     * Each non-null filter adds one restriction, and all restrictions are ANDed. keyId,
     * serialNumber, tid and kcv are prefix matches because "%" is appended: kcv "AB" matches
     * "AB12F0". The other filters must match exactly.
     */
    private ManyToOneCondition generateGetCountCondition(Long hostId, String keyId, String serialNumber, String tid, String kcv, String keyType,
                                                         TMKStatus tmkStatus, TWOKeyStatus twoKeyStatus, Integer twoErrorType, Long zmkId, Boolean emailNotification, LMKKeyFormat lmkKeyFormat, Algorithm algorithm) {
        List<Condition> conditions = new ArrayList<>();
        List<JoinCondition> joins = null;
        if (hostId != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "host_id"), hostId, Restriction.Type.eq));
        }
        if (keyId != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "key_id"), keyId + "%", Restriction.Type.like));
        }
        // Filtering by serial number needs both joins, tmks to device_keys and device_keys to
        // devices, because serial_number lives on devices.
        if (serialNumber != null) {
            joins = new ArrayList<>();
            joins.add(new JoinCondition(JoinCondition.Type.inner, "device_keys",
                    Restriction.equal(new ColumnRef("tmks", "__id__"), new ColumnRef("device_keys", "tmk_id"))));
            joins.add(new JoinCondition(JoinCondition.Type.inner, "devices",
                    Restriction.equal(new ColumnRef("device_keys", "device_id"), new ColumnRef("devices", "__id__"))));
            conditions.add(new Restriction(new ColumnRef("devices", "serial_number"), serialNumber + "%", Restriction.Type.like));
        }
        if (tid != null) {
            // A TID filter needs only the device_keys join. When serialNumber is set, that join is
            // already in the list, so it is not added again.
            if (serialNumber == null) {
                joins = Arrays.asList(new JoinCondition(JoinCondition.Type.inner, "device_keys",
                        Restriction.equal(new ColumnRef("tmks", "__id__"), new ColumnRef("device_keys", "tmk_id"))));
            }
            conditions.add(new Restriction(new ColumnRef("device_keys", "tid"), tid + "%", Restriction.Type.like));
        }
        if (kcv != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "kcv"), kcv + "%", Restriction.Type.like));
        }
        if (keyType != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "key_type"), keyType, Restriction.Type.eq));
        }
        if (tmkStatus != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "status"), tmkStatus.getCode(), Restriction.Type.eq));
        }
        if (twoKeyStatus != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "two_status"), twoKeyStatus.getCode(), Restriction.Type.eq));
        }
        // If key block is not supported, only X9_17 keys are visible and the lmkKeyFormat argument
        // is ignored. Otherwise the format filter applies only when one is given.
        if (!appFeatureService.isKeyBlockSupported()) {
            conditions.add(new Restriction(new ColumnRef("tmks", "lmk_format"), LMKKeyFormat.X9_17.name(), Restriction.Type.eq));
        } else if (lmkKeyFormat != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "lmk_format"), lmkKeyFormat.name(), Restriction.Type.eq));
        }
        if (algorithm != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "algorithm"), algorithm.name(), Restriction.Type.eq));
        }
        if (twoErrorType != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "two_error_type"), twoErrorType, Restriction.Type.eq));
        }
        if (zmkId != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "zmk_id"), zmkId, Restriction.Type.eq));
        }
        if (emailNotification != null) {
            conditions.add(new Restriction(new ColumnRef("tmks", "two_email_notify"), emailNotification, Restriction.Type.eq));
        }
        // With no filters the condition is null, which selects every row.
        Condition condition = conditions.isEmpty() ? null : Condition.and(conditions.toArray(new Condition[conditions.size()]));
        // Selects all tmks columns. The last flag is true exactly when the device tables were
        // joined.
        return new ManyToOneCondition("tmks", condition, joins, ColumnRef.allColumns("tmks"),
                serialNumber != null || tid != null);
    }

}
