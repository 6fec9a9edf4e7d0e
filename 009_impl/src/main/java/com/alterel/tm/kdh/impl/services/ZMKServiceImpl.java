/*
 * Manages ZMK records. Reads and the status cascade go through `DatabaseAdapter` queries on the
 * `zmks`, `tmks` and `status_log_zmks` tables, while single-entity loads and saves go through
 * `ZMKRepository`. `addZMK` checks an imported cryptogram: it parses its LMK format, asks the HSM
 * for its check value, compares that with the caller's KCV, and rejects a duplicate KCV before
 * saving the key as LOADED. A status change on a ZMK is also written to every TMK that refers to
 * it, and both changes are committed together. `getZMKs` and `count` share one filter builder, so
 * they always agree on which rows match.
 */
package com.alterel.tm.kdh.impl.services;

import com.google.common.base.Preconditions;
import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.entity.host.FIID;
import com.alterel.tm.kdh.core.entity.zmk.ZMKRepository;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.exceptions.RaptorImportException;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KeyUsage;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.ZMK;
import com.alterel.tm.kdh.core.mc.ZMKStatusLogEntry;
import com.alterel.tm.kdh.core.mc.ZmkCryptogramms;
import com.alterel.tm.kdh.core.mc.services.ZMKService;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.FIIDService;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.impl.dao.DbConstants;
import com.alterel.tm.kdh.impl.hsm.HsmService;
import com.alterel.tm.kdh.impl.hsm.HsmUtils;
import com.alterel.tm.kdh.impl.hsm.commands.CalculateZmkKcvCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.CalculateZmkKcvKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.responses.KeyCheckValueResponse;
import com.alterel.tm.kdh.impl.keyupdater.KeyExpireExecutor;

import java.security.KeyException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

import ru.evdebex.jump.buffer.HexUtils;

@Service("zmkService")
public class ZMKServiceImpl implements ZMKService, DbConstants {
    private final AppDatabaseManager databaseManager;
    private final ZMKRepository zmkRepository;
    private final SecurityService securityService;
    private final ConfigPropertyHolder configHolder;
    private final KeyDAO keyDao;
    private final HsmService hsmService;
    private final FIIDService fiidService;
    private final AppFeatureService appFeatureService;
    private final KeyExpireExecutor keyExpireExecutor;

    @Autowired
    public ZMKServiceImpl(AppDatabaseManager databaseManager, SecurityService securityService,
                          ConfigPropertyHolder configHolder, ZMKRepository zmkRepository, AppFeatureService appFeatureService,
                          FIIDService fiidService, HsmService hsmService, KeyDAO keyDao, KeyExpireExecutor keyExpireExecutor) {

        this.databaseManager = databaseManager;
        this.securityService = securityService;
        this.configHolder = configHolder;
        this.zmkRepository = zmkRepository;
        this.appFeatureService = appFeatureService;
        this.fiidService = fiidService;
        this.hsmService = hsmService;
        this.keyDao = keyDao;
        this.keyExpireExecutor = keyExpireExecutor;
    }

