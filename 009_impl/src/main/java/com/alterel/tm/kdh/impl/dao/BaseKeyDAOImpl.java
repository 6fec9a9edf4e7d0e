/*
 * Reads and writes terminal master keys (tmks rows) and zone master keys (zmks rows), and binds
 * TMKs to device key cells, through a DatabaseAdapter that the caller supplies. Rows of
 * device_keys tie a device, terminal id and cell index to a tmk_id. Lookups join that table to
 * tmks and key_types, and fetchTMK turns a joined row into a TMKKey. Status changes to a TMK or
 * ZMK first insert an audit row into its status log table and then update the key row. Only
 * acquireAndBindFreeTMK opens its own connection and commits; subclasses supply the queries
 * declared abstract at the end.
 */
package com.alterel.tm.kdh.impl.dao;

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
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.DeviceKey;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.user.User;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.evdebex.jump.buffer.HexUtils;

/**
 * Implementing DbConstants lets the methods use the table and column names unqualified.
 */
public abstract class BaseKeyDAOImpl implements KeyDAO, DbConstants {

    /**
     * Makes search and bind in acquireAndBindFreeTMK a single step for threads sharing this DAO
     * instance, so two callers cannot pick the same free TMK. The lock belongs to the instance, so
     * separate instances do not exclude each other.
     */
    private Object keyBinderLock = new Object();

    /**
     * Expects a row whose tmks columns were selected, as with ColumnRef.allColumns("tmks"). status
     * and two_status are mapped through their fromCode lookups, while lmk_format and algorithm go
     * through Enum.valueOf on the stored name.
     */
    protected TMKKey fetchTMK(MultiTablesColumnValues cv) {
        return new TMKKey(cv.getId("tmks"), (Long)cv.getColumnValue("tmks", "host_id"),
                (String)cv.getColumnValue("tmks", "key_id"),
                (byte[])cv.getColumnValue("tmks", "cryptogramm"),
                (String)cv.getColumnValue("tmks", "kcv"),
                (String)cv.getColumnValue("tmks", "key_type"),
                (Long)cv.getColumnValue("tmks", "zmk_id"),
                (String)cv.getColumnValue("tmks", "key_type"),
                TMKStatus.fromCode((Integer)cv.getColumnValue("tmks", "status")),
                TWOKeyStatus.fromCode((Integer)cv.getColumnValue("tmks", "two_status")),
                LMKKeyFormat.valueOf((String)cv.getColumnValue("tmks", "lmk_format")),
                Algorithm.valueOf((String)cv.getColumnValue("tmks", "algorithm")));
    }

