/*
 * Wraps one column change as a deferred step. The constructor stores the table and a column
 * holding the column's name and its new parameters. convert passes both to the adapter's
 * alterColumn, and toString renders a one-line description of the change.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to alter table column
 */
public class AlterColumnAction implements DatabaseConvertAction {

    private DBTable table;

    private DBColumn column;

    /**
     * Create action
     *
     * @param table table where column is located
     * @param column column with name and new parameters
     */
    public AlterColumnAction(DBTable table, DBColumn column) {
        this.table = table;
        this.column = column;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.alterColumn(table, column);
    }

    public String toString() {
        // The length appears as "(n)" only when set, and a null default prints as a bare NULL
        // while any other default is quoted. A column that is not auto-incremented leaves a
        // trailing space. For example, varchar with length 20, no default and nullable gives
        // "varchar(20) default NULL nullable ".
        return String.format("Change column '%s'.'%s' to: %s%s default %s %s %s", table.getName(),
                            column.getName(), column.getType(),
                            column.getLength() == null? "" : String.format("(%d)", column.getLength()),
                            column.getDefaultValue() == null? "NULL" : String.format("'%s'", column.getDefaultValue()),
                            column.isNullable()? "nullable" : "not nullable",
                            column.isAutoIncrement()? "auto incremental" : "");
    }

}
