/*
 * Translates an abstract table model of columns, indexes and foreign keys into MySQL DDL, and
 * reads that model back from a live MySQL connection. Each write-side method builds its statement
 * in a StringBuilder with the shared private append helpers. It logs the text at trace level with
 * the database name and runs it on the inherited connection. The read side queries SHOW FULL
 * COLUMNS, SHOW INDEXES and INFORMATION_SCHEMA, then attaches indexes and foreign keys to the
 * column objects it built first. The nested ColumnType enum maps model types to MySQL type names
 * in one direction and parsed MySQL type names back to model types in the other.
 */
package com.alterel.tm.dba.impl;

import com.alterel.tm.dba.core.DBStructure;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * MySQL dialect of the base adapter: it overrides the protected hooks for identifier quoting,
 * generated keys and limit clauses, and adds the schema-changing and schema-reading operations.
 */
public class MySQLAdapter extends BaseSQLAdapter {

    public MySQLAdapter(Connection connection, String dbName) {
        super(connection, dbName);
    }

    @Override
    protected void appendTableName(StringBuilder sql, String tableName) {
        // Backtick quoting lets names that clash with MySQL keywords, such as order, be used as
        // table names.
        sql.append('`').append(tableName).append('`');
    }

    @Override
    protected void appendColumnName(StringBuilder sql, String columnName) {
        sql.append('`').append(columnName).append('`');
    }