    /**
     * Each row is mapped by hand. The numeric columns go through Number, so any numeric type the
     * driver returns will convert. A null host_id or fiid_id stays null. The last two constructor
     * arguments only say whether each cryptogram column is present; the key material itself is not
     * loaded.
     */
    @Override
    public List<ZMK> getZMKs(Long id, Long hostId, Long fiidId, String kcv, ZMKStatus status, Limit limit) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            List<ZMK> zmkList = new ArrayList<>();
            List<ColumnValues> cvList = adapter.search("zmks",
                    generateGetCountCondition(id, hostId, fiidId, kcv, status),
                    null, limit
            );
            for (ColumnValues cv : cvList) {
                zmkList.add(new ZMK(
                        cv.getId(),
                        ((Number) cv.getColumnValue("lmk_id")).intValue(),
                        (String) cv.getColumnValue("kcv"),
                        cv.getColumnValue("host_id") != null ? ((Number) cv.getColumnValue("host_id")).longValue() : null,
                        cv.getColumnValue("fiid_id") != null ? ((Number) cv.getColumnValue("fiid_id")).longValue() : null,
                        (java.util.Date) cv.getColumnValue("create_time"),
                        (java.util.Date) cv.getColumnValue("expire_time"),
                        ZMKStatus.fromCode(((Number) cv.getColumnValue("status")).intValue()),
                        LMKKeyFormat.valueOf((String) cv.getColumnValue("format")),
                        (String) cv.getColumnValue("convert_error"),
                        cv.getColumnValue("cryptogramm_keyblock") != null,
                        cv.getColumnValue("cryptogramm") != null
                ));
            }
            return zmkList;
        }
    }

    /**
     * Uses the same filter as getZMKs, so the count matches the number of rows a search without a
     * limit would return.
     */
    @Override
    public int count(Long id, Long hostId, Long fiidId, String kcv, ZMKStatus status) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            return adapter.count("zmks", generateGetCountCondition(id, hostId, fiidId, kcv, status)
            );
        }
    }

    /**
     * Combines every supplied filter with AND. A null argument adds no restriction for its column.
     */
    private Condition generateGetCountCondition(Long id, Long hostId, Long fiidId, String kcv, ZMKStatus status) {
        List<Condition> conditions = new ArrayList<>();
        if (id != null) {
            conditions.add(Restriction.equal(new ColumnRef("zmks", "__id__"), id));
        }
        if (hostId != null) {
            conditions.add(Restriction.equal(new ColumnRef("zmks", "host_id"), hostId));
        }
        if (fiidId != null) {
            conditions.add(Restriction.equal(new ColumnRef("zmks", "fiid_id"), fiidId));
        }
        if (kcv != null) {
            // The KCV is matched as a prefix. For example, "AB" matches "AB12CD". The match uses
            // the caller's letter case as given.
            conditions.add(Restriction.like(new ColumnRef("zmks", "kcv"), kcv + "%"));
        }
        if (status != null) {
            conditions.add(Restriction.equal(new ColumnRef("zmks", "status"), status.getCode()));
        }
        // When key blocks are not supported, ZMKs stored in key-block form are hidden even if no
        // other filter is given.
        if (!appFeatureService.isKeyBlockSupported()) {
            conditions.add(Restriction.isNull(new ColumnRef("zmks", "cryptogramm_keyblock")));
        }
        // Returns null rather than an empty AND when nothing restricts the query.
        if (conditions.isEmpty()) {
            return null;
        }
        return Condition.and(conditions.toArray(new Condition[conditions.size()]));
    }

    /**
     * The new ZMK status is mapped to a TMK status before anything is written, so a LOADED status
     * or an unknown status is rejected with no change made.
     */
    @Override
    public void updateZMKStatus(long id, ZMKStatus status, User user) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            TMKStatus tmkStatus;
            switch (status) {
                case LOADED:
                    throw new IllegalArgumentException("Can't change zmk status to 'LOADED'.");
                case CANCELLED:
                    tmkStatus = TMKStatus.CANCELLED;
                    break;
                case COMPROMISED:
                    tmkStatus = TMKStatus.COMPROMISED;
                    break;
                case EXPIRED:
                    tmkStatus = TMKStatus.EXPIRED;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown zmk status " + status.name());
            }
            // The ZMK update, each TMK update and the commit all use one adapter. The changes are
            // committed once at the end, so an exception before the commit stops it from being
            // reached.
            keyDao.updateZMKStatus(adapter, id, status, user);
            //Update TMKs items
            List<ColumnValues> cvList = adapter.search("tmks",
                    Restriction.equal("zmk_id", id), null, null,
                    Arrays.asList(new ColumnRef("__id__"), new ColumnRef("status")));
            // Every TMK whose zmk_id equals this ZMK gets the same mapped status, whatever status
            // it had before.
            for (ColumnValues cv : cvList) {
                keyDao.updateTMKStatus(adapter, cv.getId(), tmkStatus, user);
            }
            adapter.commit();
        }
    }

    /**
     * Both cryptogram fields are replaced, so a null in zmkCryptogramms clears that column. Throws
     * IllegalArgumentException if no ZMK has this id.
     */
    public void updateZmkCryptograms(long id, ZmkCryptogramms zmkCryptogramms) {

        Preconditions.checkNotNull(zmkCryptogramms);
        final com.alterel.tm.kdh.core.entity.zmk.ZMK zmk = loadZmkById(id);
        zmk.setCryptorgramm(zmkCryptogramms.getVariantCryptogramm());
        zmk.setCryptogrammKeyblock(zmkCryptogramms.getKeyBlockCryptogramm());
        zmkRepository.save(zmk);
    }

    @Override
    public void updateZmk(com.alterel.tm.kdh.core.entity.zmk.ZMK zmk) {
        zmkRepository.save(zmk);
    }

    /**
     * Never returns null. A missing row raises IllegalArgumentException with the id in the
     * message.
     */
    @Override
    @NonNull
    public com.alterel.tm.kdh.core.entity.zmk.ZMK loadZmkById(@NonNull final Long zmkID) {
        Preconditions.checkNotNull(zmkID);
        return zmkRepository
                .findById(zmkID)
                .orElseThrow(() -> new IllegalArgumentException(String.format("No such ZMK with id %s", zmkID)));
    }

    /**
     * Checks happen in order (format, HSM check value, KCV match, uniqueness) and nothing is saved
     * until all of them pass. HSM and parse failures are wrapped in KeyException.
     */
    @Override
    public long addZMK(long id, String cryptogramm, String kcv, Long hostId, Long fiidId, java.util.Date generationTime, java.util.Date expirationTime, LMKKeyFormat keyFormat) throws SQLException, KeyException {

        LMKKeyFormat lmkKeyFormat;
        try {
            // The format is taken from the cryptogram itself, and the keyFormat argument must
            // agree with it.
            lmkKeyFormat = HsmUtils.parseLmkKeyFormat(cryptogramm, KeyUsage.ZMK);
        } catch (RaptorImportException e) {
            throw new KeyException(e);
        }

        if (keyFormat != lmkKeyFormat) {
            throw new KeyException(String.format("Parsed LMK type from ZMK cryptogram [%s] != [%s] selected LMK Key Type ZMK", lmkKeyFormat, keyFormat));
        }

        Calendar expireDate;
        // With no explicit expiry, the key expires a configured number of days after generation,
        // at the same time of day. For example, zmkExpireDays = 30 gives an expiry 30 calendar
        // days after generationTime.
        if (expirationTime == null) {
            expireDate = new GregorianCalendar();
            expireDate.setTime(generationTime);
            final KeyExpireExecutor.KeyExpireConfig currentConfig = (KeyExpireExecutor.KeyExpireConfig) keyExpireExecutor.getConfigSettings();
            expireDate.add(Calendar.DATE, currentConfig.getZmkExpireDays());
        } else {
            expireDate = new GregorianCalendar();
            expireDate.setTime(expirationTime);
        }

        long refHostId;
        // The reference host is the FIID's host when fiidId is given. Otherwise it is hostId, so
        // hostId must be non-null in that case, or unboxing throws NullPointerException.
        if (fiidId != null) {
            FIID fiid = fiidService.loadFiidById(fiidId);
            refHostId = fiid.getHostId();
        } else {
            refHostId = hostId;
        }

        // These hex-decoded bytes are what the variant path sends and stores. The key-block path
        // uses the cryptogram's text bytes instead.
        byte[] keyBytes = HexUtils.fromHex(cryptogramm);

        int lmk;
        KeyCheckValueResponse kcvResponse;
        try {
            // Key-block and variant cryptograms use different LMK ids and different HSM commands,
            // and the chosen lmk is the one stored on the record.
            if (LMKKeyFormat.KEYBLOCK == lmkKeyFormat) {
                lmk = securityService.getKeyBlockLmkId();
                kcvResponse = (KeyCheckValueResponse) hsmService.sendMessage(new CalculateZmkKcvKeyBlockCommand(cryptogramm.getBytes(), lmk));
            } else {
                lmk = securityService.getLmkId();
                kcvResponse = (KeyCheckValueResponse) hsmService.sendMessage(new CalculateZmkKcvCommand(keyBytes, lmk));
            }

            // An HSM reply that is not OK is reported with its response code.
            if (!kcvResponse.isResponseOk()) {
                throw new KeyException("Invalid ZMK. HSM check error: " + kcvResponse.getResponseCode());
            }
        }
        catch (HsmException e) {
            throw new KeyException(String.format("Error calculating KCV on HSM. Error: %s", e.getMessage()), e);
        }

        String kcvFromHSM;
        // In key-block form only the first three bytes of the HSM check value are used, giving six
        // hex digits. In variant form the whole returned value is used.
        if (LMKKeyFormat.KEYBLOCK == lmkKeyFormat) {
            kcvFromHSM = HexUtils.toHex(Arrays.copyOfRange(kcvResponse.getKcv(), 0, 3), null);
        } else {
            kcvFromHSM = HexUtils.toHex(kcvResponse.getKcv(), null);
        }

        // The comparison ignores case. A null kcv never matches, so it fails here as "KCV is
        // incorrect".
        if (!kcvFromHSM.equalsIgnoreCase(kcv)) {
            throw new KeyException("KCV is incorrect");
        }

        // Uniqueness is checked on the upper-cased KCV, the same form it is stored in below, so
        // "ab12cd" and "AB12CD" count as duplicates.
        if (zmkRepository.existsZMKSByKcv(kcv.toUpperCase())) {
            throw new KeyException(String.format("ZMK with specified KCV %s already exists", kcv));
        }

        com.alterel.tm.kdh.core.entity.zmk.ZMK zmk = new com.alterel.tm.kdh.core.entity.zmk.ZMK();
        zmk.setId(id);
        // Only one cryptogram column is filled, depending on the parsed format; the other is left
        // null.
        zmk.setCryptorgramm(LMKKeyFormat.KEYBLOCK == lmkKeyFormat ? null : keyBytes);
        zmk.setCryptogrammKeyblock(LMKKeyFormat.KEYBLOCK == lmkKeyFormat ? cryptogramm.getBytes() : null);
        zmk.setKcv(kcv.toUpperCase());
        zmk.setLmkId(lmk);
        zmk.setHostId(hostId);
        zmk.setFiidId(fiidId);
        zmk.setRefHostId(refHostId);
        zmk.setCreateTime(generationTime);
        zmk.setExpireTime(expireDate.getTime());
        // Marks whether the expiry came from the caller (true) or was computed from configuration
        // (false).
        zmk.setExpManual(expirationTime != null);
        zmk.setStatus(ZMKStatus.LOADED);
        zmk.setLmkFormat(keyFormat);

        com.alterel.tm.kdh.core.entity.zmk.ZMK saved = zmkRepository.save(zmk);

        // The id returned is the one on the saved entity.
        return saved.getId();
    }

    @Override
    public List<ZMKStatusLogEntry> getZMKHistory(long id) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // Returns the whole status history, newest first because it is ordered by descending
            // row id, with no limit.
            List<ColumnValues> cvList = adapter.search("status_log_zmks", Restriction.equal("zmk_id", id),
                    Order.asList(new Order("__id__", Order.Type.desc)), null);
            List<ZMKStatusLogEntry> entries = new ArrayList<>();
            for (ColumnValues cv : cvList) {
                entries.add(new ZMKStatusLogEntry(
                        cv.getId(),
                        ((Number) cv.getColumnValue("zmk_id")).longValue(),
                        ZMKStatus.fromCode(((Number) cv.getColumnValue("old_status")).intValue()),
                        ZMKStatus.fromCode(((Number) cv.getColumnValue("new_status")).intValue()),
                        (java.util.Date) cv.getColumnValue("change_time"),
                        (String) cv.getColumnValue("changed_by")
                ));
            }
            return entries;
        }
    }

    /**
     * Returns both cryptogram forms as stored, either of which may be null. Throws
     * IllegalArgumentException if the ZMK does not exist.
     */
    @Override
    public ZmkCryptogramms getZMKCryptogramm(long zmkId) {
        final com.alterel.tm.kdh.core.entity.zmk.ZMK zmk = loadZmkById(zmkId);
        return new ZmkCryptogramms(zmk.getCryptorgramm(), zmk.getCryptogrammKeyblock(), zmkId);
    }
}
