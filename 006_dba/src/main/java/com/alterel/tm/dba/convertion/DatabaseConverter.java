/*
 * Compares a desired database structure with an existing one, turns the difference into an ordered
 * list of migration steps, and runs such a list against an adapter. Tables are matched by name,
 * ignoring case. For each matched pair, columns, indexes and foreign keys are compared, and each
 * difference is collected into a per-table map keyed by the existing table. A separate plan
 * reconciles the rows of dictionary tables by reading primary key values from the live database.
 * Plans are built first and executed later through convert, which stops at the first failing step.
 */
package com.alterel.tm.dba.convertion;

import com.alterel.tm.dba.convertion.actions.AlterColumnAction;
import com.alterel.tm.dba.convertion.actions.CreateColumnAction;
import com.alterel.tm.dba.convertion.actions.CreateForeignKeyAction;
import com.alterel.tm.dba.convertion.actions.CreateIndexAction;
import com.alterel.tm.dba.convertion.actions.CreateTableAction;
import com.alterel.tm.dba.convertion.actions.DeleteDictRecordAction;
import com.alterel.tm.dba.convertion.actions.DropColumnAction;
import com.alterel.tm.dba.convertion.actions.DropForeignKeyAction;
import com.alterel.tm.dba.convertion.actions.DropIndexAction;
import com.alterel.tm.dba.convertion.actions.DropTableAction;
import com.alterel.tm.dba.convertion.actions.InsertDictRecordAction;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DBStructure;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.RowFetchListener;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBDictTable;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Конвертер с базы данных из одной структуры в другую
 *
 */
public class DatabaseConverter {
    
    public DatabaseConverter() {
    }

    /**
     * Создание плана миграции, когда "старая" не задана
     */
    public ConvertionPlan createConvertionPlan(DBStructure desired) {
        // Passes a freshly built structure as the existing side; when it holds no tables, every
        // desired table lands in newTables and the plan holds only table creations.
        return createConvertionPlan(desired, new DBStructure());
    }
    
