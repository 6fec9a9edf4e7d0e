/*
 * Records a column to remove from a table and passes both to the adapter's dropColumn on convert.
 * Getters expose the stored table and column to callers.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to drop column
 */
public class DropColumnAction implements DatabaseConvertAction {

    private DBTable table;

    private DBColumn column;

    /**
     * Create action
     *
     * @param table table to drop column
     * @param column column to drop
     */
    public DropColumnAction(DBTable table, DBColumn column) {
        this.table = table;
        this.column = column;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.dropColumn(table, column);
    }

    public String toString() {
        return String.format("Drop column '%s'.'%s'", table.getName(), column.getName());
    }

    /**
     * These getters return the same table and column instances given to the constructor.
     */
    public DBTable getTable() {
        return table;
    }

    public DBColumn getColumn() {
        return column;
    }
}
