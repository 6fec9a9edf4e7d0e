/*
 * Translates a database-neutral model of tables, columns, indexes and foreign keys into SQL Server
 * DDL, and reads a live SQL Server schema back into that same model. Write methods build statement
 * text in StringBuilders through shared append helpers, run it on the base class connection and
 * log it at trace level with the database name. The read path, getTableStructure, combines sys
 * catalog views with INFORMATION_SCHEMA views, and getDbStructure calls it for each table in the
 * dbo schema. Column comments are kept as extended properties named ColumnDescription, which the
 * create, alter and drop methods add, compare and remove next to the DDL.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DB Adapter for MS SQL server
 */
public class MSSQLAdapter extends BaseSQLAdapter {

    /**
     * Compiled once in the constructor and used by getTableStructure to pull the literal out of a
     * column default stored in the shape ('text'); for ('abc') group 1 is abc. Defaults stored in
     * any other shape do not match and are read back as null.
     */
    protected Pattern defValuePattern;

    /**
     * Passes the connection and catalog name to the base class, which exposes them as connection
     * and dbName for every query built here.
     */
    public MSSQLAdapter(Connection connection, String dbName) {
        super(connection, dbName);
        defValuePattern = Pattern.compile("^\\('(.*)'\\)$");
    }

    /**
     * Builds one CREATE TABLE holding every column, the first primary index found and every
     * foreign key, runs it, then uses the same Statement to create the remaining indexes and to
     * attach each non-null column comment. Secondary indexes and comments come after the table
     * exists because they are separate statements that refer to it by name.
     */
    @Override
    public void createTable(DBTable dbTable) throws SQLException {
        StringBuilder sql = new StringBuilder("create table \"");
        sql.append(dbTable.getName());
        sql.append("\" (");
        // Columns are joined with a comma and newline so the first one has no leading separator;
        // create mode also lets each column emit IDENTITY or DEFAULT clauses.
        for (int i = 0; i < dbTable.getColumns().size(); i++) {
            if (i > 0) {
                sql.append(",\n");
            }
            appendCreateColumnStmt(sql, false, dbTable.getColumns().get(i));
        }
        // A table allows only one PRIMARY KEY clause, so the loop stops at the first index of type
        // primary; a table model with no primary index gets no clause.
        for (DBIndex idx : dbTable.getIndexes()) {
            if (idx.getType() != DBIndex.Type.primary) {
                continue;
            }
            sql.append(",\n");
            sql.append("PRIMARY KEY (");
            appendColumnsList(sql, idx.getColumns());
            sql.append(")\n");
            break;
        }
        // Each foreign key becomes an inline named CONSTRAINT after the columns and primary key,
        // so the referenced tables must already exist when this statement runs.
        for (int i = 0; i < dbTable.getForeignKeys().size(); i++) {
            sql.append(",\n");
            appendCreateFkRecordStmt(sql, dbTable.getForeignKeys().get(i));
        }
        sql.append(")");
        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql.toString());
            stmt.executeUpdate(sql.toString());
            // Primary indexes are skipped here because the inline PRIMARY KEY clause has already
            // created them.
            for (DBIndex idx : dbTable.getIndexes()) {
                if (idx.getType() != DBIndex.Type.primary) {
                    doAddIndex(stmt, dbTable.getName(), idx.getName(), idx.getType() == DBIndex.Type.unique, idx.getColumns());
                }
            }
            for (DBColumn c : dbTable.getColumns()) {
                if (c.getComment() != null) {
                    doAddColumnComment(stmt, dbTable.getName(), c.getName(), c.getComment());
                }
            }
        }
    }

    /**
     * Stores the comment as an extended property named ColumnDescription on dbo.table.column.
     * Single quotes in the comment are doubled, so it's becomes it''s inside the N'...' literal;
     * table and column names are inserted as given.
     */
    private void doAddColumnComment(Statement stmt, String tableName, String columnName, String comment) throws SQLException {
        StringBuilder sql = new StringBuilder("sp_addextendedproperty @name='ColumnDescription', ");
        sql.append("@value=N'").append(comment.replaceAll("'", "''")).append("', ");
        sql.append("@level0type='SCHEMA', @level0name=N'dbo', ");
        sql.append("@level1type=N'TABLE', @level1name=N'").append(tableName).append("', ");
        sql.append("@level2type=N'COLUMN', @level2name=N'").append(columnName).append("'");
        logger.trace("{}: {}", dbName, sql.toString());
        stmt.executeUpdate(sql.toString());
    }

    /**
     * Removes the ColumnDescription property from the column; callers read the current comment
     * first and only call this when one exists.
     */
    private void doDeleteColumnComment(Statement stmt, String tableName, String columnName) throws SQLException {
        StringBuilder sql = new StringBuilder("sp_dropextendedproperty @name='ColumnDescription', ");
        sql.append("@level0type='SCHEMA', @level0name=N'dbo', ");
        sql.append("@level1type=N'TABLE', @level1name=N'").append(tableName).append("', ");
        sql.append("@level2type=N'COLUMN', @level2name=N'").append(columnName).append("'");
        logger.trace("{}: {}", dbName, sql.toString());
        stmt.executeUpdate(sql.toString());
    }

    /**
     * Runs two queries: the first turns the table name into its object id, the second joins
     * sys.columns to the ColumnDescription extended property for the named column. The result is
     * the cast text of the first row, or null when no row comes back, which callers treat as the
     * column having no comment.
     */
    private String doGetColumnComment(Statement stmt, String tableName, String columnName) throws SQLException {
        StringBuilder sql = new StringBuilder("select object_id('");
        sql.append(tableName).append("')");
        logger.trace("{}: {}", dbName, sql);
        Long objectId;
        try (ResultSet rs = stmt.executeQuery(sql.toString())) {
            if (rs.next()) {
                objectId = rs.getLong(1);
            } else {
                throw new IllegalArgumentException("Object id for table " + tableName + " not found");
            }
        }
        if (objectId == null) {
            throw new IllegalArgumentException("Table ID " + tableName + " not found!");
        }
        // The join is limited to properties named ColumnDescription whose minor id is the column
        // id, and only the named column of this table is selected.
        sql = new StringBuilder("select cast(extended_properties.value as nvarchar) from sys.columns columns ");
        sql.append("left join sys.extended_properties on columns.column_id = extended_properties.minor_id ");
        sql.append("and extended_properties.name = 'ColumnDescription' ");
        sql.append("where columns.object_id = ").append(objectId);
        sql.append("and extended_properties.major_id = columns.object_id ");
        sql.append("and columns.name='").append(columnName).append("'");
        logger.trace("{}: {}", dbName, sql);
        try (ResultSet rs = stmt.executeQuery(sql.toString())) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Emits a named FOREIGN KEY clause that fits both inside CREATE TABLE and after ALTER TABLE
     * ... ADD. Local columns come from DBColumn names and referenced columns from plain strings,
     * each double-quoted and comma-separated in list order.
     */
    private void appendCreateFkRecordStmt(StringBuilder sql, DBForeignKey key) {
        sql.append("CONSTRAINT \"").append(key.getName()).append("\" FOREIGN KEY (");
        for (int i = 0; i < key.getColumns().size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("\"").append(key.getColumns().get(i).getName()).append("\"");
        }
        sql.append(") REFERENCES \"").append(key.getFkTableName()).append("\" (");
        for (int i = 0; i < key.getFkColumns().size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("\"").append(key.getFkColumns().get(i)).append("\"");
        }
        // The single model constraint drives both rules: CASCADE gives ON DELETE CASCADE ON UPDATE
        // CASCADE, and any other value gives NO ACTION for both.
        sql.append(") ON DELETE ");
        if (key.getConstraint() == DBForeignKey.Constraint.CASCADE) {
            sql.append("CASCADE");
        } else {
            sql.append("NO ACTION");
        }
        sql.append(" ON UPDATE ");
        if (key.getConstraint() == DBForeignKey.Constraint.CASCADE) {
            sql.append("CASCADE");
        } else {
            sql.append("NO ACTION");
        }
    }

    /**
     * For two columns a and b this writes "a","b" with no surrounding parentheses, which callers
     * add; an empty list writes nothing.
     */
    private void appendColumnsList(StringBuilder sql, List<DBColumn> columns) {
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append("\"").append(columns.get(i).getName()).append("\"");
        }
    }

    /**
     * Writes one column definition: quoted name, SQL type, size, then NULL or NOT NULL. With alter
     * set to true it stops there, since SQL Server's ALTER COLUMN takes no DEFAULT or IDENTITY
     * clause; alterColumn adds the default as a separate constraint.
     */
    private void appendCreateColumnStmt(StringBuilder sql, boolean alter, DBColumn newColumn) {
        sql.append("\"");
        sql.append(newColumn.getName());
        sql.append("\" ");
        sql.append(convertColumnType(newColumn.getType()));
        if (newColumn.getType() == DBColumn.Type.string) {
            // Strings fall back to nvarchar(4000) when the model has no length; a length of 100
            // gives nvarchar(100).
            sql.append("(").append(newColumn.getLength() == null ? 4000 : newColumn.getLength()).append(")");
        } else if (newColumn.getType() == DBColumn.Type.blob) {
            // Blobs are written as varbinary(max) whatever length the model holds.
            sql.append("(max)");
        }
        if (!newColumn.isNullable()) {
            sql.append(" NOT");
        }
        sql.append(" NULL");

        if (alter) {
            return;
        }

        // An IDENTITY column gets no DEFAULT clause, since its values are generated by the server.
        if (newColumn.isAutoIncrement()) {
            sql.append(" IDENTITY");
        } else {
            appendColumnDefaultValue(sql, newColumn);
        }
    }

    /**
     * Numeric types other than real are written bare, so a default of 5 gives DEFAULT 5; real and
     * all non-numeric types are quoted with inner quotes doubled, so it's gives DEFAULT 'it''s'. A
     * null default writes DEFAULT NULL on a nullable column and nothing on a NOT NULL column.
     */
    private void appendColumnDefaultValue(StringBuilder sql, DBColumn column) {
        if (column.getDefaultValue() != null) {
            sql.append(" DEFAULT ");
            if (column.getType().isNumeric() && column.getType() != DBColumn.Type.real) {
                sql.append(column.getDefaultValue());
                sql.append(" ");
            } else {
                sql.append("'");
                sql.append(column.getDefaultValue().toString().replaceAll("'", "''"));
                sql.append("' ");
            }
        } else if (column.isNullable()) {
            sql.append(" DEFAULT NULL");
        }
    }

    /**
     * Issues a single DROP TABLE for the quoted table name and nothing else.
     */
    @Override
    public void dropTable(DBTable table) throws SQLException {
        StringBuilder sql = new StringBuilder("drop table \"");
        sql.append(table.getName()).append("\"");
        try (Statement stmt = connection.createStatement()) {
            logger.trace("{}: {}", dbName, sql);
            stmt.executeUpdate(sql.toString());
        }
    }

    /**
     * Adds the column in create mode, so IDENTITY or DEFAULT clauses are included, then attaches
     * the comment through the same Statement when the model has one.
     */
    @Override
    public void addColumn(DBTable dbTable, DBColumn dbColumn) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            StringBuilder sql = new StringBuilder("alter table \"");
            sql.append(dbTable.getName()).append("\" add ");
            appendCreateColumnStmt(sql, false, dbColumn);
            logger.trace("{}: {}", dbName, sql);
            stmt.executeUpdate(sql.toString());
            if (dbColumn.getComment() != null) {
                doAddColumnComment(stmt, dbTable.getName(), dbColumn.getName(), dbColumn.getComment());
            }
        }
    }

    @Override
    public void alterColumn(DBTable dbTable, DBColumn dbColumn) throws SQLException {
        // Collects the non-primary indexes that cover this column. They are dropped before the column
        // is altered and recreated with the same names and columns afterwards, because SQL Server
        // will not alter a column that an index depends on.
        List<DBIndex> dependentIndexes = new ArrayList<>();
        for (DBIndex idx : dbTable.getIndexes()) {
            if (idx.getType() == DBIndex.Type.primary) {
                continue;
            }
            // Matching is by exact column name, and the break keeps an index from being added
            // twice when several of its columns match.
            for (DBColumn c : idx.getColumns()) {
                if (c.getName().equals(dbColumn.getName())) {
                    dependentIndexes.add(idx);
                    break;
                }
            }
        }
        try (Statement stmt = connection.createStatement()) {

            for (DBIndex idx : dependentIndexes) {
                doDropIndex(stmt, dbTable.getName(), idx.getName());
            }

            // Existing default constraints on the column are removed before the change, and a new
            // one is added further down from the model's default, so afterwards the column carries
            // only the model's default.
            deleteColumnDefaultConstraints(stmt, dbTable.getName(), dbColumn.getName());

            StringBuilder sql = new StringBuilder("alter table \"");
            sql.append(dbTable.getName());
            // NOCHECK CONSTRAINT ALL suspends foreign key and check constraint enforcement on the
            // table while the column changes; it is paired with the WITH CHECK CHECK statement
            // below.
            sql.append("\" NOCHECK CONSTRAINT ALL");
            logger.trace("{}: {}", dbName, sql);
            stmt.executeUpdate(sql.toString());

            sql = new StringBuilder("alter table \"");
            sql.append(dbTable.getName()).append("\" alter column ");
            // Alter mode writes only type, size and nullability.
            appendCreateColumnStmt(sql, true, dbColumn);
            logger.trace("{}: {}", dbName, sql);
            stmt.executeUpdate(sql.toString());

            // This is the same condition under which appendColumnDefaultValue writes a DEFAULT
            // clause, so the constraint is only created when it has a body. Its name follows
            // DF_table__column_; for table users and column age it is DF_users__age_.
            if (dbColumn.getDefaultValue() != null || dbColumn.isNullable()) {
                sql = new StringBuilder("alter table \"");
                sql.append(dbTable.getName()).append("\" add constraint \"DF_");
                sql.append(dbTable.getName()).append("__").append(dbColumn.getName()).append("_\" ");
                appendColumnDefaultValue(sql, dbColumn);
                sql.append(" for \"");
                sql.append(dbColumn.getName()).append("\"");
                logger.trace("{}: {}", dbName, sql);
                stmt.executeUpdate(sql.toString());
            }

            sql = new StringBuilder("alter table \"");
            sql.append(dbTable.getName());
            // WITH CHECK CHECK CONSTRAINT ALL turns the constraints back on and validates existing
            // rows against them, so rows that break a constraint make this statement fail.
            sql.append("\" WITH CHECK CHECK CONSTRAINT ALL");
            logger.trace("{}: {}", dbName, sql);
            stmt.executeUpdate(sql.toString());

            // Indexes are rebuilt only once the column type is final, with the same names,
            // uniqueness and column order as before.
            for (DBIndex idx : dependentIndexes) {
                doAddIndex(stmt, dbTable.getName(), idx.getName(), idx.getType() == DBIndex.Type.unique, idx.getColumns());
            }

            // The stored comment is compared with the model's; equal values, including both null,
            // leave the property untouched, otherwise the old property is removed before the new
            // one is added.
            String currentComment = doGetColumnComment(stmt, dbTable.getName(), dbColumn.getName());
            if (!Objects.equals(currentComment, dbColumn.getComment())) {
                if (currentComment != null) {
                    doDeleteColumnComment(stmt, dbTable.getName(), dbColumn.getName());
                }
                if (dbColumn.getComment() != null) {
                    doAddColumnComment(stmt, dbTable.getName(), dbColumn.getName(), dbColumn.getComment());
                }
            }
        }
    }

    /**
     * Looks up the foreign key constraints declared on the table in dbo of this catalog, then
     * drops each by name. Names are collected in full first, so the metadata result set and
     * prepared statement are closed before any drop runs.
     */
    protected void dropTableForeignKeys(String tableName) throws SQLException {
        List<String> keys = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement("select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS " +
                "where TABLE_CATALOG=? and TABLE_SCHEMA='dbo' and TABLE_NAME=? " +
                "and CONSTRAINT_TYPE='FOREIGN KEY'")) {
            pstmt.setString(1, dbName);
            pstmt.setString(2, tableName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    keys.add(rs.getString("CONSTRAINT_NAME"));
                }
            }
        }
        try (Statement stmt = connection.createStatement()) {
            for (String fk : keys) {
                StringBuilder sql = new StringBuilder("alter table \"");
                sql.append(tableName).append("\" drop constraint ").append(fk);
                logger.trace("{}: {}", dbName, sql);
                stmt.executeUpdate(sql.toString());
            }
        }
    }

    /**
     * Drops the foreign keys of all tables before dropping any table, so the DROP TABLE loop can
     * go in any order without one table's keys blocking another.
     */
    @Override
    public void eraseDatabase() throws SQLException {
        List<String> tableNames = getAllTablesNames();
        try (Statement stmt = connection.createStatement()) {
            for (String tableName : tableNames) {
                dropTableForeignKeys(tableName);
            }
            for (String tableName : tableNames) {
                StringBuilder sql = new StringBuilder("DROP TABLE \"");
                sql.append(tableName).append("\"");
                logger.trace("{}: {}", dbName, sql);
                stmt.executeUpdate(sql.toString());
            }
        }
    }

    /**
     * Shared by createTable, addIndex and alterColumn; unique selects CREATE UNIQUE INDEX, and the
     * columns keep their list order.
     */
    private void doAddIndex(Statement stmt, String tableName, String indexName, boolean unique, List<DBColumn> columns) throws SQLException {
        StringBuilder sql = new StringBuilder("create ");
        if (unique) {
            sql.append("unique ");
        }
        sql.append("index \"").append(indexName).append("\" on \"").append(tableName).append("\" (");
        appendColumnsList(sql, columns);
        sql.append(")");
        logger.trace("{}: {}", dbName, sql);
        stmt.executeUpdate(sql.toString());
    }

    /**
     * A primary key can only be created together with its table here, so a primary index is
     * rejected before any SQL runs.
     */
    @Override
    public void addIndex(DBTable dbTable, DBIndex dbIndex) throws SQLException {
        if (dbIndex.getType() == DBIndex.Type.primary) {
            throw new SQLException("Impossible to add primary key");
        }
        try (Statement stmt = connection.createStatement()) {
            doAddIndex(stmt, dbTable.getName(), dbIndex.getName(), dbIndex.getType() == DBIndex.Type.unique, dbIndex.getColumns());
        }
    }

    /**
     * Appends the same constraint text that createTable uses inline, placed after ALTER TABLE ...
     * ADD.
     */
    @Override
    public void addForeignKey(DBTable table, DBForeignKey key) throws SQLException {
        StringBuilder sql = new StringBuilder("alter table \"");
        sql.append(table.getName()).append("\" add ");
        appendCreateFkRecordStmt(sql, key);
        logger.trace("{}: {}", dbName, sql);
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(sql.toString());
        }
    }

    /**
     * SQL Server's DROP INDEX needs the table as well as the index name, as in drop index "ix" on
     * "t".
     */
    private void doDropIndex(Statement stmt, String tableName, String indexName) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("drop index \"").append(indexName).append("\"");
        sql.append(" on \"").append(tableName).append("\"");
        logger.trace("{}: {}", dbName, sql);
        stmt.executeUpdate(sql.toString());
    }

    /**
     * Rejects primary indexes; any other index is dropped by name on its table.
     */
    @Override
    public void dropIndex(DBTable dbTable, DBIndex index) throws SQLException {
        if (index.getType() == DBIndex.Type.primary) {
            throw new SQLException("It's impossible to drop primary key");
        }
        try (Statement stmt = connection.createStatement()) {
            doDropIndex(stmt, dbTable.getName(), index.getName());
        }
    }

    /**
     * Drops the foreign key by its quoted constraint name.
     */
    @Override
    public void dropForeignKey(DBTable dbTable, DBForeignKey key) throws SQLException {
        StringBuilder sql = new StringBuilder("alter table \"");
        sql.append(dbTable.getName()).append("\" drop constraint \"").append(key.getName()).append("\"");
        logger.trace("{}: {}", dbName, sql);
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(sql.toString());
        }
    }

    /**
     * Removes every model index and foreign key that uses the column, then the column comment and
     * default constraints, then the column itself, since SQL Server will not drop a column an
     * index, foreign key or default constraint still uses. An index of type primary containing the
     * column makes dropIndex throw, so such a column cannot be dropped through this method.
     */
    @Override
    public void dropColumn(DBTable dbTable, DBColumn column) throws SQLException {
        for (DBIndex index : dbTable.getIndexes()) {
            for (DBColumn c : index.getColumns()) {
                if (c.getName().equals(column.getName())) {
                    dropIndex(dbTable, index);
                    break;
                }
            }
        }
        for (DBForeignKey fk : dbTable.getForeignKeys()) {
            for (DBColumn c : fk.getColumns()) {
                if (c.getName().equals(column.getName())) {
                    dropForeignKey(dbTable, fk);
                    break;
                }
            }
        }

        // The comment is read first so the drop procedure runs only when a property exists.
        try (Statement stmt = connection.createStatement()) {
            if (doGetColumnComment(stmt, dbTable.getName(), column.getName()) != null) {
                doDeleteColumnComment(stmt, dbTable.getName(), column.getName());
            }
            deleteColumnDefaultConstraints(stmt, dbTable.getName(), column.getName());

            StringBuilder sql = new StringBuilder("alter table \"");
            sql.append(dbTable.getName()).append("\" drop column \"")
                    .append(column.getName()).append("\"");
            logger.trace("{}: {}", dbName, sql);
            stmt.executeUpdate(sql.toString());
        }
    }

    /**
     * Finds default constraints by joining sys.tables, sys.default_constraints and sys.columns on
     * table and column name, then drops each one. Names go into a set before any drop so the
     * result set is closed before the Statement is reused; when nothing matches, no statement
     * runs.
     */
    private void deleteColumnDefaultConstraints(Statement stmt, String tableName, String columnName) throws SQLException {
        Set<String> defaultConstraints = new HashSet<>();
        StringBuilder sql = new StringBuilder("select dc.name ");
        sql.append("from sys.tables t ");
        sql.append("join sys.default_constraints dc on dc.parent_object_id=t.object_id ");
        sql.append("join sys.columns c on c.object_id=t.object_id and c.column_id = dc.parent_column_id ");
        sql.append("where t.name='").append(tableName).append("' and c.name='").append(columnName).append("'");
        logger.trace("{}: {}", dbName, sql);
        try (ResultSet rs = stmt.executeQuery(sql.toString())) {
            while (rs.next()) {
                defaultConstraints.add(rs.getString(1));
            }
        }
        for (String name : defaultConstraints) {
            sql = new StringBuilder("alter table \"");
            sql.append(tableName).append("\" drop constraint \"").append(name).append("\"");
            logger.trace("{}: {}", dbName, sql);
            stmt.executeUpdate(sql.toString());
        }
    }

    /**
     * True when getAllTablesNames finds no table in the dbo schema of this catalog.
     */
    @Override
    public boolean isDatabaseEmpty() throws SQLException {
        return getAllTablesNames().isEmpty();
    }

    /**
     * Asks the JDBC metadata for catalog dbName and schema dbo; the null name pattern and null
     * type array match every name and every table type the driver reports.
     */
    protected List<String> getAllTablesNames() throws SQLException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData dbMetaData = connection.getMetaData();
        try (ResultSet rs = dbMetaData.getTables(dbName, "dbo", null, null)) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }

        return tables;
    }

    /**
     * Returns the table that owns a named constraint in dbo of this catalog, or null when none
     * matches; getTableStructure uses it to find the table a foreign key points to.
     */
    private String getConstraintTable(String constraintName) throws SQLException {
        StringBuilder sql = new StringBuilder("select table_name from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where ");
        sql.append("TABLE_CATALOG='").append(dbName).append("' and ");
        sql.append("table_schema='dbo' and ");
        sql.append("constraint_name='").append(constraintName).append("'");
        logger.trace("{}: {}", dbName, sql);
        try (Statement stmt = connection.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                if (rs.next()) {
                    return rs.getString("table_name");
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Builds the model of one table in a fixed order: object id, identity column, column comments,
     * columns, foreign keys, primary key, then other indexes. Keys and indexes look up the
     * DBColumn objects built in the columns step, so that step must stay before them. Any
     * IllegalArgumentException raised along the way is rethrown with the table name in front.
     */
    @Override
    public DBTable getTableStructure(String tableName) throws SQLException {
        try {
            try (Statement stmt = connection.createStatement()) {

                StringBuilder sql = new StringBuilder("select object_id('");
                sql.append(tableName).append("')");
                logger.trace("{}: {}", dbName, sql);
                long objectId;

                try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                    if (rs.next()) {
                        objectId = rs.getLong(1);
                    } else {
                        throw new IllegalArgumentException("Object id for table " + tableName + " not found");
                    }
                }

                // Only the first identity column is kept; SQL Server allows one per table.
                String autoIncrementColumnName = null;

                sql = new StringBuilder("select name from sys.columns where object_id=");
                sql.append(objectId).append(" and is_identity=1");
                logger.trace("{}: {}", dbName, sql);
                try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                    if (rs.next()) {
                        autoIncrementColumnName = rs.getString(1);
                    }
                }

                // Maps column name to its ColumnDescription text; columns with no property get no
                // entry, so columnComments.get returns null for them.
                Map<String, String> columnComments = new HashMap<>();
                sql = new StringBuilder("select columns.name columnName, cast(extended_properties.value as nvarchar(max)) from sys.columns columns ");
                sql.append("left join sys.extended_properties on columns.column_id = extended_properties.minor_id ");
                sql.append("and extended_properties.name = 'ColumnDescription' ");
                sql.append("where columns.object_id = ").append(objectId);
                sql.append("and extended_properties.major_id = columns.object_id");
                logger.trace("{}: {}", dbName, sql);
                try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                    while (rs.next()) {
                        columnComments.put(rs.getString(1), rs.getString(2));
                    }
                }

                // Columns are read in ORDINAL_POSITION order, so the model keeps the table's
                // column order.
                sql = new StringBuilder("select * from INFORMATION_SCHEMA.COLUMNS where ");
                sql.append("TABLE_CATALOG='").append(dbName).append("' and ");
                sql.append("TABLE_SCHEMA='dbo' and ");
                sql.append("TABLE_NAME='").append(tableName).append("' order by ORDINAL_POSITION ASC");

                ArrayList<DBColumn> columns = new ArrayList<>();
                ArrayList<DBIndex> indexes = new ArrayList<>();
                ArrayList<DBForeignKey> foreignKeys = new ArrayList<>();
                logger.trace("{}: {}", dbName, sql);
                try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                    while (rs.next()) {
                        String columnName = rs.getString("COLUMN_NAME");
                        // An SQL type outside the known set throws here and stops the whole read.
                        DBColumn.Type type = convertColumnType(rs.getString("DATA_TYPE"));

                        Integer length = null;
                        if (type == DBColumn.Type.string) {
                            // Length is read only for nvarchar columns; for nvarchar(max) the view
                            // reports -1.
                            length = rs.getInt("CHARACTER_MAXIMUM_LENGTH");
                        }

                        Object defaultValue = null;
                        if (rs.getString("COLUMN_DEFAULT") != null) {
                            // A default stored as ('abc') yields abc; a default in any other shape
                            // leaves defaultValue null.
                            Matcher m = defValuePattern.matcher(rs.getString("COLUMN_DEFAULT"));
                            if (m.matches()) {
                                // Doubled quotes are collapsed, so ('it''s') becomes it's before
                                // conversion.
                                String defValueString = m.group(1).replaceAll("\\'", "'").replaceAll("''", "'");
                                // The literal is converted to the Java class of the model type;
                                // blob, clob, date and dateTime have no case, so their defaults
                                // stay null. A literal that does not parse as a number throws
                                // NumberFormatException.
                                switch (type) {
                                    case long_integer:
                                        defaultValue = Long.parseLong(defValueString);
                                        break;
                                    case integer:
                                        defaultValue = Integer.parseInt(defValueString);
                                        break;
                                    case tinyInt:
                                        defaultValue = Short.parseShort(defValueString);
                                        break;
                                    case bit:
                                        // Only the exact text 1 reads as true; 0 or anything else
                                        // reads as false.
                                        defaultValue = defValueString.equals("1");
                                        break;
                                    case real:
                                        defaultValue = Double.parseDouble(defValueString);
                                        break;
                                    case string:
                                        defaultValue = defValueString;
                                        break;
                                }
                            }
                        }

                        // Nullability comes from IS_NULLABLE compared case-insensitively with YES,
                        // and auto increment is true only for the identity column found earlier.
                        columns.add(new DBColumn(
                                columnName,
                                type,
                                defaultValue,
                                length,
                                columnComments.get(columnName),
                                rs.getString("IS_NULLABLE").equalsIgnoreCase("YES"),
                                columnName.equals(autoIncrementColumnName)
                        ));
                    }
                }

                // Constraint name to ordered column names for every key on this table, primary and
                // foreign alike; used both to filter foreign keys and to resolve the primary key.
                Map<String, List<String>> keyColumns = getTableConstraintsColumns(tableName);

                sql = new StringBuilder("select * from INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS where ");
                sql.append("CONSTRAINT_CATALOG='").append(dbName).append("' and ");
                sql.append("CONSTRAINT_SCHEMA='dbo'");
                logger.trace("{}: {}", dbName, sql);
                // REFERENTIAL_CONSTRAINTS lists foreign keys for the whole catalog, so a key is
                // kept only when its name is among this table's constraints.
                try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                    while (rs.next()) {
                        String fkName = rs.getString("CONSTRAINT_NAME");
                        if (!keyColumns.containsKey(fkName)) {
                            continue;
                        }
                        // UNIQUE_CONSTRAINT_NAME names the key on the referenced side, and the
                        // table owning it becomes the foreign key's target.
                        String pkName = rs.getString("UNIQUE_CONSTRAINT_NAME");

                        String refTableName = getConstraintTable(pkName);

                        if (refTableName == null) {
                            throw new IllegalArgumentException("Table for foreign key " + fkName + " not found");
                        }
                        if (!keyColumns.containsKey(fkName)) {
                            throw new IllegalArgumentException("Columns for foreign key " + fkName + " not found");
                        }
                        List<DBColumn> fkColumns = new ArrayList<>();
                        for (String columnName : keyColumns.get(fkName)) {
                            boolean found = false;
                            for (DBColumn c : columns) {
                                // Foreign key columns are matched ignoring case, whereas primary
                                // key and index columns below are matched exactly.
                                if (c.getName().equalsIgnoreCase(columnName)) {
                                    found = true;
                                    fkColumns.add(c);
                                    break;
                                }
                            }
                            if (!found) {
                                throw new IllegalArgumentException("Column " + columnName + " specified in FK " + fkName + " not found");
                            }
                        }
                        // The referenced column names come from the referenced table's own key
                        // usage, in ordinal order.
                        List<String> fkRefColumns = getTableConstraintsColumns(refTableName).get(pkName);
                        if (fkRefColumns == null || fkRefColumns.isEmpty()) {
                            throw new IllegalArgumentException("PK " + rs.getString("UNIQUE_CONSTRAINT_NAME") + " referenced by FK " + fkName + " not found");
                        }
                        foreignKeys.add(new DBForeignKey(fkName, fkColumns, refTableName, fkRefColumns,
                                rs.getString("DELETE_RULE").equalsIgnoreCase("CASCADE") ?
                                        DBForeignKey.Constraint.CASCADE : DBForeignKey.Constraint.RESTRICT));
                    }
                }

                sql = new StringBuilder("select CONSTRAINT_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS ");
                sql.append("where CONSTRAINT_TYPE='PRIMARY KEY' and CONSTRAINT_SCHEMA='dbo' and ");
                sql.append("TABLE_NAME='").append(tableName).append("'");
                logger.trace("{}: {}", dbName, sql);
                try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                    // Only the first row is used, as a table has at most one primary key; its
                    // columns come from keyColumns and must all exist among the columns read
                    // above.
                    if (rs.next()) {
                        String pkName = rs.getString(1);
                        if (!keyColumns.containsKey(pkName)) {
                            throw new IllegalArgumentException("Primary key " + pkName + " not found in global constraints list");
                        }

                        List<DBColumn> pkColumns = new ArrayList<>();
                        for (String cName : keyColumns.get(pkName)) {
                            DBColumn pkColumn = null;
                            for (DBColumn c : columns) {
                                if (c.getName().equals(cName)) {
                                    pkColumn = c;
                                    break;
                                }
                            }
                            if (pkColumn == null) {
                                throw new IllegalArgumentException("Column '" + cName + "' not found");
                            }
                            pkColumns.add(pkColumn);
                        }
                        indexes.add(new DBIndex(pkName, pkColumns, DBIndex.Type.primary));
                    }
                }

                // Lists each column of each non-primary index on this table, ordered by
                // key_ordinal so each index's columns come out in key order.
                sql = new StringBuilder("SELECT ");
                sql.append("   b.name index_name, d.name column_name, b.is_unique ");
                sql.append("FROM ");
                sql.append("     sys.tables a, ");
                sql.append("sys.indexes b, ");
                sql.append("sys.index_columns c, ");
                sql.append("sys.columns d ");
                sql.append("WHERE ");
                sql.append("    a.object_id = b.object_id ");
                sql.append("AND ");
                sql.append("      b.object_id = c.object_id ");
                sql.append("AND ");
                sql.append("      b.index_id = c.index_id ");
                sql.append("AND ");
                sql.append("      c.object_id = d.object_id ");
                sql.append("AND ");
                sql.append("      c.column_id = d.column_id and ");
                sql.append("      b.is_primary_key=0 ");
                sql.append("and a.object_id=").append(objectId).append(" order by c.key_ordinal");
                logger.trace("{}: {}", dbName, sql);

                // Rows are grouped by index name; an index on (b, a) ends up as its name mapped to
                // [b, a]. Uniqueness is taken from the first row seen for each index.
                Map<String, List<String>> indexesColumns = new HashMap<>();
                Set<String> uniqueIndexs = new HashSet<>();

                try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                    while (rs.next()) {
                        String indexName = rs.getString(1);
                        List<String> indexColumns = indexesColumns.get(indexName);
                        if (indexColumns == null) {
                            indexColumns = new ArrayList<>();
                            indexesColumns.put(indexName, indexColumns);
                            if (rs.getInt(3) == 1) {
                                uniqueIndexs.add(indexName);
                            }
                        }
                        indexColumns.add(rs.getString(2));
                    }
                }

                // Iteration follows HashMap order, so secondary indexes come after the primary
                // index in no defined order among themselves.
                for (Map.Entry<String, List<String>> indexEntry : indexesColumns.entrySet()) {
                    List<DBColumn> indexColumns = new ArrayList<>();
                    for (String columnName : indexEntry.getValue()) {
                        DBColumn indexColumn = null;
                        for (DBColumn c : columns) {
                            if (c.getName().equals(columnName)) {
                                indexColumn = c;
                                break;
                            }
                        }
                        if (indexColumn == null) {
                            throw new IllegalArgumentException("Column '" + columnName + "' of index '" + indexEntry.getKey() + "' not found");
                        }
                        indexColumns.add(indexColumn);
                    }

                    indexes.add(new DBIndex(indexEntry.getKey(), indexColumns, uniqueIndexs.contains(indexEntry.getKey()) ?
                            DBIndex.Type.unique : DBIndex.Type.index));
                }

                return new DBTable(tableName, columns, indexes, foreignKeys);
            }
        } catch (IllegalArgumentException ex) {
            // The failure is rethrown with the table name in the message; getDbStructure turns it
            // into an SQLException.
            throw new IllegalArgumentException("Can't get table '" + tableName + "' structure: " + ex.getMessage());
        }
    }

    /**
     * Groups KEY_COLUMN_USAGE rows by constraint name in ORDINAL_POSITION order, so a composite
     * key on (a, b) maps to [a, b]. A table with no keys gives an empty map.
     */
    private Map<String, List<String>> getTableConstraintsColumns(String tableName) throws SQLException {
        Map<String, List<String>> keyColumns = new HashMap<>();
        try (Statement stmt = connection.createStatement()) {
            StringBuilder sql = new StringBuilder("select * from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where ");
            sql.append("TABLE_CATALOG='").append(dbName).append("' and ");
            sql.append("TABLE_SCHEMA='dbo' and ");
            sql.append("TABLE_NAME='").append(tableName).append("' order by ORDINAL_POSITION ASC");
            logger.trace("{}: {}", dbName, sql);
            try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                while (rs.next()) {
                    List<String> columnNames = keyColumns.get(rs.getString("CONSTRAINT_NAME"));
                    if (columnNames == null) {
                        columnNames = new ArrayList<>();
                        keyColumns.put(rs.getString("CONSTRAINT_NAME"), columnNames);
                    }
                    columnNames.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        return keyColumns;
    }

    /**
     * Reads every dbo table through getTableStructure; an IllegalArgumentException from any table
     * becomes an SQLException carrying the same message and the original as cause.
     */
    @Override
    public DBStructure getDbStructure() throws SQLException {
        List<DBTable> tables = new ArrayList<>();

        try {
            List<String> tableNames = getAllTablesNames();

            for (String tableName : tableNames) {
                tables.add(getTableStructure(tableName));
            }
        } catch (IllegalArgumentException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }

        return new DBStructure(tables);
    }

    /**
     * Every call throws a RuntimeException and no SQL is run.
     */
    @Override
    public void excutePlainSql(String sql) throws SQLException {
        throw new RuntimeException("excutePlainSql for ms sql adapter not implemented");
    }

    /**
     * Table names are wrapped in double quotes, the same quoting used by the DDL built in this
     * class.
     */
    @Override
    protected void appendTableName(StringBuilder sql, String tableName) {
        sql.append("\"").append(tableName).append("\"");
    }

    @Override
    protected void appendColumnName(StringBuilder sql, String columnName) {
        sql.append("\"").append(columnName).append("\"");
    }

    /**
     * Returns the first generated key of the statement's last execution, or 0 when the driver
     * returns no key row.
     */
    @Override
    protected long fetchInsertedRowId(PreparedStatement pstmt) throws SQLException {
        try (ResultSet rs = pstmt.getGeneratedKeys()) {
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns column names in ORDINAL_POSITION order; a table with no columns found gives an empty
     * list.
     */
    @Override
    protected List<String> getTableColumnNames(String tableName) throws SQLException {
        List<String> result = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select * from INFORMATION_SCHEMA.COLUMNS where ");
        sql.append("TABLE_CATALOG='").append(dbName).append("' and ");
        sql.append("TABLE_SCHEMA='dbo' and ");
        sql.append("TABLE_NAME='").append(tableName).append("' order by ORDINAL_POSITION ASC");
        logger.trace("{}: {}", dbName, sql);
        try (Statement stmt = connection.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                while (rs.next()) {
                    result.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        return result;
    }

    /**
     * A null limit, or one with neither limit nor offset, leaves the query untouched.
     */
    @Override
    protected void appendLimitClause(StringBuilder sql, Limit limit) {
        if (limit == null || (limit.getLimit() == null && limit.getOffset() == null)) {
            return;
        }

        // Without an offset, TOP n is inserted after the first upper-case SELECT, and the search
        // is case sensitive. For SELECT * FROM t with limit 10, " TOP " goes in at index 6 and 10
        // at index 11, giving SELECT TOP 10 * FROM t.
        if (limit.getOffset() == null) {

            int n = sql.indexOf("SELECT");
            sql.insert(n + 6, " TOP ");
            sql.insert(n + 11, limit.getLimit());
        } else {
            // SQL Server only accepts OFFSET after an ORDER BY, so ORDER BY 1 is appended when the
            // text has none. With offset 20 and limit 10 the tail becomes ORDER BY 1 OFFSET 20
            // ROWS FETCH FIRST 10 ROWS ONLY; with no limit the FETCH part is left out.
            if (sql.indexOf("ORDER BY") == -1) {
                sql.append(" ORDER BY 1");
            }
            sql.append(" OFFSET ").append(limit.getOffset()).append(" ROWS ");
            if (limit.getLimit() != null) {
                sql.append("FETCH FIRST ").append(limit.getLimit()).append(" ROWS ONLY");
            }
        }
    }

    /**
     * Maps each model type to its SQL Server type name; size suffixes such as (4000) or (max) are
     * added by appendCreateColumnStmt, not here. A type without a case throws.
     */
    protected String convertColumnType(DBColumn.Type type) {
        switch (type) {
            case long_integer: return "bigint";
            case integer: return "int";
            case tinyInt: return "tinyint";
            case bit: return "bit";
            case real: return "real";
            case string: return "nvarchar";
            case blob: return "varbinary";
            case clob: return "ntext";
            case date: return "date";
            case dateTime: return "datetime";
            default: throw new IllegalArgumentException("Unknown data type: " + type);
        }
    }

    /**
     * Inverse of the method above, matched after lowercasing, so NVARCHAR and nvarchar both give
     * string. Every name the method above produces maps back to the model type it came from.
     */
    protected DBColumn.Type convertColumnType(String sqlType) {
        switch (sqlType.toLowerCase()) {
            case "bigint": return DBColumn.Type.long_integer;
            case "int": return DBColumn.Type.integer;
            case "bit": return DBColumn.Type.bit;
            case "varbinary": return DBColumn.Type.blob;
            case "tinyint": return DBColumn.Type.tinyInt;
            case "real": return DBColumn.Type.real;
            case "nvarchar": return DBColumn.Type.string;
            case "ntext": return DBColumn.Type.clob;
            case "date": return DBColumn.Type.date;
            case "datetime": return DBColumn.Type.dateTime;
            default: throw new IllegalArgumentException("Unknown MS SQL data type: " + sqlType);
        }
    }
}
