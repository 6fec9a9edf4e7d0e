/*
 * Builds SQL text for inserts, updates, deletes, lookups, searches, counts and aggregates over
 * JDBC. Dialect details are left to subclasses through abstract hooks: name quoting, LIMIT syntax,
 * reading generated keys and finding a table's real columns. Each public operation builds its
 * statement in a StringBuilder and collects bind values into a list in the same order as the '?'
 * placeholders it writes. It then binds them through setStatementParameter and runs the statement
 * on the one shared connection. Multi-table queries share a per-query map from upper-cased table
 * name to aliases T0, T1 and so on, and label each selected column "<alias>_<column>" so rows can
 * be split back by table. Condition trees are rendered recursively, with each node wrapped in
 * parentheses.
 */
package com.alterel.tm.dba.impl;

import com.alterel.tm.dba.core.AggregateColumn;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.ManyToOneCondition;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.dba.core.RowFetchListener;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base SQL adapter, provides common behavior for all supported SQL engines.
 */
public abstract class BaseSQLAdapter implements DatabaseAdapter {
    /**
     * Internal database name.
     */
    protected String dbName;

    /**
     * Database connection.
     */
    protected Connection connection;

    /**
     * Logger instance.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Writes ids as literal numbers into the text of getByIds' IN lists; the constructor sets it
     * to a LongValueSerializer, which accepts only Long values.
     */
    protected ValueSerializer idSerializator;

    /**
     * Writes a '?' placeholder for each condition value; the value itself is bound later from the
     * statement values list.
     */
    protected ValueSerializer qmarkSerializator;

    /**
     * Real column names per table, keyed by upper-cased table name, filled lazily by
     * getCachedTableColumnNames and kept for the life of this adapter instance.
     */
    private Map<String, List<String>> cachedTableColumnNames = new HashMap<>();

    /**
     * Keeps the given connection for every operation; all statements of this adapter run on it, so
     * its transaction covers them all until commit or close.
     */
    protected BaseSQLAdapter(Connection connection, String dbName) {
        this.connection = connection;
        this.dbName = dbName;

        this.idSerializator = new LongValueSerializer();
        this.qmarkSerializator = new QMarkSerializator();
    }

    @Override
    public String getDatabaseName() {
        return dbName;
    }

    @Override
    public void close() throws SQLException {
        // Rolls back before closing, so closing without calling commit discards changes still
        // pending on this connection.
        connection.rollback();
        connection.close();
    }

    @Override
    public void commit() throws SQLException {
        connection.commit();
    }

    /**
     * Appends table name to an sql expression. Depending on the DBMS table and field
     * names may be considered case sensitive, so they should be escaped or translated
     * accordingly.
     * @param sql SQL builder instance.
     * @param tableName Table name.
     */
    protected abstract void appendTableName(StringBuilder sql, String tableName);

    /**
     * Appends column name to an sql expression. Depending on the DBMS table and field
     * names may be considered case sensitive, so they should be escaped or translated
     * accordingly.
     * @param sql SQL builder instance.
     * @param columnName Column name.
     */
    protected abstract void appendColumnName(StringBuilder sql, String columnName);

    /**
     * Fetches inserted row id from the database.
     * @return Newly inserted row id.
     */
    protected abstract long fetchInsertedRowId(PreparedStatement pstmt) throws SQLException;

    /**
     * Returns real table column names.
     * @return Column names.
     */
    protected abstract List<String> getTableColumnNames(String tableName) throws SQLException;

    /**
     * Binds one value at 1-based position n. The NULLBINARY marker is bound as a null byte array
     * through setBytes, which gives the driver a binary type for the null; every other value,
     * plain null included, goes through setObject.
     */
    protected void setStatementParameter(PreparedStatement pstmt, int n, Object value) throws SQLException {
        if (value == NULLBINARY)
            pstmt.setBytes(n, null);
        else
            pstmt.setObject(n, value);
    }

