/*
 * Provides the gpb TMK queries on top of BaseKeyDAOImpl: selecting TMKs by a set of statuses and
 * one TWO status, and listing the terminal ids, alone or with device serial numbers, of the
 * device_keys rows bound to a TMK. Selection for host processing and TWO status updates are not
 * supported and throw UnsupportedOperationException. Selected tmks rows are turned into TMKKey by
 * the inherited fetchTMK.
 */
package com.alterel.tm.kdh.impl.dao.gpb;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class KeyDAOImpl extends BaseKeyDAOImpl {

    @Override
    public List<TMKKey> getTMKsByStatuses(DatabaseAdapter adapter, Collection<TMKStatus> tmkStatuses, TWOKeyStatus twoStatus, Limit limit) throws SQLException {
        List<TMKKey> result = new ArrayList<>();
        // The status column is queried by integer code, so the enum values are converted before
        // they go into the IN restriction.
        List<Integer> statuses = new ArrayList<>();
        for (TMKStatus s : tmkStatuses) {
            statuses.add(s.getCode());
        }
        // The join list is empty, so this is a single-table query that still returns
        // MultiTablesColumnValues for fetchTMK. Rows must have one of the given statuses and
        // exactly the given TWO status code; twoStatus must be non-null because its code is read.
        // The limit caps the count.
        List<MultiTablesColumnValues> list = adapter.searchWithOneToManyJoins("tmks", new ArrayList<>(), ColumnRef.allColumns("tmks"),
                Condition.and(Restriction.in(new ColumnRef("tmks", "status"), statuses), Restriction.equal(new ColumnRef("tmks", "two_status"), twoStatus.getCode())), null, limit);
        for (MultiTablesColumnValues cv : list) {
            result.add(fetchTMK(cv));
        }
        return result;
    }

    @Override
    public List<TMKKey> getTMKForHostProcessing(DatabaseAdapter adapter, Collection<TMKStatus> tmkStatuses, Boolean isRetryEnabled, Limit limit) throws SQLException {
        // Always throws in this variant.
        throw new UnsupportedOperationException("Method doesn't support in mc impl.");
    }

    @Override
    public void updateTWOStatus(DatabaseAdapter adapter, long id, TWOKeyStatus newStatus, int errorType, String errorMessage, Date nextAttempt, Boolean emailNotify) throws SQLException {
        // Always throws in this variant; TWO status is not updated through this class.
        throw new UnsupportedOperationException("Method doesn't support in mc impl.");
    }

    @Override
    public List<String> getTerminalIdsByTmkId(DatabaseAdapter adapter, long id) throws SQLException{
        // One entry per device_keys row in search order, so a tid bound to the TMK through two
        // rows appears twice.
        ArrayList<String> result = new ArrayList<>();
        // Only __id__ and tid are fetched, since nothing else is read from the rows.
        List<ColumnValues> list = adapter.search("device_keys", Restriction.equal("tmk_id", id), null, null, ColumnRef.asList("__id__", "tid"));
        for (ColumnValues cv : list){
            result.add((String)cv.getColumnValue("tid"));
        }
        return result;
    }

    @Override
    public List<TidSnPair> getTerminalIdsAndSNByTmkId(DatabaseAdapter adapter, long id) throws SQLException {
        List<TidSnPair> result = new ArrayList<>();
        // The column is qualified by table because the query below spans device_keys and devices.
        Condition condition = Restriction.equal(new ColumnRef("device_keys", "tmk_id"), id);
        // serial numbers come from the device each key is bound to
        List<JoinCondition> joins = Arrays.asList(new JoinCondition(JoinCondition.Type.inner, "devices", Restriction.equal(new ColumnRef("device_keys", "device_id"), new ColumnRef("devices", "__id__"))));
        Collection<ColumnRef> columns = Arrays.asList(new ColumnRef("device_keys", "__id__"), new ColumnRef("device_keys", "tid"), new ColumnRef("devices", "serial_number"));
        // Because the join is inner, a device_keys row with no matching device is left out, so
        // this list can be shorter than the one getTerminalIdsByTmkId returns for the same id.
        List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins(new ManyToOneCondition("device_keys", condition, joins, columns), null, null);
        for (MultiTablesColumnValues cv : cvList) {
            result.add(new TidSnPair((String) cv.getColumnValue("device_keys", "tid"), (String) cv.getColumnValue("devices", "serial_number")));
        }
        return result;
    }
}
