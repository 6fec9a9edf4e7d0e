/*
 * Supplies the mc TMK operations: picking TMKs that are due for TWO host processing, and recording
 * the outcome of a TWO attempt on a tmks row. A TMK is due when its status is in the given set and
 * its TWO status is READY, or LOAD_ERROR with a next-attempt time already reached; updateTWOStatus
 * writes that time. Selection with one fixed TWO status and the tid/serial-number listing throw
 * UnsupportedOperationException here.
 */
package com.alterel.tm.kdh.impl.dao.mc;

import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl;
import com.alterel.tm.kdh.impl.dao.TMKKey;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class KeyDAOImpl extends BaseKeyDAOImpl {

    @Override
    public List<TMKKey> getTMKForHostProcessing(DatabaseAdapter adapter, Collection<TMKStatus> tmkStatuses, Boolean isRetryEnabled, Limit limit) throws SQLException {
        List<TMKKey> result = new ArrayList<>();
        // Enum statuses become integer codes for the IN restriction on the status column.
        List<Integer> statuses = new ArrayList<>();
        for (TMKStatus s : tmkStatuses) {
            statuses.add(s.getCode());
        }
        // failed loads are picked up again once their next attempt time has come
        Condition loadErrorCondition = Condition.and(Restriction.equal(new ColumnRef("tmks", "two_status"), TWOKeyStatus.LOAD_ERROR.getCode()), Restriction.lessOrEqual(new ColumnRef("tmks", "two_next_attempt"), new Timestamp((new Date()).getTime())));
        // Selects rows whose status is in the set and whose TWO status is READY or matches the
        // retry condition. Example: at 10:00, a LOAD_ERROR row with next attempt 09:59 is picked,
        // while one with 10:01 waits. The limit caps the count.
        List<MultiTablesColumnValues> list = adapter.searchWithOneToManyJoins("tmks", new ArrayList<>(), ColumnRef.allColumns("tmks"),
                Condition.and(Restriction.in(new ColumnRef("tmks", "status"), statuses), Condition.or(Restriction.equal(new ColumnRef("tmks", "two_status"), TWOKeyStatus.READY.getCode()), loadErrorCondition)), null, limit);
        for (MultiTablesColumnValues cv : list) {
            result.add(fetchTMK(cv));
        }
        return result;
    }

    @Override
    public void updateTWOStatus(DatabaseAdapter adapter, long id, TWOKeyStatus newStatus, int errorType, String errorMessage, Date nextAttempt, Boolean emailNotify) throws SQLException {
        // All four TWO columns are written on every call, so a null message or next attempt clears
        // the stored value; the Date is converted to a Timestamp for the driver.
        ColumnValues cv = new ColumnValues("two_status", newStatus.getCode(), "two_error_type", errorType, "two_error_desc", errorMessage, "two_next_attempt", nextAttempt == null ? null : new Timestamp(nextAttempt.getTime()));
        if(emailNotify != null) {
            cv.addColumnValue("two_email_notify", true);
        }
        // The update goes by tmks primary key, and only the columns in cv change.
        adapter.update("tmks", id, cv);
    }

    @Override
    public List<TMKKey> getTMKsByStatuses(DatabaseAdapter adapter, Collection<TMKStatus> tmkStatuses, TWOKeyStatus twoStatus, Limit limit) throws SQLException {
        // Always throws in this variant.
        throw new UnsupportedOperationException("Method doesn't support in mc impl.");
    }

    @Override
    public List<TidSnPair> getTerminalIdsAndSNByTmkId(DatabaseAdapter adapter, long id) throws SQLException {
        // Always throws in this variant.
        throw new UnsupportedOperationException("Method doesn't support in mc impl.");
    }
}
