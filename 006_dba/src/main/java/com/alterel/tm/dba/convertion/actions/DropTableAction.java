/*
 * Holds a table to remove and drops it through the adapter's dropTable when convert runs.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to drop table
 */
public class DropTableAction implements DatabaseConvertAction {

    private DBTable table;

    /**
     * Create action
     *
     * @param table table to drop
     */
    public DropTableAction(DBTable table) {
        this.table = table;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.dropTable(table);
    }

    public String toString() {
        return String.format("Drop table '%s'", table.getName());
    }

    /**
     * Returns the stored table instance itself, not a copy.
     */
    public DBTable getTable() {
        return table;
    }
}
