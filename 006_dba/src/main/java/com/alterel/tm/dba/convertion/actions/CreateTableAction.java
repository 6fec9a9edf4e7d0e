/*
 * Holds a table definition and creates it through the adapter's createTable when convert runs.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to create new table;
 */
public class CreateTableAction implements DatabaseConvertAction {

    private DBTable table;

    /**
     * Create action
     *
     * @param table new table
     */
    public CreateTableAction(DBTable table) {
        this.table = table;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.createTable(table);
    }

    public String toString() {
        return String.format("Create new table '%s'", table.getName());
    }

    /**
     * Returns the same table instance that was given to the constructor, without copying it.
     */
    public DBTable getTable() {
        return table;
    }
}