    /**
     * Lists the key cells of one device. key_types is inner-joined, so a cell must have a known
     * key type to appear. tmks is left-outer-joined, so a cell with no bound TMK still appears,
     * with null tmks columns.
     */
    @Override
    public List<DeviceKey> getDeviceKeys(final DatabaseAdapter adapter, final long deviceId) throws SQLException {
        List<DeviceKey> result = new ArrayList<DeviceKey>();

        List<JoinCondition> joins = Arrays.asList(
                new JoinCondition(JoinCondition.Type.inner, TABLE_KEY_TYPES, Restriction.equal(
                        new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_KEY_TYPE_ID),
                                new ColumnRef(TABLE_KEY_TYPES, "__id__"))),
                new JoinCondition(JoinCondition.Type.left_outer, "tmks", Restriction.equal(
                        new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_TMK_ID),
                                new ColumnRef("tmks", "__id__"))));

        List<AggregateColumn> columns = Arrays.asList(
                new AggregateColumn(new ColumnRef("tmks", "__id__")),
                new AggregateColumn(new ColumnRef(TABLE_KEY_TYPES, COLUMN_KEY_TYPES_DLA)),
                new AggregateColumn(new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_TID)),
                new AggregateColumn(new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_CELL_INDEX)),
                new AggregateColumn(new ColumnRef("tmks", "status")),
                new AggregateColumn(new ColumnRef("tmks", "kcv")),
                new AggregateColumn(new ColumnRef("tmks", "key_id")));
        // Rows are grouped by TMK id and key type id, so cells sharing both collapse into one
        // result entry.
        List<ColumnRef> groupBy = Arrays.asList(new ColumnRef("tmks", "__id__"),
                new ColumnRef(TABLE_KEY_TYPES, "__id__"));

        List<MultiTablesColumnValues> cvList = adapter.aggregate(TABLE_DEVICE_KEYS, joins,
                Restriction.equal(new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_DEVICE_ID), deviceId), null,
                columns, groupBy);

        for (MultiTablesColumnValues cv : cvList) {
            // For an unbound cell the tmks status is null, so the key status becomes 0. The cell
            // index is narrowed from Integer to short.
            DeviceKey.Builder builder = new DeviceKey.Builder().
                    setId(cv.getId("tmks")).
                    setKeyType((String)cv.getColumnValue(TABLE_KEY_TYPES, COLUMN_KEY_TYPES_DLA)).
                    setTid((String) cv.getColumnValue(TABLE_DEVICE_KEYS, COLUMN_DKEYS_TID)).
                    setKeyIndex((short) ((Integer)cv.getColumnValue(TABLE_DEVICE_KEYS, COLUMN_DKEYS_CELL_INDEX)).intValue()).
                    setKeyStatus(cv.getColumnValue("tmks", "status") == null ? 0 :
                            ((Integer)cv.getColumnValue("tmks", "status")).intValue()).
                    setExternalId((String)cv.getColumnValue("tmks", "key_id"));

            // The KCV is stored as a hex string and converted to bytes; a null KCV leaves it unset
            // in the builder.
            String kcv = (String) cv.getColumnValue("tmks", "kcv");
            if (kcv != null) {
                builder.setKCV(HexUtils.fromHex(kcv));
            }
            result.add(builder.build());
        }

        return result;
    }

    /**
     * Does nothing when no TMK has this id or the status would not change, so sending the same
     * status twice writes no second log row. Otherwise it inserts the log row (old and new code,
     * current JVM time, user login or null) before updating the status. No commit is issued here.
     */
    @Override
    public void updateTMKStatus(DatabaseAdapter adapter, long id, TMKStatus newStatus, User user) throws SQLException {
        ColumnValues cv = adapter.getById("tmks", id, ColumnRef.asList("status"));
        if (cv == null) {
            return;
        }
        TMKStatus oldStatus = TMKStatus.fromCode((Integer)cv.getColumnValue("status"));
        if (oldStatus == newStatus) {
            return;
        }
        adapter.insert(TABLE_STATUS_LOG,
                new ColumnValues(
                        COLUMN_STLOG_KEY_ID, Long.valueOf(id),
                        COLUMN_STLOG_OLD_STATUS, oldStatus.getCode(),
                        COLUMN_STLOG_NEW_STATUS, newStatus.getCode(),
                        COLUMN_STLOG_CHANGE_TIME, new Timestamp((new Date()).getTime()),
                        COLUMN_STLOG_CHANGED_BY, user == null ? null : user.getLogin()));
        adapter.update("tmks", id, new ColumnValues("status", newStatus.getCode()));
    }

    /**
     * Nulls only the cryptogram column; status and bindings stay as they are.
     */
    @Override
    public void eraseTMKCryptogramm(DatabaseAdapter adapter, long id) throws SQLException {
        adapter.update("tmks", id,
                new ColumnValues("cryptogramm", null));
    }

    /**
     * Because tmks is inner-joined, a cell with no bound TMK returns null, the same as a cell that
     * does not exist. If several rows match, only the first is used.
     */
    public TMKKey getDeviceKeyByCell(final DatabaseAdapter adapter, long deviceId, String terminalId, int cellIndex)
            throws SQLException {
        List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins(TABLE_DEVICE_KEYS,
                Arrays.asList(
                        new JoinCondition(JoinCondition.Type.inner, "tmks",
                                Restriction.equal(
                                        new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_TMK_ID),
                                        new ColumnRef("tmks", "__id__")))
                ),
                ColumnRef.allColumns("tmks"),
                Condition.and(Restriction.equal(new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_DEVICE_ID), deviceId),
                        Restriction.equal(new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_TID), terminalId),
                        Restriction.equal(new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_CELL_INDEX), cellIndex)),
                null, null);
        if (cvList.isEmpty()) {
            return null;
        }
        return fetchTMK(cvList.get(0));
    }

    /**
     * Reads only the cell's tmk_id, without touching tmks, and returns null when no cell matches
     * device, terminal id and cell index.
     */
    @Override
    public Long getDeviceKeyIdByCell(DatabaseAdapter adapter, long deviceId, String terminalId, int cellIndex)
            throws SQLException {
        List<ColumnValues> cvList = adapter.search(TABLE_DEVICE_KEYS,
                Condition.and(Restriction.equal(COLUMN_DKEYS_DEVICE_ID, deviceId),
                        Restriction.equal(COLUMN_DKEYS_TID, terminalId),
                        Restriction.equal(COLUMN_DKEYS_CELL_INDEX, cellIndex)), null, null, ColumnRef.asList(COLUMN_DKEYS_TMK_ID));
        if (cvList.isEmpty()) {
            return null;
        }
        return (Long)cvList.get(0).getColumnValue(COLUMN_DKEYS_TMK_ID);
    }

    /**
     * Reads just the status column and maps its code through TMKStatus.fromCode.
     */
    @Override
    public TMKStatus getTMKStatus(DatabaseAdapter adapter, long id) throws SQLException {
        ColumnValues cv = adapter.getById("tmks", id, ColumnRef.asList("status"));
        return TMKStatus.fromCode((Integer)cv.getColumnValue("status"));
    }

    public abstract List<TMKKey> getTMKsByStatuses(DatabaseAdapter adapter, Collection<TMKStatus> statuses,
            TWOKeyStatus twoStatus, Limit limit) throws SQLException;

    /**
     * Uses its own connection, closed by try-with-resources. Under keyBinderLock it looks for a
     * TMK that matches all of these: it comes from one of the given ZMKs, is in no cell, has the
     * requested key type, is not locked and is READY. It must also have the same LMK format as a
     * cryptogram its ZMK holds. It takes the one that expires first, binds it to the device cell
     * and commits. If none qualifies it returns null and writes nothing.
     */
    public TMKKey acquireAndBindFreeTMK(AppDatabaseManager dbManager, long deviceId, int cellIndex, String twoKeyType,
            Collection<Long> zmkIds) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            synchronized (keyBinderLock) {
                TMKKey result = null;

                // find ready tmk for 2key-type
                Condition condition = Condition.and(
                        Restriction.in(new ColumnRef("tmks", "zmk_id"), zmkIds),                                   // from user zmks
                        Restriction.isNull(new ColumnRef(TABLE_DEVICE_KEYS, "__id__")),                                  // free keys
                        Restriction.equal(new ColumnRef("tmks", "key_type"), twoKeyType),                           // and key type suits
                        Restriction.equal(new ColumnRef("tmks", "tmk_locked"), Boolean.valueOf(false)),                  // and not locked
                        Restriction.equal(new ColumnRef("tmks", "status"), TMKStatus.READY.getCode()),             // and READY status
                        Condition.or(
                        		// and TMK encrypted by same LMK Key Format as its ZMK is
                        		// so check X9.17 case
                        		Condition.and(
	                        			// if TMK is X9.17 and its ZMK have X9.17 cryptogram
	                        			Restriction.isNotNull(new ColumnRef("zmks", "cryptogramm")),
	                        			Restriction.equal(new ColumnRef("tmks", "lmk_format"), LMKKeyFormat.X9_17.name())
	                        		),
	                        		// or check key block case
	                        		Condition.and(
                        					// if TMK is key block and its ZMK have key block cryptogram
	                        				Restriction.isNotNull(new ColumnRef("zmks", "cryptogramm_keyblock")),
	                        				Restriction.equal(new ColumnRef("tmks", "lmk_format"), LMKKeyFormat.KEYBLOCK.name())
	                        		)
                        		)
                );
                // device_keys is right-outer-joined to tmks, so every TMK appears, with a null
                // device_keys __id__ when no cell holds it; that null is the free-key test. The
                // inner join to zmks supplies the cryptogram columns for the format check.
                // Ordering by expire_time ascending with a limit of 1 picks the soonest-expiring
                // key.
                List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins(TABLE_DEVICE_KEYS,
                        Arrays.asList(
                                new JoinCondition(JoinCondition.Type.right_outer, "tmks",
                                        Restriction.equal(
                                                new ColumnRef(TABLE_DEVICE_KEYS, COLUMN_DKEYS_TMK_ID),
                                                new ColumnRef("tmks", "__id__"))),
                                new JoinCondition(JoinCondition.Type.inner, "zmks",
                                        Restriction.equal(
                                                new ColumnRef("zmks", "__id__"),
                                                new ColumnRef("tmks", "zmk_id")))
                        ),
                        ColumnRef.allColumns("tmks"),
                        Condition.and(condition),
                        Order.asList(new Order(new ColumnRef("tmks", "expire_time"), Order.Type.asc)),
                        new Limit(1));
                // Returning here closes the connection with no update made.
                if (cvList.isEmpty()) {
                    return null;
                }
                result = fetchTMK(cvList.get(0));

                // The match is on device and cell index only, not terminal id, so every
                // device_keys row of that device and cell receives the TMK id.
                adapter.update(TABLE_DEVICE_KEYS,
                        Condition.and(
                                Restriction.equal(COLUMN_DKEYS_DEVICE_ID, deviceId),
                                Restriction.equal(COLUMN_DKEYS_CELL_INDEX, cellIndex)),
                        new ColumnValues(
                		        COLUMN_DKEYS_TMK_ID, result.getId()));

                // The commit happens while the lock is still held, so the binding is stored before
                // another thread can search for a free key.
                adapter.commit();
                return result;
            }
        }
    }

    /**
     * Clears the error description for every status except LOAD_ERROR, so moving to any other
     * status drops the earlier message. This makes two separate updates.
     */
    @Override
    public void updateTWOStatus(DatabaseAdapter adapter, long id, TWOKeyStatus newStatus) throws SQLException {
        adapter.update("tmks", id,
                new ColumnValues(
                        "two_status", newStatus.getCode()));

        if (TWOKeyStatus.LOAD_ERROR != newStatus) {
            updateTWOErrorMessage(adapter, id, null);
        }
    }

    /**
     * Writes two_error_desc exactly as given; null clears it.
     */
    public void updateTWOErrorMessage(DatabaseAdapter adapter, long id, String errorDescription) throws SQLException {
        adapter.update("tmks", id,
                new ColumnValues(
                        "two_error_desc", errorDescription));
    }

    /**
     * Returns the ZMK's lmk_id, or 0 when no ZMK has that id.
     */
    @Override
    public int getZmkLmk(DatabaseAdapter adapter, Long zmkId) throws SQLException {
        ColumnValues cv = adapter.getById("zmks", zmkId, ColumnRef.asList("lmk_id"));
        if (cv == null) {
            return 0;
        }
        return (int)cv.getColumnValue("lmk_id");
    }

    /**
     * Same pattern as updateTMKStatus, with the same early returns and no commit. The log row goes
     * to status_log_zmks, keyed by zmk_id, and reuses the TMK log's column names for old and new
     * status, time and user.
     */
    @Override
    public void updateZMKStatus(DatabaseAdapter adapter, long id, ZMKStatus newStatus, User user) throws SQLException {
        ColumnValues cv = adapter.getById("zmks", id, ColumnRef.asList("status"));
        if (cv == null) {
            return;
        }
        ZMKStatus oldStatus = ZMKStatus.fromCode((Integer)cv.getColumnValue("status"));
        if (oldStatus == newStatus) {
            return;
        }
        adapter.insert(TABLE_ZMK_STATUS_LOG,
                new ColumnValues(
                        COLUMN_ZMK_STLOG_ZMK_ID, Long.valueOf(id),
                        COLUMN_STLOG_OLD_STATUS, oldStatus.getCode(),
                        COLUMN_STLOG_NEW_STATUS, newStatus.getCode(),
                        COLUMN_STLOG_CHANGE_TIME, new Timestamp((new Date()).getTime()),
                        COLUMN_STLOG_CHANGED_BY, user == null ? null : user.getLogin()));
        adapter.update("zmks", id, new ColumnValues("status", newStatus.getCode()));
    }

    /**
     * Clears both the X9.17 and the key-block cryptogram. Its TMKs then fail both format branches
     * in acquireAndBindFreeTMK and are no longer handed out.
     */
    @Override
    public void eraseZMKCryptogramm(DatabaseAdapter adapter, long id) throws SQLException {
        adapter.update("zmks", id,
                new ColumnValues(
                		"cryptogramm", null,
                		"cryptogramm_keyblock", null));
    }

    /**
     * Unlike the binding in acquireAndBindFreeTMK, this also matches the terminal id. It does not
     * check whether the TMK is already bound, and it does not commit.
     */
    @Override
    public void bindTMK(DatabaseAdapter adapter, Long deviceId, String terminalId, int cellId, long tmkId)
        throws SQLException {
        adapter.update(TABLE_DEVICE_KEYS,
                Condition.and(
                        Restriction.equal(COLUMN_DKEYS_DEVICE_ID, deviceId),
                        Restriction.equal(COLUMN_DKEYS_TID, terminalId),
                        Restriction.equal(COLUMN_DKEYS_CELL_INDEX, cellId)),
                new ColumnValues(COLUMN_DKEYS_TMK_ID, tmkId));
    }

    /**
     * Reads every key_types row (no condition, order or limit) and maps its numeric ucms code to
     * its TWO name. A repeated ucms code keeps whichever row is read last. Going through Number
     * accepts any numeric type the driver returns.
     */
    @Override
    public Map<Integer, String> getTWOKeyTypes(DatabaseAdapter adapter) throws SQLException {
        List<ColumnValues> cvList = adapter.search(TABLE_KEY_TYPES, null, null, (Limit)null);
        Map<Integer, String> keyTypes = new HashMap<>();
        for (ColumnValues cv : cvList) {
            keyTypes.put(((Number)cv.getColumnValue(COLUMN_KEY_TYPES_UCMS)).intValue(),
                    (String)cv.getColumnValue(COLUMN_KEY_TYPES_TWO));
        }
        return keyTypes;
    }

    /**
     * Collects the terminal ids of all cells bound to the TMK. The HashSet removes duplicates, so
     * a terminal with two cells holding the key appears once, and the list order is not defined.
     */
    public List<String> getTerminalIdsByTmkId(DatabaseAdapter adapter, long id) throws SQLException {
        Set<String> result = new HashSet<String>();
        List<ColumnValues> list = adapter.search(TABLE_DEVICE_KEYS,
                Restriction.equal(COLUMN_DKEYS_TMK_ID, id),
                null,
                null,
                ColumnRef.asList("__id__", COLUMN_DKEYS_TID));

        for (ColumnValues cv : list) {
            result.add((String)cv.getColumnValue(COLUMN_DKEYS_TID));
        }

        return new ArrayList<String>(result);
    }

    /**
     * Immutable pair of a terminal id and a serial number, the element type of
     * getTerminalIdsAndSNByTmkId.
     */
    public static class TidSnPair  {
        private String tid;
        private String serialNumber;

        public TidSnPair(String tid, String serialNumber) {
            this.tid = tid;
            this.serialNumber = serialNumber;
        }

        public String getTid() {
            return tid;
        }

        public String getSerialNumber() {
            return serialNumber;
        }
    }

    public abstract List<TidSnPair> getTerminalIdsAndSNByTmkId(DatabaseAdapter adapter, long id) throws SQLException;

    public abstract List<TMKKey> getTMKForHostProcessing(DatabaseAdapter adapter, Collection<TMKStatus> statuses,
                                                         Boolean expired, Limit limit) throws SQLException;

    /**
     * Overload of updateTWOStatus that also takes an error type, message, time and a flag;
     * subclasses decide what it stores.
     */
    public abstract void updateTWOStatus(DatabaseAdapter adapter, long id, TWOKeyStatus twoStatus,
                                         int errorType, String errorMessage,
                                         Date errorTime, Boolean currentStatusInTwo) throws SQLException;
}
