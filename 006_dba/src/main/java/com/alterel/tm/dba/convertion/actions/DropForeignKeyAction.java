/*
 * Records a foreign key to be removed from a table and passes it to the adapter's dropForeignKey
 * on convert. toString mirrors the create-key description, listing local columns and referenced
 * columns. Those come from the key's DBColumn list and its plain-name list respectively.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to drop foreign key
 */
public class DropForeignKeyAction implements DatabaseConvertAction {

    private DBTable table;

    private DBForeignKey fk;

    public DropForeignKeyAction(DBTable table, DBForeignKey fk) {
        this.table = table;
        this.fk = fk;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.dropForeignKey(table, fk);
    }

    public String toString() {
        StringBuilder columnNames = new StringBuilder();
        // Each name is quoted, and ", " is inserted only once the builder is non-empty. A key
        // without columns therefore shows as [].
        for(DBColumn c: fk.getColumns()) {
            if (columnNames.length() > 0) {
                columnNames.append(", ");
            }
            columnNames.append("'");
            columnNames.append(c.getName());
            columnNames.append("'");
        }
        StringBuilder refNames = new StringBuilder();
        // The referenced names are strings taken directly from getFkColumns. For local column c
        // referencing table p column id, the text reads "for columns ['c'] referencing table 'p'
        // for columns ['id']".
        for(String s: fk.getFkColumns()) {
            if (refNames.length() > 0) {
                refNames.append(", ");
            }
            refNames.append("'");
            refNames.append(s);
            refNames.append("'");
        }
        return String.format("Drop foreign key in table '%s' for columns [%s] referencing table '%s' for columns [%s]",
                table.getName(), columnNames, fk.getFkTableName(), refNames);
    }
}