    /**
     * Turns the current row into ColumnValues: the column named exactly __id__ becomes the row id,
     * read with getLong, and every other column is stored under its metadata column name via
     * getObject. The cursor must already be on a row; it is not advanced here.
     */
    protected ColumnValues fetchColumnValuesFromResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        ColumnValues columnValues = new ColumnValues();

        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (!meta.getColumnName(i).equals("__id__"))
                columnValues.addColumnValue(meta.getColumnName(i), rs.getObject(i));
            else
                columnValues.setId(rs.getLong(i));
        }

        return columnValues;
    }

    /**
     * Asks the subclass hook for a table's columns once and reuses the answer afterward. The name
     * is upper-cased before both the cache lookup and the hook call, so "users" and "USERS" share
     * one entry and the hook always receives the upper-cased form.
     */
    private List<String> getCachedTableColumnNames(String tableName) throws SQLException {
        String ucName = tableName.toUpperCase();
        List<String> res = cachedTableColumnNames.get(ucName);
        if (res != null) return res;
        res = getTableColumnNames(ucName);
        cachedTableColumnNames.put(ucName, res);
        return res;
    }

    /**
     * Splits one row of a multi-table query by table. Labels written by appendTablesColumnNames or
     * appendAggregateColumnNames, such as T1_FIRST_NAME, match the pattern: T1 is turned back into
     * its table name through the reversed alias map, and FIRST_NAME becomes the column, because
     * the prefix ends at the first underscore after the digits. Other labels fall back to the
     * driver's table and column metadata.
     */
    protected MultiTablesColumnValues fetchTableColumnValuesFromResultSet(ResultSet rs, Map<String, String> reversedTableAliases) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Pattern labelPattern = Pattern.compile("^(T\\d+)_(\\S+)");

        MultiTablesColumnValues columnValues = new MultiTablesColumnValues();

        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String label = meta.getColumnLabel(i);
            Matcher m = labelPattern.matcher(label);
            String tableName, columnName;

            if (m.matches()) {
                // An alias prefix that is missing from the map is kept as the table name itself.
                tableName = reversedTableAliases.containsKey(m.group(1)) ? reversedTableAliases.get(m.group(1)) : m.group(1);
                columnName = m.group(2);
            }
            else {
                // When the driver reports no table name, the empty string groups such columns
                // under one table key.
                if (meta.getTableName(i) != null)
                    tableName = meta.getTableName(i);
                else
                    tableName = "";
                // A missing or empty metadata column name, as drivers may report for computed
                // expressions, falls back to the label.
                if (meta.getColumnName(i) != null && !meta.getColumnName(i).isEmpty())
                    columnName = meta.getColumnName(i);
                else
                    columnName = label;
            }

            // A __id__ column sets that table's id instead of becoming an ordinary value.
            if (!columnName.equals("__id__"))
                columnValues.addColumnValue(tableName, columnName, rs.getObject(i));
            else
                columnValues.setId(tableName, rs.getLong(i));
        }

        return columnValues;
    }

    /**
     * Appends LIMIT MySQL-alike statement to the SQL query.
     * @param sql Target sql expression.
     * @param limit Limit to fetch.
     */
    protected abstract void appendLimitClause(StringBuilder sql, Limit limit);

    /**
     * Appends s one character at a time, upper-casing each; null appends nothing. Used here for
     * the order type keyword.
     */
    protected void appendInUppercase(StringBuilder sql, String s) {
        if (s == null) return;
        for (int i = 0; i < s.length(); i++)
            sql.append(Character.toUpperCase(s.charAt(i)));
    }

    /**
     * Returns the alias for a table within one query and allocates the next one on first sight.
     * The number is the map size, so with an empty map "orders" gets T0, then "customers" gets T1,
     * and "Orders" later still gets T0 because keys are upper-cased. Entries are never removed, so
     * numbers stay unique within one map.
     */
    private String getTableAlias(Map<String, String> aliases, String tableName) {
        String ucName = tableName.toUpperCase();
        if (!aliases.containsKey(ucName))
            aliases.put(ucName, "T" + aliases.size());
        return aliases.get(ucName);
    }

    @Override
    public long insert(String tableName, ColumnValues columnValues) throws SQLException {
        // Rejecting empty values here also guarantees that the column loop leaves a trailing comma
        // for the delete below to remove.
        if (columnValues == null || columnValues.isEmpty())
            throw new IllegalArgumentException("Column values are empty");
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        appendTableName(sql, tableName);
        // The same list drives both the column list and parameter binding, so the nth column
        // always matches the nth '?'. For columns a and b the text becomes INSERT INTO t (a,b)
        // values (?,?), with names shaped by the subclass hooks.
        List<ColumnValues.Entry> cvl = columnValues.toList();
        sql.append(" (");
        for (ColumnValues.Entry e : cvl) {
            appendColumnName(sql, e.getColumnName());
            sql.append(',');
        }
        sql.delete(sql.length() - 1, sql.length());
        sql.append(") values (");
        for (int i = 0; i < cvl.size(); i++) {
            if (i > 0) sql.append(',');
            sql.append('?');
        }
        sql.append(')');
        logger.trace("{}: {}", dbName, sql);
        try (
                PreparedStatement pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
            int n = 1;
            for (ColumnValues.Entry e : cvl) {
                setStatementParameter(pstmt, n, e.getColumnValue());
                n++;
            }
            pstmt.executeUpdate();
            return fetchInsertedRowId(pstmt);
        }
    }

    @Override
    public List<Long> insert(String tableName, List<ColumnValues> values) throws SQLException {
        if (values == null || values.isEmpty())
            throw new IllegalArgumentException("Column values list is empty");
        ArrayList<Long> result = new ArrayList<>(values.size());
        // Rows are inserted one statement at a time in list order, so the returned ids line up
        // with the input list; a failure part-way leaves the earlier rows inserted in the current
        // transaction.
        for (ColumnValues cv : values) result.add(insert(tableName, cv));
        return result;
    }

    /**
     * Writes col1=?,col2=? in toList order, then drops the trailing comma. Callers bind values by
     * iterating toList again and rely on getting the same order; they also check for empty values
     * first.
     */
    protected void appendUpdateSetStatement(StringBuilder sql, ColumnValues columnValues) {
        for (ColumnValues.Entry e : columnValues.toList()) {
            appendColumnName(sql, e.getColumnName());
            sql.append("=?,");
        }
        sql.delete(sql.length() - 1, sql.length());
    }

    /**
     * Appends ORDER clause with given order type.
     * Includes ORDER key word.
     * @param sql Target sql expression.
     * @param orders Order specifications.
     */
    protected void appendOrderClause(StringBuilder sql, List<Order> orders, Map<String, String> tableAliases) {
        // No orders means no ORDER BY clause at all.
        if (orders == null || orders.isEmpty())
            return;
        sql.append(" ORDER BY ");
        for (Order o : orders) {
            // A table prefix is written only in multi-table queries, where an alias map is passed;
            // in single-table queries a column's table name is ignored. Each item is the column, a
            // space and the upper-cased order type.
            if (o.getColumn().getTableName() != null && tableAliases != null) {
                sql.append(getTableAlias(tableAliases, o.getColumn().getTableName()));
                sql.append('.');
            }
            appendColumnName(sql, o.getColumn().getColumnName());
            sql.append(' ');
            appendOrderType(sql, o.getType());
            sql.append(',');
        }
        sql.delete(sql.length() - 1, sql.length());
    }

    /**
     * Same shape as the ORDER clause without a direction: prefix with the table alias only when
     * both a table name and an alias map exist, separate with commas, drop the trailing one.
     */
    protected void appendGroupByClause(StringBuilder sql, List<ColumnRef> groupBy, Map<String, String> tableAliases) {
        if (groupBy == null || groupBy.isEmpty()) return;
        sql.append(" GROUP BY ");
        for (ColumnRef c : groupBy) {
            if (c.getTableName() != null && tableAliases != null) {
                sql.append(getTableAlias(tableAliases, c.getTableName()));
                sql.append('.');
            }
            appendColumnName(sql, c.getColumnName());
            sql.append(',');
        }
        sql.delete(sql.length() - 1, sql.length());
    }

    /**
     * Renders one join line: keyword, table, its alias, then ON and the join condition. The alias
     * is allocated here if the table has none yet. The condition's bind values are appended to
     * statementValues now, so they come before those of the later WHERE clause, just as their
     * placeholders do in the text.
     */
    protected void appendJoinClause(StringBuilder sql, JoinCondition join, Map<String, String> tableAliases, List<Object> statementValues) {
        sql.append('\n');
        switch (join.getType()) {
            case inner:
                sql.append("JOIN ");
                break;
            case left_outer:
                sql.append("LEFT OUTER JOIN ");
                break;
            case right_outer:
                sql.append("RIGHT OUTER JOIN ");
                break;
            default:
                // Any other join type fails before the statement is prepared.
                throw new IllegalArgumentException("Unknown join type: " + join.getType());
        }
        appendTableName(sql, join.getTableName());
        sql.append(' ');
        sql.append(getTableAlias(tableAliases, join.getTableName()));
        sql.append(" ON ");
        appendConditionAndValues(sql, statementValues, join.getCondition(), tableAliases);
    }

    /**
     * Appends order type keyword.
     * @param sql Target sql expression.
     * @param type Type to add.
     */
    protected void appendOrderType(StringBuilder sql, Order.Type type) {
        // The constant's name, upper-cased, is written directly as the SQL direction keyword.
        appendInUppercase(sql, type.name());
    }

    @Override
    public int update(String tableName, long id, ColumnValues columnValues) throws SQLException {
        // Empty values return 0 without touching the database.
        if (columnValues.isEmpty())
            return 0;
        StringBuilder sql = new StringBuilder("update ");
        appendTableName(sql, tableName);
        sql.append(" SET ");
        appendUpdateSetStatement(sql, columnValues);
        sql.append(" WHERE ");
        // Rows are matched on the __id__ column.
        appendColumnName(sql, "__id__");
        sql.append("=?");
        logger.trace("{}: {}", dbName, sql);
        try (
                PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            int n = 1;
            // SET values take positions 1..k in toList order and the id takes position k+1; with
            // two columns the id is bound at 3.
            for (ColumnValues.Entry e : columnValues.toList())
                setStatementParameter(pstmt, n++, e.getColumnValue());
            pstmt.setLong(n, id);
            return pstmt.executeUpdate();
        }
    }

    @Override
    public int update(String tableName, Collection<Long> ids, ColumnValues columnValues) throws SQLException {
        // Returns 0 without a query when there is nothing to set or no ids.
        if (columnValues.isEmpty()) return 0;
        if (ids == null || ids.isEmpty()) return 0;
        StringBuilder sql = new StringBuilder("UPDATE ");
        appendTableName(sql, tableName);
        sql.append(" SET ");
        appendUpdateSetStatement(sql, columnValues);
        sql.append(" WHERE ");
        appendColumnName(sql, "__id__");
        sql.append("=?");
        // One statement with a batch entry per id, logged once together with the batch size.
        logger.trace("{}: BATCH ({}) {}", dbName, ids.size(), sql);
        try (
                PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            int n = 1;
            for (ColumnValues.Entry e : columnValues.toList())
                setStatementParameter(pstmt, n++, e.getColumnValue());
            // Under JDBC, the SET parameters bound once stay in force across addBatch calls, so
            // only the id slot is rebound for each entry. With two columns and ids 5 and 7, each
            // entry binds its id at position 3.
            for (Long id : ids) {
                pstmt.setLong(n, id);
                pstmt.addBatch();
            }
            // The result is the sum of the per-entry update counts reported by the driver.
            int[] rows = pstmt.executeBatch();
            int res = 0;
            for (int i : rows) res += i;
            return res;
        }
    }

    @Override
    public int update(String tableName, Condition condition, ColumnValues columnValues) throws SQLException {
        if (columnValues.isEmpty())
            return 0;
        StringBuilder sql = new StringBuilder("UPDATE ");
        appendTableName(sql, tableName);
        sql.append(" SET ");
        // The SET values go in first, so their positions 1..k precede the placeholders the
        // condition adds next.
        List<Object> statementValues = new ArrayList<>();
        appendUpdateSetStatement(sql, columnValues);
        for (ColumnValues.Entry e : columnValues.toList())
            statementValues.add(e.getColumnValue());
        // A null condition adds no WHERE clause, so every row of the table is updated.
        if (condition != null) {
            sql.append(" WHERE ");
            appendConditionAndValues(sql, statementValues, condition, null);
        }
        logger.trace("{}: {}", dbName, sql);
        try (
                PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < statementValues.size(); i++)
                setStatementParameter(pstmt, i+1, statementValues.get(i));
            return pstmt.executeUpdate();
        }
    }

    @Override
    public int delete(String tableName, long id) throws SQLException {
        // Deletes the row whose __id__ equals id and returns the driver's affected-row count,
        // which is 0 when no row matched.
        StringBuilder sql = new StringBuilder("delete from ");
        appendTableName(sql, tableName);
        sql.append(" WHERE ");
        appendColumnName(sql, "__id__");
        sql.append("=?");
        logger.trace("{}: {}", dbName, sql);
        try (
                PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            pstmt.setLong(1, id);
            return pstmt.executeUpdate();
        }
    }

    @Override
    public int delete(String tableName, Collection<Long> ids) throws SQLException {
        // Reuses one prepared DELETE with a batch entry per id, rebinding only position 1, and
        // returns the sum of the driver's per-entry counts.
        StringBuilder sql = new StringBuilder("delete from ");
        appendTableName(sql, tableName);
        sql.append(" WHERE ");
        appendColumnName(sql, "__id__");
        sql.append("=?");
        logger.trace("{}: BATCH ({}) {}", dbName, ids.size(), sql);
        try (
                PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (Long id : ids) {
                pstmt.setLong(1, id);
                pstmt.addBatch();
            }
            int[] rows = pstmt.executeBatch();
            int res = 0;
            for (int i : rows) res += i;
            return res;
        }
    }

    @Override
    public int delete(String tableName, Condition condition) throws SQLException {
        StringBuilder sql = new StringBuilder("delete from ");
        appendTableName(sql, tableName);
        List<Object> statementValues = new ArrayList<>();
        // A null condition adds no WHERE clause, so every row of the table is deleted.
        if (condition != null) {
            sql.append(" WHERE ");
            appendConditionAndValues(sql, statementValues, condition, null);
        }
        logger.trace("{}: {}", dbName, sql);
        try (
                PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < statementValues.size(); i++)
                setStatementParameter(pstmt, i+1, statementValues.get(i));
            return pstmt.executeUpdate();
        }
    }

    @Override
    public ColumnValues getById(String tableName, long id) throws SQLException {
        // Null columns select every column.
        return getById(tableName, id, null);
    }

    @Override
    public ColumnValues getById(String tableName, long id, Collection<ColumnRef> columns) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        // addId puts __id__ first when specific columns are given, so the returned ColumnValues
        // carries its id. With null columns, or any column without a name, the query is SELECT *
        // and the id appears only if the table has a __id__ column.
        appendColumnNames(sql, columns, true);
        sql.append(" FROM ");
        appendTableName(sql, tableName);
        sql.append(" WHERE ");
        appendColumnName(sql, "__id__");
        sql.append("=?");
        logger.trace("{}: {}", dbName, sql);
        try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            pstmt.setLong(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                // Only the first row is read; no match returns null.
                if (rs.next()) {
                    return fetchColumnValuesFromResultSet(rs);
                }
                else
                    return null;
            }
        }
    }

    @Override
    public List<ColumnValues> getByIds(String tableName, Collection<Long> ids) throws SQLException {
        return getByIds(tableName, ids, null);
    }

    @Override
    public List<ColumnValues> getByIds(String tableName, Collection<Long> ids, Collection<ColumnRef> columns) throws SQLException {
        ArrayList<ColumnValues> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) return result;
        StringBuilder sql = new StringBuilder("SELECT ");
        appendColumnNames(sql, columns, true);
        sql.append(" FROM ");
        appendTableName(sql, tableName);
        sql.append(" WHERE ");
        appendColumnName(sql, "__id__");
        sql.append(" IN (");
        // The text up to "IN (" is kept so that each chunk can rebuild its statement from it.
        String sqlPrefix = sql.toString();
        Iterator<Long> it = ids.iterator();
        // A plain Statement is enough because each chunk's text holds literal ids and no
        // placeholders.
        try (Statement stmt = connection.createStatement()) {
            while (it.hasNext()) {
                sql.delete(0, sql.length());
                sql.append(sqlPrefix);
                // Consumes up to 100 ids from the shared iterator, so 250 ids give three queries
                // with 100, 100 and 50 ids. An element that is not a Long throws
                // IllegalArgumentException.
                appendInList(sql, it, idSerializator);
                sql.append(')');
                logger.trace("{}: {}", dbName, sql);
                try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                    while (rs.next())
                        result.add(fetchColumnValuesFromResultSet(rs));
                }
            }
        }
        return result;
    }

    /**
     * Reads every remaining row of the result set into ColumnValues, in cursor order.
     */
    protected List<ColumnValues> fetchLimitedRows(ResultSet rs, Limit limit) throws SQLException {
        List<ColumnValues> result = new ArrayList<>();
        while (rs.next())
            result.add(fetchColumnValuesFromResultSet(rs));
        return result;
    }

    /**
     * Inverts the alias map once per query, so a label prefix like T0 can be turned back into the
     * upper-cased table name it stands for.
     */
    protected List<MultiTablesColumnValues> fetchLimitedMultiTablesRows(ResultSet rs, Limit limit, Map<String, String> tableAliases) throws SQLException {
        Map<String, String> reversedTableAliases = new HashMap<>(tableAliases.size());
        for (Map.Entry<String, String> e : tableAliases.entrySet())
            reversedTableAliases.put(e.getValue(), e.getKey());
        List<MultiTablesColumnValues> result = new ArrayList<>();
        while (rs.next())
            result.add(fetchTableColumnValuesFromResultSet(rs, reversedTableAliases));
        return result;
    }

    @Override
    public List<ColumnValues> search(String tableName, Condition condition, List<Order> orders, Limit limit, Collection<ColumnRef> columns) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        // No __id__ is added here, so ids appear only when selected explicitly or through *.
        appendColumnNames(sql, columns, false);
        sql.append(" FROM ");
        appendTableName(sql, tableName);
        List<Object> statementValues = new ArrayList<>();
        if (condition != null) {
            sql.append(" WHERE ");
            appendConditionAndValues(sql, statementValues, condition, null);
        }
        // Null aliases keep ORDER BY columns unprefixed, matching the unaliased FROM table.
        appendOrderClause(sql, orders, null);
        appendLimitClause(sql, limit);
        logger.trace("{}: {}", dbName, sql);
        try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < statementValues.size(); i++)
                setStatementParameter(pstmt, i+1, statementValues.get(i));
            try (ResultSet rs = pstmt.executeQuery()) {
                return fetchLimitedRows(rs, limit);
            }
        }
    }

    @Override
    public List<ColumnValues> search(String tableName, Condition condition, List<Order> orders, Limit limit) throws SQLException {
        // Delegates with the column set built by ColumnRef.allColumns for this table.
        return search(tableName, condition, orders, limit, ColumnRef.allColumns(tableName));
    }

    @Override
    public List<MultiTablesColumnValues> searchWithOneToManyJoins(String mainTableName, List<JoinCondition> joins, Collection<ColumnRef> columns, Condition condition, List<Order> orders, Limit limit) throws SQLException {
        // This overload never uses DISTINCT.
        return searchWithOneToManyJoins(mainTableName, joins, columns, condition, orders, limit, false);
    }

    @Override
    public List<MultiTablesColumnValues> searchWithOneToManyJoins(ManyToOneCondition condition, List<Order> orders, Limit limit) throws SQLException {
        // Unpacks the condition's tables, columns, filter and distinct flag into the full form.
        return searchWithOneToManyJoins(condition.getMainTableName(), condition.getJoins(), condition.getColumns(), condition.getCondition(), orders, limit, condition.isDistinct());
    }

    /**
     * Builds SELECT [DISTINCT] columns FROM main alias, then join lines, WHERE, ORDER BY and
     * LIMIT, all sharing one alias map. Aliases are numbered as tables first appear: the selected
     * columns register theirs first, then the main table, joins and conditions. The main table is
     * therefore T0 only if it is the first table in columns. Bind values are collected in the
     * order their placeholders are written, with join conditions before WHERE.
     */
    protected List<MultiTablesColumnValues> searchWithOneToManyJoins(String mainTableName, List<JoinCondition> joins, Collection<ColumnRef> columns, Condition condition, List<Order> orders, Limit limit, boolean distinct) throws SQLException {
        StringBuilder sql;
        if (distinct)
            sql = new StringBuilder("SELECT DISTINCT ");
        else
            sql = new StringBuilder("SELECT ");
        List<Object> statementValues = new ArrayList<>();
        Map<String, String> tableAliases = new HashMap<>();
        // Must run before FROM is written so that alias numbering follows the column list; it also
        // rejects null columns and columns without a table name.
        appendTablesColumnNames(sql, columns, tableAliases);
        sql.append(" FROM ");
        appendTableName(sql, mainTableName);
        sql.append(' ');
        sql.append(getTableAlias(tableAliases, mainTableName));
        if (joins != null && !joins.isEmpty()) {
            for (JoinCondition join : joins)
                appendJoinClause(sql, join, tableAliases, statementValues);
        }
        if (condition != null) {
            sql.append("\nWHERE ");
            appendConditionAndValues(sql, statementValues, condition, tableAliases);
        }
        appendOrderClause(sql, orders, tableAliases);
        appendLimitClause(sql, limit);
        logger.trace("{}: {}", dbName, sql);
        try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < statementValues.size(); i++)
                setStatementParameter(pstmt, i+1, statementValues.get(i));
            try (ResultSet rs = pstmt.executeQuery()) {
                // The alias map, now holding every table used, lets each labelled column be
                // assigned back to its table.
                return fetchLimitedMultiTablesRows(rs, limit, tableAliases);
            }
        }
    }

    /**
     * Selects from the whole table and hands each row to the listener in result order, returning
     * how many rows the listener handled. An SQLException from the listener passes through
     * unchanged. Any other exception, runtime ones included, stops the scan and is rethrown
     * wrapped in InvocationTargetException. Null columns select *.
     */
    @Override
    public int forEach(String tableName, Collection<ColumnRef> columns, RowFetchListener fetchListener) throws SQLException, InvocationTargetException {
        StringBuilder sql = new StringBuilder("SELECT ");
        appendColumnNames(sql, columns, false);
        sql.append(" FROM ");
        appendTableName(sql, tableName);
        logger.trace("{}: {}", dbName, sql);
        int n = 0;
        try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    try {
                        fetchListener.rowFetched(fetchColumnValuesFromResultSet(rs));
                        n++;
                    }
                    catch (SQLException e) {
                        throw e;
                    }
                    catch (Exception e) {
                        throw new InvocationTargetException(e);
                    }
                }
            }
        }
        return n;
    }

    @Override
    public int forEach(String tableName, RowFetchListener fetchListener) throws SQLException, InvocationTargetException {
        return forEach(tableName, null, fetchListener);
    }

    @Override
    public int count(String tableName, Condition condition) throws SQLException {
        // count(1) gives the number of matching rows; a null condition counts the whole table.
        StringBuilder sql = new StringBuilder("SELECT count(1) from ");
        appendTableName(sql, tableName);
        List<Object> statementValues = new ArrayList<>();
        if (condition != null) {
            sql.append(" WHERE ");
            appendConditionAndValues(sql, statementValues, condition, null);
        }
        logger.trace("{}: {}", dbName, sql);
        try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < statementValues.size(); i++)
                setStatementParameter(pstmt, i+1, statementValues.get(i));
            try (ResultSet rs = pstmt.executeQuery()) {
                // Returns 0 if the query yields no row.
                if (rs.next())
                    return rs.getInt(1);
                else
                    return 0;
            }
        }
    }


    @Override
    public int count(ManyToOneCondition condition) throws SQLException {
        // Without distinct, this counts joined rows directly: SELECT count(1) FROM main T0 JOIN
        // and so on. With distinct, the joined selection becomes a subquery, SELECT count(1) FROM
        // (SELECT DISTINCT T0.a as T0_a FROM main T0 ...) T_COUNT, so each distinct combination of
        // the chosen columns is counted once.
        StringBuilder sql = new StringBuilder("SELECT count(1) FROM ");
        Map<String, String> tableAliases = new HashMap<>();
        if (condition.isDistinct()) {
            sql.append("(SELECT DISTINCT ");
            // In the distinct case the selected columns register their aliases before the main
            // table, the same numbering as searchWithOneToManyJoins.
            appendTablesColumnNames(sql, condition.getColumns(), tableAliases);
            sql.append(" FROM ");
        }
        List<Object> statementValues = new ArrayList<>();
        appendTableName(sql, condition.getMainTableName());
        sql.append(' ');
        sql.append(getTableAlias(tableAliases, condition.getMainTableName()));
        if (condition.getJoins() != null && !condition.getJoins().isEmpty()) {
            for (JoinCondition join : condition.getJoins())
                appendJoinClause(sql, join, tableAliases, statementValues);
        }
        if (condition.getCondition() != null) {
            sql.append("\nWHERE ");
            appendConditionAndValues(sql, statementValues, condition.getCondition(), tableAliases);
        }
        // Closes the subquery; the outer query needs a name for the derived table, here T_COUNT.
        if (condition.isDistinct())
            sql.append(") T_COUNT");
        logger.trace("{}: {}", dbName, sql);
        try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < statementValues.size(); i++)
                setStatementParameter(pstmt, i+1, statementValues.get(i));
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    return rs.getInt(1);
                else
                    return 0;
            }
        }
    }

    @Override
    public int count(String tableName) throws SQLException {
        return count(tableName, null);
    }

    @Override
    public List<ColumnValues> aggregate(String tableName, Condition condition, List<Order> orders, Collection<AggregateColumn> columns, List<ColumnRef> groupBy) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        appendAggregateColumnNames(sql, columns, null);
        sql.append(" FROM ");
        appendTableName(sql, tableName);
        List<Object> statementValues = new ArrayList<>();
        if (condition != null) {
            sql.append(" WHERE ");
            appendConditionAndValues(sql, statementValues, condition, null);
        }
        appendGroupByClause(sql, groupBy, null);
        appendOrderClause(sql, orders, null);
        logger.trace("{}: {}", dbName, sql);
        List<ColumnValues> result = new ArrayList<>();
        try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < statementValues.size(); i++)
                setStatementParameter(pstmt, i+1, statementValues.get(i));
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    result.add(fetchColumnValuesFromResultSet(rs));
            }
        }
        return result;
    }

    @Override
    public List<MultiTablesColumnValues> aggregate(String mainTableName, List<JoinCondition> joins, Condition condition, List<Order> orders, Collection<AggregateColumn> columns, List<ColumnRef> groupBy) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Object> statementValues = new ArrayList<>();
        Map<String, String> tableAliases = new HashMap<>();
        appendAggregateColumnNames(sql, columns, tableAliases);
        sql.append(" FROM ");
        appendTableName(sql, mainTableName);
        sql.append(' ');
        sql.append(getTableAlias(tableAliases, mainTableName));
        if (joins != null && !joins.isEmpty()) {
            for (JoinCondition join : joins)
                appendJoinClause(sql, join, tableAliases, statementValues);
        }
        if (condition != null) {
            sql.append("\nWHERE ");
            appendConditionAndValues(sql, statementValues, condition, tableAliases);
        }
        appendGroupByClause(sql, groupBy, tableAliases);
        appendOrderClause(sql, orders, tableAliases);
        logger.trace("{}: {}", dbName, sql);
        try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < statementValues.size(); i++)
                setStatementParameter(pstmt, i+1, statementValues.get(i));
            try (ResultSet rs = pstmt.executeQuery()) {
                return fetchLimitedMultiTablesRows(rs, null, tableAliases);
            }
        }
    }

    /**
     * Wraps every node in parentheses, so nesting never depends on SQL operator precedence. For an
     * and-list of a eq 1 and not(b is_null), the text is ((a = ?) and (not (b is null))), and
     * statementValues gains a single entry, 1. Unknown condition types throw.
     */
    private void appendConditionAndValues(StringBuilder sql, List<Object> statementValues, Condition condition, Map<String, String> tableAliases) {
        sql.append('(');
        if (condition instanceof Condition.List)
            appendConditionsListAndValues(sql, statementValues, (Condition.List) condition, tableAliases);
        else if (condition instanceof Condition.Negation)
            appendConditionNegation(sql, statementValues, (Condition.Negation) condition, tableAliases);
        else if (condition instanceof Restriction)
            appendConditionRestriction(sql, statementValues, (Restriction) condition, tableAliases);
        else
            throw new IllegalArgumentException("Unknown condition type");
        sql.append(')');
    }

    /**
     * Joins the operands with the list's operator, surrounded by spaces; a single operand yields
     * just that operand's parenthesised text.
     */
    protected void appendConditionsListAndValues(StringBuilder sql, List<Object> statementValues, Condition.List conditionsList, Map<String, String> tableAliases) {
        int n = 0;
        for (Condition c : conditionsList.getOperands()) {
            if (n > 0) {
                sql.append(' ');
                appendBooleanOperator(sql, conditionsList.getOperator());
                sql.append(' ');
            }
            appendConditionAndValues(sql, statementValues, c, tableAliases);
            n++;
        }
    }

    protected void appendConditionNegation(StringBuilder sql, List<Object> statementValues, Condition.Negation condition, Map<String, String> tableAliases) {
        // The operand is rendered after "not ", inside its own parentheses.
        appendBooleanOperator(sql, Condition.BooleanOperator.not);
        sql.append(' ');
        appendConditionAndValues(sql, statementValues, condition.getCondition(), tableAliases);
    }

    /**
     * Writes [alias.]column, the operator and then the value. Null checks take no value and return
     * early. in and not_in expect a Collection and get one '?' per element, so three values give
     * col in (?,?,?). A ColumnRef value compares two columns and binds nothing. Any other value is
     * one '?' and one bound value.
     */
    protected void appendConditionRestriction(StringBuilder sql, List<Object> statementValues, Restriction restriction, Map<String, String> tableAliases) {
        if (restriction.getColumn().getTableName() != null && tableAliases != null) {
            sql.append(getTableAlias(tableAliases, restriction.getColumn().getTableName()));
            sql.append(".");
        }
        appendColumnName(sql, restriction.getColumn().getColumnName());
        sql.append(' ');
        appendRestrictionOperator(sql, restriction.getType());
        if (restriction.getType() == Restriction.Type.is_null || restriction.getType() == Restriction.Type.is_not_null)
            return;
        sql.append(' ');
        if (restriction.getType() == Restriction.Type.in || restriction.getType() == Restriction.Type.not_in) {
            sql.append('(');
            // appendInList writes at most 100 values per call, so it is called until every element
            // has its placeholder.
            Iterator<?> inIt = ((Collection) restriction.getValue()).iterator();
            while (inIt.hasNext()) {
                appendInList(sql, inIt, qmarkSerializator);
                if (inIt.hasNext()) sql.append(',');
            }
            sql.append(')');
            // Values are added after their placeholders are written; this relies on the collection
            // iterating in the same order both times.
            statementValues.addAll((Collection) restriction.getValue());
        }
        else if (restriction.getValue() instanceof ColumnRef) {
            ColumnRef c = (ColumnRef) restriction.getValue();
            if (c.getTableName() != null && tableAliases != null) {
                sql.append(getTableAlias(tableAliases, c.getTableName()));
                sql.append(".");
            }
            appendColumnName(sql, c.getColumnName());
        }
        else {
            qmarkSerializator.appendValue(sql, restriction.getValue());
            statementValues.add(restriction.getValue());
        }
    }

    /**
     * Writes the lower-case keyword for each operator, which is passed to the database as is.
     */
    protected void appendBooleanOperator(StringBuilder sql, Condition.BooleanOperator operator) {
        switch (operator) {
            case and:
                sql.append("and");
                break;
            case or:
                sql.append("or");
                break;
            case not:
                sql.append("not");
                break;
            case xor:
                sql.append("xor");
                break;
            default:
                throw new IllegalArgumentException("Unknown logical operator: " + operator);
        }
    }

    /**
     * Maps each restriction type to its SQL operator text; unlisted types throw before any
     * statement is prepared.
     */
    protected void appendRestrictionOperator(StringBuilder sql, Restriction.Type operator) {
        switch (operator) {
            case eq:
                sql.append("=");
                break;
            case ge:
                sql.append(">=");
                break;
            case gt:
                sql.append(">");
                break;
            case in:
                sql.append("in");
                break;
            case is_not_null:
                sql.append("is not null");
                break;
            case is_null:
                sql.append("is null");
                break;
            case le:
                sql.append("<=");
                break;
            case lt:
                sql.append("<");
                break;
            case not_eq:
                sql.append("!=");
                break;
            case like:
                sql.append("like");
                break;
            case not_like:
                sql.append("not like");
                break;
            case not_in:
                sql.append("not in");
                break;
            default:
                throw new IllegalArgumentException("Unknown restriction type: " + operator);
        }
    }

    /**
     * count ignores any column and always writes count(1). Other functions use the enum constant's
     * name as the SQL function name. In multi-table queries, where a table name is required, the
     * column is prefixed with its table alias.
     */
    protected void appendAggregateFunction(StringBuilder sql, AggregateColumn.Function function, ColumnRef column, Map<String, String> tableAliases) {
        if (function == AggregateColumn.Function.count) {
            sql.append("count(1)");
        }
        else {
            if (column.getColumnName() == null)
                throw new IllegalArgumentException("Column is required for aggregate function " + function.name());
            sql.append(function.name());
            sql.append('(');
            if (tableAliases != null) {
                if (column.getTableName() == null)
                    throw new IllegalArgumentException("Table name is required for multi-tables aggregation");
                sql.append(getTableAlias(tableAliases, column.getTableName()));
                sql.append('.');
            }
            appendColumnName(sql, column.getColumnName());
            sql.append(')');
        }
    }

    /**
     * Appends at most 100 of the iterator's remaining values, comma separated.
     */
    private void appendInList(StringBuilder sql, Iterator<?> iterator, ValueSerializer serializer) {
        // Returns without writing when nothing remains, so the final delete never removes a
        // character this method did not add.
        if (!iterator.hasNext()) return;
        int n = 0;
        while (iterator.hasNext() && n < 100) {
            Object id = iterator.next();
            serializer.appendValue(sql, id);
            sql.append(',');
            n++;
        }
        sql.delete(sql.length() - 1, sql.length());
    }

    /**
     * Expands the column list for multi-table selects. A first pass rejects columns without a
     * table and registers every table's alias in column order before any text is written. Each
     * column is written as alias.column as alias_column; a column with no name expands to all real
     * columns of its table, taken from the cache. For users as T0 with cached columns [ID, NAME],
     * this gives T0.ID as T0_ID,T0.NAME as T0_NAME.
     */
    protected void appendTablesColumnNames(StringBuilder sql, Collection<ColumnRef> columns, Map<String, String> tableAliases) throws SQLException {
        if (columns == null)
            throw new IllegalArgumentException("Cannot select all columns in multi-table queries");
        for (ColumnRef c : columns)
            if (c.getTableName() == null)
                throw new IllegalArgumentException("Table name must be specified for multi-tables queries");
            else
                getTableAlias(tableAliases, c.getTableName());
        for (ColumnRef c : columns) {
            String alias = getTableAlias(tableAliases, c.getTableName());
            if (c.getColumnName() == null) {
                for (String s : getCachedTableColumnNames(c.getTableName())) {
                    sql.append(alias);
                    sql.append('.');
                    appendColumnName(sql, s);
                    sql.append(" as ");
                    sql.append(alias);
                    sql.append('_');
                    // The label uses the raw column name, which is what
                    // fetchTableColumnValuesFromResultSet then reports as the column.
                    sql.append(s);
                    sql.append(',');
                }
            }
            else {
                sql.append(alias);
                sql.append('.');
                appendColumnName(sql, c.getColumnName());
                sql.append(" as ");
                sql.append(alias);
                sql.append('_');
                sql.append(c.getColumnName());
                sql.append(',');
            }
        }
        sql.delete(sql.length() - 1, sql.length());
    }

    /**
     * Null columns, or any column without a name, reduce the whole list to *, dropping the other
     * columns and the id. Otherwise addId writes __id__ first, followed by each column name, comma
     * separated.
     */
    protected void appendColumnNames(StringBuilder sql, Collection<ColumnRef> columns, boolean addId) {
        if (columns == null) {
            sql.append('*');
            return;
        }
        for (ColumnRef c : columns)
            if (c.getColumnName() == null) {
                sql.append("*");
                return;
            }
        if (addId) {
            appendColumnName(sql, "__id__");
            sql.append(',');
        }
        for (ColumnRef c : columns) {
            appendColumnName(sql, c.getColumnName());
            sql.append(',');
        }
        sql.delete(sql.length() - 1, sql.length());
    }

    /**
     * Writes the select list for aggregates. With an alias map, a first pass checks table names
     * and registers aliases in column order. Each item is either a function over a column or a
     * plain named column. In a multi-table query, a function over orders.amount with alias total,
     * where orders is T0, becomes function(T0.amount) AS T0_total.
     */
    protected void appendAggregateColumnNames(StringBuilder sql, Collection<AggregateColumn> columns, Map<String, String> tableAliases) {
        if (columns == null || columns.isEmpty())
            throw new IllegalArgumentException("Columns must be specified in aggregated request");
        if (tableAliases != null) {
            for (AggregateColumn c : columns) {
                if (c.getColumn() != null && c.getColumn().getTableName() == null)
                    throw new IllegalArgumentException("Table name must be specified for multi-tables queries");
                if (c.getColumn() != null && c.getColumn().getColumnName() == null && c.getFunction() == null)
                    throw new IllegalArgumentException("Columns must be specified in aggregated queries");
                if (c.getColumn() != null)
                    getTableAlias(tableAliases, c.getColumn().getTableName());
            }
        }
        for (AggregateColumn c : columns) {
            if (c.getFunction() != null) {
                appendAggregateFunction(sql, c.getFunction(), c.getColumn(), tableAliases);
            }
            else {
                // A plain item without a function must name its column.
                if (c.getColumn() == null || c.getColumn().getColumnName() == null)
                    throw new IllegalArgumentException("Column must be explicitly specified for aggregated requests");
                if (tableAliases != null) {
                    if (c.getColumn().getTableName() == null)
                        throw new IllegalArgumentException("Table name must be specified for multi-table requests");
                    sql.append(getTableAlias(tableAliases, c.getColumn().getTableName()));
                    sql.append('.');
                    appendColumnName(sql, c.getColumn().getColumnName());
                }
                else {
                    appendColumnName(sql, c.getColumn().getColumnName());
                }
            }
            // In multi-table aggregates, each output is labelled "<alias>_<alias or column name>"
            // so results can be mapped back to tables. A count with no column gets only its
            // alias, if any.
            if (tableAliases != null && c.getColumn() != null) {
                sql.append(" AS ");
                sql.append(getTableAlias(tableAliases, c.getColumn().getTableName()));
                sql.append("_");
                if (c.getAlias() != null)
                    sql.append(c.getAlias());
                else if (c.getColumn().getColumnName() != null)
                    sql.append(c.getColumn().getColumnName());
            }
            else if (c.getAlias() != null) {
                sql.append(" AS ");
                sql.append(c.getAlias());
            }
            sql.append(',');
        }
        sql.delete(sql.length() - 1, sql.length());
    }

    /**
     * Ignores the value and writes a placeholder; the caller binds the value separately.
     */
    protected static class QMarkSerializator implements ValueSerializer {
        @Override
        public void appendValue(StringBuilder sql, Object value) {
            sql.append('?');
        }
    }

    /**
     * Writes the value as a decimal literal and rejects anything that is not a Long, so only
     * digits and a possible minus sign enter the SQL text.
     */
    protected static class LongValueSerializer implements ValueSerializer {
        @Override
        public void appendValue(StringBuilder sql, Object value) {
            if (!(value instanceof Long)) throw new IllegalArgumentException("Must be long!");
            sql.append(((Long) value).longValue());
        }
    }

    /**
     * Writes one value into SQL text, either as a placeholder or as a literal.
     */
    protected static interface ValueSerializer {
        void appendValue(StringBuilder sql, Object value);
    }
}
