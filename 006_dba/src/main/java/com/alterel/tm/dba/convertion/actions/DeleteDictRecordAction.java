/*
 * Deletes one reference record, identified by a single primary-key value. The key column is found
 * from the table's own index list at conversion time rather than stored up front. It then issues a
 * delete with an equality restriction on that column.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to delete record from reference table
 */
public class DeleteDictRecordAction implements DatabaseConvertAction{

    private Object pkValue;
    private DBTable table;

    public DeleteDictRecordAction(DBTable table, Object pkValue) {
        this.table = table;
        this.pkValue = pkValue;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        DBIndex primaryKey = null;
        // Takes the first index of type primary; any later primary index is ignored.
        for(DBIndex idx: table.getIndexes()) {
            if (idx.getType() == DBIndex.Type.primary) {
                primaryKey = idx;
                break;
            }
        }
        // Both checks throw SQLException before the database is touched. The value maps to exactly
        // one column, so a table with no primary key, or with a composite key such as (a, b),
        // cannot be matched.
        if (primaryKey == null) {
            throw new SQLException("Table " + table.getName() + " has no primary key");
        }
        if (primaryKey.getColumns().size() != 1) {
            throw new SQLException("Table " + table.getName() + "'s primary key doesn't consist of one column");
        }
        // The cast assumes the index's column list holds DBColumn objects. The delete goes by
        // table name, for example "id = 5" when pkValue is 5.
        adapter.delete(table.getName(), Restriction.equal(((DBColumn) primaryKey.getColumns().get(0)).getName(), pkValue));
    }
}
