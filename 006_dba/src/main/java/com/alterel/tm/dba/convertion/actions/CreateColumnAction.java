/*
 * Holds a table and a new column, and adds that column through the adapter's addColumn when
 * convert runs. toString describes the column's full definition in one line.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to create new table column
 */
public class CreateColumnAction implements DatabaseConvertAction {

    private DBTable table;

    private DBColumn column;

    /**
     * Create action
     *
     * @param table table where create column
     * @param column new column
     */
    public CreateColumnAction(DBTable table, DBColumn column) {
        this.table = table;
        this.column = column;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.addColumn(table, column);
    }

    public String toString() {
        // Follows the same layout as the alter description, starting with "Add". For example, int
        // with no length, default 0, not nullable and auto-incremented renders as "int default '0'
        // not nullable auto incremental". A null length adds nothing, and a null default prints
        // unquoted as NULL.
        return String.format("Add column '%s'.'%s': %s%s default %s %s %s", table.getName(),
                            column.getName(), column.getType(),
                            column.getLength() == null? "" : String.format("(%d)", column.getLength()),
                            column.getDefaultValue() == null? "NULL" : String.format("'%s'", column.getDefaultValue()),
                            column.isNullable()? "nullable" : "not nullable",
                            column.isAutoIncrement()? "auto incremental" : "");
    }

}
