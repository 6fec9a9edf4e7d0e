/*
 * Reads and updates TMK rows and their device links through the generic DatabaseAdapter, building
 * conditions from column references rather than SQL text. getTMKForHostProcessing selects TMKs
 * eligible for host processing and turns each row into a TMKKey. updateTWOStatus records the
 * outcome of an attempt: the TWO status, error type and next-attempt time. The selection query
 * reads these same columns back to decide when a failed key is picked up again.
 * getTerminalIdsAndSNByTmkId lists the terminals linked to a given TMK, and getTMKsByStatuses
 * throws on every call in this class.
 */
package com.alterel.tm.kdh.impl.dao.psp;

import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.ManyToOneCondition;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl;
import com.alterel.tm.kdh.impl.dao.TMKKey;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class KeyDAOImpl extends BaseKeyDAOImpl {

    @Override
    public List<TMKKey> getTMKForHostProcessing(
            DatabaseAdapter adapter,
            Collection<TMKStatus> tmkStatuses,
            Boolean isRetryEnabled,
            Limit limit) throws SQLException {
        List<TMKKey> result = new ArrayList<>();
        // Enum values are mapped to their numeric codes because the status column is compared
        // against codes.
        List<Integer> statuses = new ArrayList<>();
        for(TMKStatus s : tmkStatuses) {
            statuses.add(s.getCode());
        }
        Condition loadErrorCondition = null;
        // Unboxing the Boolean means a null isRetryEnabled throws NullPointerException here.
        if(isRetryEnabled) {
            // With retries, a LOAD_ERROR key of any error type becomes eligible once its
            // next-attempt time is at or before the current JVM time.
            loadErrorCondition = Condition.and(
                    Restriction.equal(new ColumnRef(TABLE_TMKS, COL_TWO_STATUS), TWOKeyStatus.LOAD_ERROR.getCode()),
                    Restriction.lessOrEqual(new ColumnRef(TABLE_TMKS, COL_TWO_NEXT_ATTEMPT), new Timestamp(new Date().getTime()))
            );
        } else {
            // without retries only errors of type 1 are picked up again
            loadErrorCondition = Condition.and(
                    Restriction.equal(new ColumnRef(TABLE_TMKS, COL_TWO_STATUS), TWOKeyStatus.LOAD_ERROR.getCode()),
                    Restriction.equal(new ColumnRef(TABLE_TMKS, COL_TWO_ERROR_TYPE), 1),
                    Restriction.lessOrEqual(new ColumnRef(TABLE_TMKS, COL_TWO_NEXT_ATTEMPT), new Timestamp(new Date().getTime()))
            );
        }
        // The final filter is status IN codes AND (TWO status READY OR the load-error branch). For
        // example, with retries off, a LOAD_ERROR key of error type 2 is skipped even when its
        // next attempt is past, while a READY key is taken regardless of its next-attempt time.
        List<MultiTablesColumnValues> list = adapter.searchWithOneToManyJoins(
                TABLE_TMKS,
                new ArrayList<JoinCondition>(),
                ColumnRef.allColumns(TABLE_TMKS),
                Condition.and(
                        Restriction.in(new ColumnRef(TABLE_TMKS, COL_STATUS), statuses),
                        Condition.or(
                                Restriction.equal(new ColumnRef(TABLE_TMKS, COL_TWO_STATUS), TWOKeyStatus.READY.getCode()),
                                loadErrorCondition
                        )
                ),
                null,
                limit);
        // Each row is converted by the inherited fetchTMK, keeping the order in which the adapter
        // returned the rows.
        for(MultiTablesColumnValues cv : list) {
            result.add(fetchTMK(cv));
        }
        return result;
    }

    @Override
    public void updateTWOStatus(DatabaseAdapter adapter, long id, TWOKeyStatus newStatus,
                                int errorType,
                                String errorMessage,
                                Date nextAttempt, Boolean emailNotify) throws SQLException {
        // Status, error type, message and next-attempt columns are always written together. A null
        // nextAttempt is passed as null; otherwise the Date becomes a Timestamp with the same
        // milliseconds.
        ColumnValues cv = new ColumnValues(
                COL_TWO_STATUS, newStatus.getCode(),
                COL_TWO_ERROR_TYPE, errorType,
                COL_TWO_ERROR_DESC, errorMessage,
                COL_TWO_NEXT_ATTEMPT, nextAttempt == null ? null : new Timestamp(nextAttempt.getTime()));
        if(emailNotify != null) {
            cv.addColumnValue(COL_TWO_EMAIL_NOTIFY, true);
        }
        adapter.update(TABLE_TMKS, id, cv);
    }

    @Override
    public List<TMKKey> getTMKsByStatuses(DatabaseAdapter adapter, Collection<TMKStatus> tmkStatuses,
                                          TWOKeyStatus twoStatus, Limit limit) throws SQLException {
        // Callers holding this implementation must not use this method.
        throw new UnsupportedOperationException("Method doesn't support in psp impl.");
    }

    @Override
    public List<TidSnPair> getTerminalIdsAndSNByTmkId(DatabaseAdapter adapter, long id) throws SQLException {
        List<TidSnPair> result = new ArrayList<>();
        // The filter applies to the device-key rows' TMK id.
        Condition condition = Restriction.equal(new ColumnRef(TABLE_DEVICE_KEYS, COL_TMK_ID), id);
        // The inner join keeps only device-key rows whose device id matches an existing device, so
        // a link without a device yields no pair.
        List<JoinCondition> joins = Arrays.asList(new JoinCondition(JoinCondition.Type.inner, TABLE_DEVICES,
                Restriction.equal(new ColumnRef(TABLE_DEVICE_KEYS, COL_DEVICE_ID),
                        new ColumnRef(TABLE_DEVICES, COL___ID__))));
        Collection<ColumnRef> columns = Arrays.asList(
                new ColumnRef(TABLE_DEVICE_KEYS, COL___ID__),
                new ColumnRef(TABLE_DEVICE_KEYS, COL_TID),
                new ColumnRef(TABLE_DEVICES, COL_SERIAL_NUMBER));
        List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins(new ManyToOneCondition(
                        TABLE_DEVICE_KEYS, condition, joins, columns),
                null, null);
        // One pair is produced per matching device-key row, so a device linked to the TMK under
        // several TIDs appears several times.
        for(MultiTablesColumnValues cv : cvList) {
            // Both values are cast to String, so these columns must hold strings or null.
            result.add(new TidSnPair((String) cv.getColumnValue(TABLE_DEVICE_KEYS, COL_TID),
                    (String) cv.getColumnValue(TABLE_DEVICES, COL_SERIAL_NUMBER)));
        }
        return result;
    }
}
