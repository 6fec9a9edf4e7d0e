/*
 * Records an index to remove from a table and calls the adapter's dropIndex with it on convert.
 * toString shows the index type and its columns.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to drop index
 */
public class DropIndexAction implements DatabaseConvertAction {

    private DBTable table;

    private DBIndex index;

    /**
     * Create action
     *
     * @param table table to drop index
     * @param index index to drop
     */
    public DropIndexAction(DBTable table, DBIndex index) {
        this.table = table;
        this.index = index;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.dropIndex(table, index);
    }

    public String toString() {
        // Joins quoted column names with ", " and no surrounding brackets, unlike the foreign-key
        // descriptions. A primary index on id ends with "(primary) in table 't' for columns:
        // 'id'". An index without columns leaves the list empty.
        StringBuilder columnNames = new StringBuilder();
        for(DBColumn c: index.getColumns()) {
            if (columnNames.length() > 0) {
                columnNames.append(", ");
            }
            columnNames.append("'");
            columnNames.append(c.getName());
            columnNames.append("'");
        }
        return String.format("Drop index (%s) in table '%s' for columns: %s", index.getType(),
                table.getName(), columnNames);
    }

}