    @Override
    protected long fetchInsertedRowId(PreparedStatement pstmt) throws SQLException {
        // Reads the first generated key as a long and returns 0 when the generated-keys result set
        // has no row; the statement must have been prepared with generated keys requested for the
        // driver to return any.
        try (ResultSet rs = pstmt.getGeneratedKeys()) {
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return 0;
            }
        }
    }

    @Override
    protected void appendLimitClause(StringBuilder sql, Limit limit) {
        // A null limit leaves the SQL unchanged.
        if (limit == null) {
            return;
        }

        // MySQL's "LIMIT offset, count" form puts the offset first, so limit 10 with offset 20
        // appends " LIMIT 20, 10", and limit 10 with no offset appends just " LIMIT 10".
        if (limit.getLimit() != null) {
            sql.append(" LIMIT ");
            if (limit.getOffset() != null) {
                sql.append(limit.getOffset()).append(", ");
            }
            sql.append(limit.getLimit());
        } else if (limit.getOffset() != null) {
            // MySQL needs a row count with an offset, so the largest unsigned bigint stands for "all rows".
            sql.append(" LIMIT ").append(limit.getOffset()).append(", 18446744073709551615");
        }
    }

    @Override
    public void createTable(DBTable dbTable) throws SQLException {
        // Columns are written first, and each index and foreign key clause is prefixed with ",\n",
        // so they continue the same parenthesised list after the last column.
        StringBuilder sql = new StringBuilder("CREATE TABLE `");
        sql.append(dbTable.getName());
        sql.append("` (\n");

        for (int i = 0; i < dbTable.getColumns().size(); i++) {
            if (i > 0) {
                sql.append(",\n");
            }
            appendCreateColumnStmt(sql, false, dbTable.getColumns().get(i));
        }

        for (int i = 0; i < dbTable.getIndexes().size(); i++) {
            sql.append(",\n");
            appendCreateIndexStmt(sql, dbTable.getIndexes().get(i));
        }

        for (int i = 0; i < dbTable.getForeignKeys().size(); i++) {
            sql.append(",\n");
            appendCreateFkRecordStmt(sql, dbTable.getForeignKeys().get(i));
        }

        // InnoDB is the MySQL engine that enforces the FOREIGN KEY constraints written above;
        // every table created here gets utf8 as its default charset.
        sql.append(") engine=InnoDB default charset=utf8");
        logger.trace("{}: {}", dbName, sql.toString());
        try (PreparedStatement createTableStmt = connection.prepareStatement(sql.toString())) {
            createTableStmt.executeUpdate();
        }
    }

    //region Create Table
    private void appendCreateColumnStmt(StringBuilder sql, boolean alter, DBColumn newColumn) {
        // With alter true the name is written twice, as CHANGE COLUMN expects old name then new
        // name, so the column keeps its name while the rest of its definition is replaced; without
        // alter the name appears once, as CREATE TABLE and ADD COLUMN expect.
        sql.append("`");
        if (alter) {
            sql.append(newColumn.getName());
            sql.append("` `");
            sql.append(newColumn.getName());
            sql.append("` ");
        } else {
            sql.append(newColumn.getName());
            sql.append("` ");
        }

        ColumnType type = ColumnType.convertColumnType(newColumn.getType());
        sql.append(type.value);
        // Only varchar carries a length: a string column of length 64 gives "varchar(64) ", while
        // every other type, or a varchar whose length is null, is written bare followed by a
        // space.
        if (type == ColumnType.varchar && newColumn.getLength() != null) {
            sql.append("(").append(newColumn.getLength()).append(") ");
        } else {
            sql.append(' ');
        }

        // Auto-increment takes precedence over any default and forces NOT NULL, so the nullable
        // flag and the default are ignored for such a column.
        if (newColumn.isAutoIncrement()) {
            sql.append("NOT NULL AUTO_INCREMENT ");
        } else if (newColumn.getDefaultValue() != null) {
            if (!newColumn.isNullable()) {
                sql.append("NOT ");
            }
            sql.append("NULL ");
            sql.append("DEFAULT ");
            // Numeric defaults other than real are written unquoted, so an integer default of 5
            // gives "DEFAULT 5 "; real and non-numeric defaults are quoted with single quotes
            // doubled, so it's becomes 'it''s'.
            if (newColumn.getType().isNumeric() && newColumn.getType() != DBColumn.Type.real) {
                sql.append(newColumn.getDefaultValue()).append(" ");
            } else {
                sql.append("'").append(newColumn.getDefaultValue().toString().replaceAll("'", "''")).append("' ");
            }
        } else if (newColumn.isNullable()) {
            // A nullable column with no default gets an explicit DEFAULT NULL.
            sql.append("NULL DEFAULT NULL ");
        } else {
            sql.append("NOT NULL ");
        }

        // The comment is quoted the same way as string defaults; a null or blank comment writes no
        // COMMENT clause.
        if (StringUtils.isBlank(newColumn.getComment()) == false) {
            sql.append("COMMENT '").append(newColumn.getComment().replaceAll("'", "''")).append("'");
        }
    }

    private void appendCreateIndexStmt(StringBuilder sql, DBIndex index) {
        if (index.getColumns().isEmpty()) {
            throw new IllegalArgumentException("Index must consists of at least one column");
        }
        // The index type chooses the opening: a primary key is written without a name, while
        // unique and plain indexes carry their backticked name, giving for example "UNIQUE INDEX
        // `ux_code` (`code`)".
        switch (index.getType()) {
            case primary:
                sql.append("PRIMARY KEY (");
                break;
            case unique:
                sql.append("UNIQUE ");
                // falls through: a unique index is written as "UNIQUE INDEX ..."
            case index:
                sql.append("INDEX `").append(index.getName()).append("` (");
                break;
            default:
                break;
        }

        // Columns are listed in the index's own column order, which for a composite index is the
        // order MySQL uses for lookups.
        for (int i = 0; i < index.getColumns().size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("`").append(index.getColumns().get(i).getName()).append("`");
        }

        sql.append(")");
    }

    private void appendCreateFkRecordStmt(StringBuilder sql, DBForeignKey key) {
        // Local columns and referenced columns are written as two parallel lists, so the first key
        // column refers to the first referenced column and so on; referenced columns are held as
        // plain names, not column objects.
        sql.append("CONSTRAINT `").append(key.getName()).append("` FOREIGN KEY (");
        for (int i = 0; i < key.getColumns().size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("`").append(key.getColumns().get(i).getName()).append("`");
        }
        sql.append(")");

        sql.append(" REFERENCES `").append(key.getFkTableName()).append("` (");

        for (int i = 0; i < key.getFkColumns().size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("`").append(key.getFkColumns().get(i)).append("`");
        }
        sql.append(") ON DELETE ");
        // One constraint setting drives both actions: CASCADE gives ON DELETE CASCADE ON UPDATE
        // CASCADE, and any other value gives RESTRICT for both.
        if (key.getConstraint() == DBForeignKey.Constraint.CASCADE) {
            sql.append("CASCADE");
        } else {
            sql.append("RESTRICT");
        }
        sql.append(" ON UPDATE ");
        if (key.getConstraint() == DBForeignKey.Constraint.CASCADE) {
            sql.append("CASCADE");
        } else {
            sql.append("RESTRICT");
        }
    }

    //endregion
    @Override
    public void dropTable(DBTable table) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // "if exists" turns dropping an absent table into a no-op instead of an error.
            String sql = String.format("drop table if exists `%s`", table.getName());
            logger.trace("{}: {}", dbName, sql);
            stmt.execute(sql);
        }
    }

    @Override
    public void addColumn(DBTable dbTable, DBColumn dbColumn) throws SQLException {
        StringBuilder sql = new StringBuilder("ALTER TABLE ");
        appendTableName(sql, dbTable.getName());
        sql.append(" ADD COLUMN ");
        // Uses the same column definition as CREATE TABLE, with the name written once.
        appendCreateColumnStmt(sql, false, dbColumn);

        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql);
            stmt.execute(sql.toString());
        }
    }

    @Override
    public void alterColumn(DBTable dbTable, DBColumn dbColumn) throws SQLException {
        StringBuilder sql = new StringBuilder("ALTER TABLE ");
        appendTableName(sql, dbTable.getName());
        // CHANGE COLUMN replaces the whole column definition, so any attribute not set on
        // dbColumn, such as a comment or default, is no longer on the column afterwards.
        sql.append(" CHANGE COLUMN ");
        appendCreateColumnStmt(sql, true, dbColumn);

        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql);
            stmt.execute(sql.toString());
        }
    }

    @Override
    public void eraseDatabase() throws SQLException {
        // The statement is kept outside try-with-resources because the finally block still needs
        // it to restore the foreign key checks before it is closed.
        Statement stmtGeneral = connection.createStatement();
        try {
            // Turning off foreign key checks for this session lets tables be dropped in whatever
            // order the metadata lists them, even when one references another.
            stmtGeneral.execute("SET FOREIGN_KEY_CHECKS=0");
            List<String> tables = getAllTablesNames();
            for (String t : tables) {
                String sql = "drop table `" + t + "`";
                logger.trace("{}: {}", dbName, sql);
                stmtGeneral.execute(sql);
            }
        } finally {
            // Checks are re-enabled even after a failed drop; a failure here is only logged, so it
            // doesn't replace the exception that ended the drops.
            try {
                stmtGeneral.execute("SET FOREIGN_KEY_CHECKS=1");
            } catch (Exception e) {
                logger.warn("Error restoring foreign key checks", e);
            }
            stmtGeneral.close();
        }
    }

    @Override
    public void addIndex(DBTable dbTable, DBIndex dbIndex) throws SQLException {
        StringBuilder sql = new StringBuilder("ALTER TABLE ");
        appendTableName(sql, dbTable.getName());
        sql.append("\n");
        sql.append("ADD ");
        // Reuses the CREATE TABLE index clause, giving for example "ALTER TABLE `t`\nADD INDEX
        // `ix_a` (`a`)"; an index with no columns throws before any SQL runs.
        appendCreateIndexStmt(sql, dbIndex);

        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql);
            stmt.execute(sql.toString());
        }
    }

    @Override
    public void addForeignKey(DBTable table, DBForeignKey key) throws SQLException {
        StringBuilder sql = new StringBuilder("ALTER TABLE ");
        appendTableName(sql, table.getName());
        sql.append(" \n");
        sql.append("ADD ");
        // Reuses the CREATE TABLE foreign key clause, so the ON DELETE and ON UPDATE actions
        // follow the same single constraint setting.
        appendCreateFkRecordStmt(sql, key);

        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql);
            stmt.execute(sql.toString());
        }
    }

    @Override
    public void dropIndex(DBTable dbTable, DBIndex index) throws SQLException {
        StringBuilder sql = new StringBuilder("ALTER TABLE ");
        appendTableName(sql, dbTable.getName());
        sql.append(" \n");
        sql.append("DROP INDEX `").append(index.getName()).append("`");

        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql);
            stmt.execute(sql.toString());
        }
    }

    @Override
    public void dropForeignKey(DBTable dbTable, DBForeignKey key) throws SQLException {
        StringBuilder sql = new StringBuilder("ALTER TABLE ");
        appendTableName(sql, dbTable.getName());
        sql.append(" \n");
        // The constraint and the index with the same name are dropped in one statement, so an
        // index named after the key must exist, as when MySQL created it for the key.
        sql.append("DROP FOREIGN KEY `").append(key.getName()).append("`,\n");
        sql.append("DROP INDEX `").append(key.getName()).append("`");

        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql);
            stmt.execute(sql.toString());
        }
    }

    @Override
    public void dropColumn(DBTable dbTable, DBColumn columnName) throws SQLException {
        StringBuilder sql = new StringBuilder("ALTER TABLE ");
        appendTableName(sql, dbTable.getName());
        sql.append(" DROP COLUMN ");
        appendColumnName(sql, columnName.getName());

        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql);
            stmt.execute(sql.toString());
        }
    }

    @Override
    public boolean isDatabaseEmpty() throws SQLException {
        // Empty means the connection's current catalog holds no base tables; views are not
        // counted.
        return getAllTablesNames().isEmpty();
    }

    @Override
    protected List<String> getTableColumnNames(String tableName) throws SQLException {
        List<String> result = new ArrayList<>();
        try (Statement stmt = connection.createStatement()) {
            // The first column of SHOW COLUMNS is the column name, so names come back in table
            // order.
            try (ResultSet rs = stmt.executeQuery("show columns in `" + tableName + "`")) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }
        return result;
    }

    @Override
    public DBTable getTableStructure(String tableName) throws SQLException {
        // Splits a MySQL type such as "varchar(255)" into group 1 "varchar" and group 3 "255"; for
        // "bigint(20) unsigned" the first match is "bigint(20)", so trailing words are ignored.
        Pattern patternType = Pattern.compile("(\\w+)(\\((\\d+)\\))?");
        try {
            try (Statement stmt = connection.createStatement()) {
                String schemaName;
                // The current schema name scopes the INFORMATION_SCHEMA query below to this
                // database.
                try (ResultSet rs = stmt.executeQuery("select database()")) {
                    rs.next();
                    schemaName = rs.getString(1);
                }

                ArrayList<DBColumn> columns = new ArrayList<>();
                String sql = "show full columns in `" + tableName + "`";
                logger.trace("{}: {}", schemaName, sql);

                try (ResultSet columnsRs = stmt.executeQuery(sql)) {
                    while (columnsRs.next()) {
                        // SHOW FULL COLUMNS returns Field, Type, Collation, Null, Key, Default,
                        // Extra, Privileges and Comment as columns 1 to 9; column 2 holds the type
                        // text parsed here.
                        Matcher matcher = patternType.matcher(columnsRs.getString(2));
                        if (!matcher.find()) {
                            throw new IllegalArgumentException("Unsupported or incorrect column type: " + columnsRs.getString(2));
                        }

                        // A type that is not in ColumnType, such as "text", throws here, and the
                        // whole call fails with the table name added to the message.
                        ColumnType type = ColumnType.fromString(matcher.group(1));
                        Integer length = null;
                        // Display widths of integer and bit types are ignored, so "int(11)" yields
                        // a null length, while "varchar(255)" yields 255 and a bare "double"
                        // yields null.
                        if (type != ColumnType.integer
                                && type != ColumnType.bigint
                                && type != ColumnType.bit
                                && type != ColumnType.tinyInt) {
                            length = matcher.group(2) == null || matcher.group(2).isEmpty() ? null : Integer.parseInt(matcher.group(3));
                        }

                        Object defValue = null;
                        // Defaults of date and timestamp columns are not read and stay null.
                        if (type != ColumnType.datetime && type != ColumnType.date) {
                            defValue = columnsRs.getString(6);
                            if (defValue != null && type == ColumnType.bit) {
                                // A bit default becomes a Boolean: "b'1'" or "1" gives true, and
                                // any other text gives false.
                                defValue = defValue.equals("b'1'") || defValue.equals("1");
                            }
                        }

                        // Column 9 supplies the comment, column 4 equal to "YES" in any case marks
                        // a nullable column, and column 7 (Extra) must equal exactly
                        // "auto_increment" to mark auto-increment.
                        columns.add(new DBColumn(columnsRs.getString(1),
                                type.toDbType(),
                                defValue,
                                length,
                                columnsRs.getString(9),
                                columnsRs.getString(4).equalsIgnoreCase("yes"),
                                columnsRs.getString(7).equals("auto_increment")));
                    }
                }

                List<DBIndex> indexes = new ArrayList<>();
                sql = "show indexes in `" + tableName + "`";
                logger.trace("{}: {}", schemaName, sql);

                try (ResultSet indexesRs = stmt.executeQuery(sql)) {
                    // SHOW INDEXES returns one row per column of each index; rows sharing a
                    // Key_name (column 3) are merged into one DBIndex, with columns added in row
                    // order.
                    while (indexesRs.next()) {
                        DBIndex found = null;
                        for (DBIndex i : indexes) {
                            if (i.getName().equals(indexesRs.getString(3))) {
                                found = i;
                                break;
                            }
                        }

                        if (found == null) {
                            // MySQL names the primary key PRIMARY; otherwise a Non_unique value
                            // (column 2) of 0 marks a unique index.
                            boolean isPrimary = indexesRs.getString(3).equalsIgnoreCase("primary");
                            found = new DBIndex(indexesRs.getString(3),
                                    new ArrayList<DBColumn>(), isPrimary ? DBIndex.Type.primary : (indexesRs.getInt(2) == 0 ? DBIndex.Type.unique : DBIndex.Type.index));
                            indexes.add(found);
                        }

                        DBColumn column = null;
                        for (DBColumn c : columns) {
                            if (c.getName().equals(indexesRs.getString(5))) {
                                column = c;
                                break;
                            }
                        }

                        // Column 5 names the indexed column, which must be one of the columns read
                        // above or the call fails.
                        if (column == null) {
                            throw new IllegalArgumentException("MySQL structure error");
                        }
                        found.getColumns().add(column);
                    }
                }

                List<DBForeignKey> foreignKeys = new ArrayList<>();
                // Joins the three INFORMATION_SCHEMA views on constraint name, giving one row per
                // key column with the constraint name, referenced table, referenced column, local
                // column and delete rule; parameters 1 to 3 are the schema and 4 is the table.
                sql = "select k.CONSTRAINT_NAME, k.referenced_table_name, referenced_column_name, k.COLUMN_NAME, rc.DELETE_RULE "
                        + " from INFORMATION_SCHEMA.TABLE_CONSTRAINTS i, INFORMATION_SCHEMA.KEY_COLUMN_USAGE k, INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc "
                        + " where i.table_schema=? and k.table_schema=? and rc.CONSTRAINT_SCHEMA=?"
                        + " and i.CONSTRAINT_NAME = k.CONSTRAINT_NAME "
                        + " and rc.CONSTRAINT_NAME = k.CONSTRAINT_NAME "
                        + " and i.table_name=? "
                        + " and i.TABLE_NAME=k.TABLE_NAME and i.CONSTRAINT_TYPE='FOREIGN KEY' ";
                logger.trace("{}: {}", schemaName, sql);
                try (PreparedStatement keysStmt = connection.prepareStatement(sql)) {
                    keysStmt.setString(1, schemaName);
                    keysStmt.setString(2, schemaName);
                    keysStmt.setString(3, schemaName);
                    keysStmt.setString(4, tableName);
                    try (ResultSet keysRs = keysStmt.executeQuery()) {
                        while (keysRs.next()) {
                            DBForeignKey found = null;
                            for (DBForeignKey i : foreignKeys) {
                                if (i.getName().equals(keysRs.getString(1))) {
                                    found = i;
                                    break;
                                }
                            }

                            if (found == null) {
                                // Only the delete rule is read: CASCADE maps to CASCADE and every
                                // other rule to RESTRICT, which the writer then uses for both
                                // actions.
                                found = new DBForeignKey(keysRs.getString(1),
                                        new ArrayList<DBColumn>(),
                                        keysRs.getString(2),
                                        new ArrayList<String>(),
                                        keysRs.getString(5).equalsIgnoreCase("CASCADE") ? DBForeignKey.Constraint.CASCADE : DBForeignKey.Constraint.RESTRICT);
                                foreignKeys.add(found);
                            }

                            DBColumn column = null;
                            for (DBColumn c : columns) {
                                if (c.getName().equals(keysRs.getString(4))) {
                                    column = c;
                                    break;
                                }
                            }

                            if (column == null) {
                                throw new IllegalArgumentException("MySQL structure error");
                            }
                            // The local column and its referenced column are added together,
                            // keeping the two lists parallel as appendCreateFkRecordStmt expects.
                            found.getColumns().add(column);
                            found.getFkColumns().add(keysRs.getString(3));
                        }
                    }
                }

                // MySQL creates an index for each foreign key; drop those implicit indexes from the structure
                for (DBForeignKey fk : foreignKeys) {
                    // Column names are compared as sets, so key (b, a) matches index (a, b); at
                    // most one index is removed per key, and the loop stops right after removal
                    // because continuing a for-each over a list just modified would throw
                    // ConcurrentModificationException.
                    for (DBIndex index : indexes) {
                        Set<String> indexColumns = new TreeSet<>();
                        Set<String> fkColumns = new TreeSet<>();
                        for (DBColumn c : fk.getColumns()) {
                            fkColumns.add(c.getName());
                        }
                        for (DBColumn c : index.getColumns()) {
                            indexColumns.add(c.getName());
                        }
                        if (indexColumns.equals(fkColumns)) {
                            indexes.remove(index);
                            break;
                        }
                    }
                }

                return new DBTable(tableName, columns, indexes, foreignKeys);
            }
        } catch (IllegalArgumentException e) {
            // Rethrown with the table name prefixed to the message.
            throw new IllegalArgumentException("Can't get table '" + tableName + "' structure: " + e.getMessage());
        }
    }

    @Override
    public DBStructure getDbStructure() throws SQLException {
        List<DBTable> tables = new ArrayList<>();
        try {
            // Every table is read in full; an IllegalArgumentException from any of them stops the
            // scan and becomes a SQLException that carries its message and cause.
            List<String> tableNames = getAllTablesNames();
            for (String tableName : tableNames) {
                tables.add(getTableStructure(tableName));
            }
        } catch (IllegalArgumentException e) {
            throw new SQLException(e.getMessage(), e);
        }
        return new DBStructure(tables);
    }

    @Override
    public void excutePlainSql(String sql) throws SQLException {
        // Runs the given text unchanged through executeUpdate, so it suits statements that return
        // no result set.
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.executeUpdate();
        }
    }

    /**
     * Reads table names from JDBC metadata rather than a SHOW query; isDatabaseEmpty,
     * eraseDatabase and getDbStructure all rely on this list.
     */
    protected List<String> getAllTablesNames() throws SQLException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData dbMetaData = connection.getMetaData();
        // Only base tables of the connection's current catalog are returned.
        try (ResultSet rs = dbMetaData.getTables(connection.getCatalog(), null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    /**
     * Pairs each MySQL type name with a model type; the dateTime model type is stored as
     * timestamp, strings as varchar, blobs as mediumblob and clobs as mediumtext.
     */
    private enum ColumnType {
        //@formatter:off
        bigint("bigint", DBColumn.Type.long_integer),
        bit("bit", DBColumn.Type.bit),
        blob("mediumblob", DBColumn.Type.blob),
        date("date", DBColumn.Type.date),
        datetime("timestamp", DBColumn.Type.dateTime),
        tinyInt("tinyint", DBColumn.Type.tinyInt),
        integer("int", DBColumn.Type.integer),
        varchar("varchar", DBColumn.Type.string),
        real("double", DBColumn.Type.real),
        clob("mediumtext", DBColumn.Type.clob);

        //@formatter:on
        private String value;
        /**
         * The model type that a MySQL column of this kind reads back as.
         */
        private DBColumn.Type dbType;

        ColumnType(String value, DBColumn.Type dbType) {
            this.value = value;
            this.dbType = dbType;
        }

        /**
         * Matches the MySQL name exactly and case-sensitively, so "timestamp" maps to datetime
         * while "TIMESTAMP" or "datetime" throws.
         */
        public static ColumnType fromString(String mysqlName) {
            for (ColumnType t : ColumnType.values()) {
                if (t.value.equals(mysqlName)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Incorrect or unsupported MySQL data type: " + mysqlName);
        }

        /**
         * Each model type handled here maps to exactly one constant; a type with no case throws.
         */
        public static ColumnType convertColumnType(DBColumn.Type type) {
            switch (type) {
                case bit:
                    return ColumnType.bit;
                case blob:
                    return ColumnType.blob;
                case date:
                    return ColumnType.date;
                case dateTime:
                    return ColumnType.datetime;
                case integer:
                    return ColumnType.integer;
                case long_integer:
                    return ColumnType.bigint;
                case tinyInt:
                    return ColumnType.tinyInt;
                case string:
                    return ColumnType.varchar;
                case real:
                    return ColumnType.real;
                case clob:
                    return ColumnType.clob;
                default:
                    throw new IllegalArgumentException("unknown type " + type);
            }
        }

        public DBColumn.Type toDbType() {
            return dbType;
        }

        @Override
        public String toString() {
            // Returns the MySQL name rather than the constant name, so datetime prints as
            // "timestamp".
            return value;
        }
    }
}