    /**
     * Создание плана для миграции с учетом "старой" бд
     */
    public ConvertionPlan createConvertionPlan(DBStructure desired,
            DBStructure existing) {
        // Action order matters: columns change before keys and then indexes drop, new tables come
        // before new foreign keys so referenced tables exist, and tables drop last after their
        // keys are gone.
        ConvertionPlan actions = new ConvertionPlan();
        
        // Tables present only in desired are created whole; their columns, indexes and keys are
        // not compared one by one.
        List<DBTable> newTables = new ArrayList<DBTable>();
        // Shoud be dropped
        List<DBTable> obsoleteTables = new ArrayList<DBTable>();
        // Each pair holds the desired table first and the existing table second; later comparisons
        // read definitions from first and key their results by second.
        List<Pair<DBTable>> sameTables = new ArrayList<Pair<DBTable>>();
        
        // seek new and same
        for (DBTable t_d : desired.getTables()) {
            // Linear search for each desired table, so matching costs desired times existing
            // comparisons; names compare ignoring case, so ORDERS and orders are one table.
            DBTable t_e = null;
            for (DBTable t : existing.getTables()) {
                if (t_d.getName().equalsIgnoreCase(t.getName())) {
                    t_e = t;
                    break;
                }
            }
            
            if (t_e != null) {
                sameTables.add(new Pair<DBTable>(t_d, t_e));
            } else {
                newTables.add(t_d);
            }
        }        
        
        // seek removed
        for (DBTable t : existing.getTables()) {
            // t_e only marks that a match was found; a table absent from desired is queued for
            // dropping.
            DBTable t_e = null;
            for (DBTable tt : desired.getTables()) {
                if (t.getName().equalsIgnoreCase(tt.getName())) {
                    t_e = t;
                    break;
                }
            }
            
            if (t_e == null) {
                obsoleteTables.add(t);
            }
        }
        
        // Columns stuff
        Map<DBTable, List<DBColumn>> obsoleteColumns = new HashMap<DBTable, List<DBColumn>>();
        // Keyed by the existing table object; for new and changed columns the list holds the
        // desired definition, so each action carries the target shape.
        Map<DBTable, List<DBColumn>> newColumns = new HashMap<DBTable, List<DBColumn>>();
        Map<DBTable, List<DBColumn>> changedColumns = new HashMap<DBTable, List<DBColumn>>();
        for (Pair<DBTable> tp : sameTables) {
            // check columns
            for (DBColumn c_d : tp.getFirst().getColumns()) {
                DBColumn c_e = null;
                for (DBColumn c : tp.getSecond().getColumns()) {
                    if (c_d.getName().equalsIgnoreCase(c.getName())) {
                        c_e = c;
                        break;
                    }
                }
                if (c_e != null) {
                    // A column with the same name but a different type, length, nullability or
                    // default is altered rather than dropped and recreated.
                    if (!isColumnEquals(c_d, c_e)) {
                        safeAddMapList(changedColumns, tp.getSecond(), c_d);
                    }
                } else {
                    safeAddMapList(newColumns, tp.getSecond(), c_d);
                }
            }
            
            // seek obsolete
            for (DBColumn c : tp.getSecond().getColumns()) {
                boolean found = false;
                for (DBColumn cc : tp.getFirst().getColumns()) {
                    if (cc.getName().equalsIgnoreCase(c.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    safeAddMapList(obsoleteColumns, tp.getSecond(), c);
                }
            }
        }
        
        // Indexes stuff
        Map<DBTable, List<DBIndex>> newIndexes = new HashMap<DBTable, List<DBIndex>>();
        Map<DBTable, List<DBIndex>> obsoleteIndexes = new HashMap<DBTable, List<DBIndex>>();
        for (Pair<DBTable> tp : sameTables) {
            // check indexes
            for (DBIndex i_d : tp.getFirst().getIndexes()) {
                DBIndex i_e = null;
                for (DBIndex i : tp.getSecond().getIndexes()) {
                    // Indexes are not matched by name: they are equal when they have the same
                    // column set and type, so renaming an index yields no action and neither does
                    // reordering its columns.
                    if(isIndexesEquals(i_d, i)) {
                        i_e = i;
                        break;
                    }
                }
                if (i_e != null) {
                    //Nothing to do
                } else {
                    // A changed index, for example columns {a,b} becoming {a,b,c}, appears as one
                    // new index here plus one obsolete index below.
                    safeAddMapList(newIndexes, tp.getSecond(), i_d);
                }
            }
            
            // seek obsolete
            for (DBIndex i : tp.getSecond().getIndexes()) {
                boolean found = false;
                for (DBIndex ii : tp.getFirst().getIndexes()) {
                    if (isIndexesEquals(ii, i)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    safeAddMapList(obsoleteIndexes, tp.getSecond(), i);
                }
            }
        }
        
        // Foreign keys stuff
        Map<DBTable, List<DBForeignKey>> newFKeys = new HashMap<DBTable, List<DBForeignKey>>();
        Map<DBTable, List<DBForeignKey>> obsoleteFKeys = new HashMap<DBTable, List<DBForeignKey>>();
        for (Pair<DBTable> tp : sameTables) {
            // check keys
            for (DBForeignKey i_d : tp.getFirst().getForeignKeys()) {
                DBForeignKey i_e = null;
                for (DBForeignKey i : tp.getSecond().getForeignKeys()) {
                    // Keys match on local columns, referenced columns and referenced table, so a
                    // key whose definition changes is dropped and recreated rather than altered.
                    if(isFkEquals(i_d, i)) {
                        i_e = i;
                        break;
                    }
                }
                if (i_e != null) {
                    //Nothing to do
                } else {
                    safeAddMapList(newFKeys, tp.getSecond(), i_d);
                }
            }
            
            // seek obsolete
            for (DBForeignKey i : tp.getSecond().getForeignKeys()) {
                boolean found = false;
                for (DBForeignKey ii : tp.getFirst().getForeignKeys()) {
                    if (isFkEquals(ii, i)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    safeAddMapList(obsoleteFKeys, tp.getSecond(), i);
                }
            }
        }
        
        // Now convert all stuff
        
        // Create new/alter columns
        for (Entry<DBTable, List<DBColumn>> ncl : newColumns.entrySet()) {
            for (DBColumn c : ncl.getValue()) {
                actions.add(new CreateColumnAction(ncl.getKey(), c));
            }
        }
        for (Entry<DBTable, List<DBColumn>> acl : changedColumns.entrySet()) {
            for (DBColumn c : acl.getValue()) {
                actions.add(new AlterColumnAction(acl.getKey(), c));
            }
        }
        
        // Drop foreign keys, before the indexes they may need
        for (Entry<DBTable, List<DBForeignKey>> ncl : obsoleteFKeys.entrySet()) {
            for (DBForeignKey c : ncl.getValue()) {
                actions.add(new DropForeignKeyAction(ncl.getKey(), c));
            }
        }
        
        // Drop indexes
        for (Entry<DBTable, List<DBIndex>> ncl : obsoleteIndexes.entrySet()) {
            for (DBIndex c : ncl.getValue()) {
                actions.add(new DropIndexAction(ncl.getKey(), c));
            }
        }
        
        // Drop obsolete columns
        for (Entry<DBTable, List<DBColumn>> ncl : obsoleteColumns.entrySet()) {
            // Placed after the index and key drops above, so those are removed before the columns
            // they list.
            for (DBColumn c : ncl.getValue()) {
                actions.add(new DropColumnAction(ncl.getKey(), c));
            }
        }        
        
        // new indexes
        for (Entry<DBTable, List<DBIndex>> ncl : newIndexes.entrySet()) {
            for (DBIndex c : ncl.getValue()) {
                actions.add(new CreateIndexAction(ncl.getKey(), c));
            }
        }
        // Create new tables
        for (DBTable t : newTables) {
            // New tables are created after index creation on existing tables and before new
            // foreign keys on existing tables, which may reference them.
            actions.add(new CreateTableAction(t));
        }
        
        // new fk
        for (Entry<DBTable, List<DBForeignKey>> ncl : newFKeys.entrySet()) {
            for (DBForeignKey c : ncl.getValue()) {
                actions.add(new CreateForeignKeyAction(ncl.getKey(), c));
            }
        }
        
        // Drop obsolete tables
        for (DBTable t : obsoleteTables) {
            actions.add(new DropTableAction(t));
        }
        
        return actions;
    }
    
    /**
     * Only tables of type DBDictTable are considered, and their row steps are appended in the
     * order the tables are listed. This plan reads current rows through the adapter, so the
     * dictionary tables must exist in the database when it is called.
     */
    public ConvertionPlan createDictUpdatePlan(DatabaseAdapter adapter, DBStructure desiredStructure) throws SQLException {
        ConvertionPlan actions = new ConvertionPlan();
        for(DBTable table : desiredStructure.getTables()) {
            if(table instanceof DBDictTable) {
                actions.addAll(createDictActions(adapter, (DBDictTable)table));
            }
        }
        return actions;
    }
    
    /**
     * Compares dictionary rows by a single-column primary key. An existing row whose key value is
     * absent from the desired values gets a delete, and a desired row whose key is absent from the
     * database gets an insert. Rows present on both sides get no step, even if their other column
     * values differ.
     */
    private List<DatabaseConvertAction> createDictActions(
            final DatabaseAdapter adapter,
            final DBDictTable table) throws IllegalArgumentException, SQLException {
        final List<DatabaseConvertAction> result = new ArrayList<DatabaseConvertAction>();
        
        DBIndex primaryKey = null;
        
        // Takes the first primary index found; a table without one, or with a composite key, is
        // rejected by the checks below.
        for (DBIndex idx : table.getIndexes()) {
            if (idx.getType() == DBIndex.Type.primary) {
                primaryKey = idx;
                break;
            }
        }
        
        if (primaryKey == null) {
            throw new IllegalArgumentException("Table " + table.getName() + " has no primary key");
        }
        
        if (primaryKey.getColumns().size() != 1) {
            throw new IllegalArgumentException("Table " + table.getName() + "'s primary key doesn't consist of one column");
        }
        
        final String pkColumnName = primaryKey.getColumns().get(0).getName();
        // A copy of the desired rows that the row callback shrinks; whatever remains after the
        // database scan is missing there and gets an insert.
        final Set<ColumnValues> desiredRows = new HashSet<ColumnValues>(table.getValues());
        try {
            // Fetches only the primary key column of each existing row. Example: desired keys
            // {1,2,3} and database keys {2,4}; key 2 removes its row from desiredRows, key 4
            // yields a delete, and after the scan rows 1 and 3 become inserts.
            adapter.forEach(table.getName(), ColumnRef.asList(pkColumnName), new RowFetchListener() {
                
                @Override
                public void rowFetched(ColumnValues cv) throws Exception {
                    for (ColumnValues v : table.getValues()) {
                        // Matching uses equals on the key values, so the desired value must have
                        // the same Java type as the value the adapter returns; an Integer 1 and a
                        // Long 1 do not match.
                        if (v.getColumnValue(pkColumnName).equals(cv.getColumnValue(pkColumnName))) {
                            desiredRows.remove(v);
                            return;
                        }
                    }
                    result.add(new DeleteDictRecordAction(table, cv.getColumnValue(pkColumnName)));
                }
                
            });
        } catch (InvocationTargetException e) {
            // Rethrown unchecked, so a caller of createDictUpdatePlan sees this failure as an
            // IllegalArgumentException rather than a SQLException.
            throw new IllegalArgumentException(e);
        }
        
        // All inserts follow all deletes and come out in HashSet order, so the order among new
        // rows is unspecified.
        for (ColumnValues cv : desiredRows) {
            result.add(new InsertDictRecordAction(table, cv));
        }
        
        return result;
    }
    
    
    /**
     * Runs the steps in list order and stops at the first failure; steps already run are not
     * undone here, and the message names the failing step through its toString.
     */
    public void convert(DatabaseAdapter adapter, ConvertionPlan plan) throws SQLException {
        for (DatabaseConvertAction a : plan) {
            try {
                a.convert(adapter);
            } catch (SQLException e) {
                throw new SQLException("Convertion error: " + e.getMessage() + " while doing conversion step: "
                        + a.toString(), e);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from a step is turned into a SQLException, so
                // callers deal with a single checked type.
                throw new SQLException("Cannot create steps for convertion: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Compares lowercase column-name sets plus index type and ignores the index name and column
     * order; duplicate names collapse. Example: an index on (Id, Name) equals one of the same type
     * on (name, id).
     */
    private boolean isIndexesEquals(DBIndex i1, DBIndex i2) {
        Set<String> names1 = new HashSet<String>();
        Set<String> names2 = new HashSet<String>();
        for (DBColumn c : i1.getColumns()) {
            names1.add(c.getName().toLowerCase());
        }
        for (DBColumn c : i2.getColumns()) {
            names2.add(c.getName().toLowerCase());
        }
        
        if (!names1.equals(names2)) {
            return false;
        }
        
        if (i1.getType() != i2.getType()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Compares local columns and referenced columns as lowercase sets, and the referenced table
     * name ignoring case; the key's own name is not compared.
     */
    private boolean isFkEquals(DBForeignKey k1, DBForeignKey k2) {
        Set<String> names1 = new HashSet<String>();
        Set<String> names2 = new HashSet<String>();
        for (DBColumn c : k1.getColumns()) {
            names1.add(c.getName().toLowerCase());
        }
        for (DBColumn c : k2.getColumns()) {
            names2.add(c.getName().toLowerCase());
        }
        
        if (!names1.equals(names2)) {
            return false;
        }
        
        // The same sets are reused for the referenced column names, so they are emptied first.
        names1.clear();
        names2.clear();
        
        for (String s : k1.getFkColumns()) {
            names1.add(s.toLowerCase());
        }
        for (String s : k2.getFkColumns()) {
            names2.add(s.toLowerCase());
        }

        if (!names1.equals(names2)) {
            return false;
        }
        
        if (!k1.getFkTableName().equalsIgnoreCase(k2.getFkTableName())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Compares type, length, nullability and default value; for length and default, null counts as
     * equal only to null.
     */
    private boolean isColumnEquals(DBColumn c1, DBColumn c2) {
        if (c1.getType() != c2.getType()) {
            return false;
        }
        
        if ((c1.getLength() == null && c2.getLength() != null) || (c1.getLength() != null && c2.getLength() == null)) {
            return false;
        }
        
        if (c1.getLength() != null && c2.getLength() != null
                && !c1.getLength().equals(c2.getLength())) {
            return false;
        }
        
        if (c1.isNullable() != c2.isNullable()) {
            return false;
        }
        
        if ((c1.getDefaultValue() == null && c2.getDefaultValue() != null) || 
                (c1.getDefaultValue() != null && c2.getDefaultValue() == null)) {
            return false;
        }
        
        if (c1.getDefaultValue() != null && c2.getDefaultValue() != null) {
            
            // Real defaults compare numerically, from either a Double or its string form, so 1.0
            // and "1" match. Other types compare by toString, so Integer 5 and "5" count as equal.
            if (c1.getType() == DBColumn.Type.real) {
                // Compare double
                double d1;
                if (c1.getDefaultValue() instanceof Double) {
                    d1 = (double)c1.getDefaultValue();
                } else {
                    d1 = Double.parseDouble((String)c1.getDefaultValue());
                }
                
                double d2;
                if (c2.getDefaultValue() instanceof Double) {
                    d2 = (double)c2.getDefaultValue();
                } else {
                    d2 = Double.parseDouble((String)c2.getDefaultValue());
                }
                
                return Double.compare(d1, d2) == 0;
            }
            
            return c1.getDefaultValue().toString().equals(c2.getDefaultValue().toString());
        }

        return true;
    }
    
    /**
     * Creates the list for a key on first use, then appends to it. Grouping follows the key's
     * equals and hashCode, so tables group by identity unless DBTable overrides them.
     */
    private <K, V> void safeAddMapList(Map<K, List<V>> map, K key, V value) {
        if (map.get(key) == null) {
            map.put(key, new ArrayList<V>());
        }
        map.get(key).add(value);
    }
    
    /**
     * Holds two references, set once in the constructor, that carry a matched desired and existing
     * table together.
     */
    private static class Pair<T> {
        private T first;
        private T second;
        
        public Pair(T first, T second) {
            this.first = first;
            this.second = second;
        }
        
        public T getFirst() {
            return first;
        }
        
        public T getSecond() {
            return second;
        }
    }
}
