/*
 * Inserts one reference record by passing the table name and stored column values to the adapter's
 * insert. The table's structure is not consulted.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to insert reference record
 *
 */
public class InsertDictRecordAction implements DatabaseConvertAction {

    private DBTable table;

    private ColumnValues cv;

    public InsertDictRecordAction(DBTable table, ColumnValues cv) {
        this.table = table;
        this.cv = cv;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        // Only the table name is passed on, so the column values must match that table's real
        // columns.
        adapter.insert(table.getName(), cv);
    }
}
