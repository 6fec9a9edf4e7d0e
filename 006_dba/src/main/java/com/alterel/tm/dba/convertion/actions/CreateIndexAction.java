/*
 * Records an index to be added to a table and passes it to the adapter's addIndex on convert.
 * toString names the index type and its quoted columns.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to create index
 */
public class CreateIndexAction implements DatabaseConvertAction {

    private DBTable table;

    private DBIndex index;

    public CreateIndexAction(DBTable table, DBIndex index) {
        this.table = table;
        this.index = index;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.addIndex(table, index);
    }

    public String toString() {
        StringBuilder columnNames = new StringBuilder();
        // Builds a comma-separated list of quoted names, with no brackets around it. An index of
        // type unique on columns a and b ends with "(unique) in table 'x' for columns: 'a', 'b'".
        // An empty column list leaves nothing after the colon.
        for(DBColumn c: index.getColumns()) {
            if (columnNames.length() > 0) {
                columnNames.append(", ");
            }
            columnNames.append("'");
            columnNames.append(c.getName());
            columnNames.append("'");
        }
        return String.format("Add index (%s) in table '%s' for columns: %s", index.getType(),
                table.getName(), columnNames);
    }
}
