/*
 * Records a foreign key to be added to a table. convert passes the table and key to the adapter's
 * addForeignKey. toString lists the local columns and the referenced columns side by side. The
 * local columns come from the key's DBColumn objects, while the referenced table and columns are
 * read as plain names.
 */
package com.alterel.tm.dba.convertion.actions;

import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;

/**
 * Action to create foreign key
 */
public class CreateForeignKeyAction implements DatabaseConvertAction {

    private DBTable table;

    private DBForeignKey fk;

    public CreateForeignKeyAction(DBTable table, DBForeignKey fk) {
        this.table = table;
        this.fk = fk;
    }

    public void convert(DatabaseAdapter adapter) throws SQLException {
        adapter.addForeignKey(table, fk);
    }

    public String toString() {
        StringBuilder columnNames = new StringBuilder();
        // Quotes each column name and puts ", " only before items after the first, so an empty
        // column list renders as [].
        for(DBColumn c: fk.getColumns()) {
            if (columnNames.length() > 0) {
                columnNames.append(", ");
            }
            columnNames.append("'");
            columnNames.append(c.getName());
            columnNames.append("'");
        }
        StringBuilder refNames = new StringBuilder();
        // The referenced columns are already strings, so no getName call is needed here. They are
        // joined the same way, so columns a and b referencing t(id) render as "['a', 'b']
        // referencing table 't' for columns ['id']".
        for(String s: fk.getFkColumns()) {
            if (refNames.length() > 0) {
                refNames.append(", ");
            }
            refNames.append("'");
            refNames.append(s);
            refNames.append("'");
        }
        return String.format("Add foreign key in table '%s' for columns [%s] referencing table '%s' for columns [%s]",
                table.getName(), columnNames, fk.getFkTableName(), refNames);
    }
}
