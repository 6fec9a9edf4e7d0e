/*
 * Runs the database adapter against a live MariaDB through a HikariCP pool and the MySQL adapter
 * factory. A table structure with an owners table and an items table is built in code, and the
 * structure converter turns the live schema into it. The first test checks the schema, adds one
 * column, then inserts rows and runs a filtered, sorted, paged search. The second test checks that
 * a conversion can drop a foreign key and the index it needs. The pool is opened and the database
 * erased once before the tests, and the pool is closed after them.
 */
package com.alterel.tm.dba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.dba.convertion.ConvertionPlan;
import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.convertion.DatabaseConverter;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DBStructure;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.DatabaseType;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.dba.factories.DatabaseFactoriesListImpl;
import com.alterel.tm.dba.factories.DefaultDatabaseManager;
import com.alterel.tm.dba.factories.MySQLAdapterFactory;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL layer against MariaDB (database dba_test of scripts/db-setup.sh), as the programs use it. */
class MySQLAdapterTest {

	/**
	 * Shared by both tests; set once in open() and closed in close().
	 */
	private static HikariDataSource dataSource;
	private static DefaultDatabaseManager manager;

	@BeforeAll
	static void open() throws Exception {
		dataSource = new HikariDataSource();
		dataSource.setJdbcUrl("jdbc:mysql://localhost:3306/dba_test?nullCatalogMeansCurrent=true");
		dataSource.setUsername("security");
		dataSource.setPassword("security");
		// With auto-commit off, nothing the adapter writes persists until adapter.commit() is
		// called, so every change step below ends with a commit.
		dataSource.setAutoCommit(false);
		DatabaseFactoriesListImpl factories = new DatabaseFactoriesListImpl();
		factories.setMap(Collections.singletonMap(DatabaseType.mysql, new MySQLAdapterFactory()));
		manager = new DefaultDatabaseManager();
		manager.setDatabaseType(DatabaseType.mysql);
		manager.setFactoriesList(factories);
		manager.setDataSource(dataSource);
		// Outside a container nothing else calls this, so it must come after all the setters and
		// before the first openConnection().
		manager.afterPropertiesSet();
		// Erasing here means the first test always starts from an empty schema.
		try (DatabaseAdapter adapter = manager.openConnection()) {
			adapter.eraseDatabase();
			adapter.commit();
		}
	}

	@AfterAll
	static void close() {
		dataSource.close();
	}

	/**
	 * Builds a new structure on each call, so callers can change the result freely; withComment
	 * adds only the nullable "note" column.
	 */
	private static DBStructure structure(boolean withComment) {
		DBTable owners = new DBTable("owners");
		owners.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		owners.addColumn(new DBColumn("name", DBColumn.Type.string, null, 32, null, false, false));
		owners.addIndex(new DBIndex("PK_owners", owners.getColumn("__id__"), DBIndex.Type.primary));
		DBTable items = new DBTable("items");
		items.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		items.addColumn(new DBColumn("title", DBColumn.Type.string, null, 64, null, false, false));
		items.addColumn(new DBColumn("amount", DBColumn.Type.integer, null, null, null, false, false));
		items.addColumn(new DBColumn("owner_id", DBColumn.Type.long_integer, null, null, null, false, false));
		if (withComment)
			items.addColumn(new DBColumn("note", DBColumn.Type.string, null, 128, null, true, false));
		items.addIndex(new DBIndex("PK_items", items.getColumn("__id__"), DBIndex.Type.primary));
		items.addIndex(new DBIndex("IDX_items_title", items.getColumn("title"), DBIndex.Type.index));
		// The RESTRICT key on owner_id makes owners the referenced table, so owners is added to
		// the structure first.
		items.addForeignKey(new DBForeignKey("FK_items_owner", items.getColumn("owner_id"), "owners", "__id__", DBForeignKey.Constraint.RESTRICT));
		DBStructure s = new DBStructure();
		s.addTable(owners);
		s.addTable(items);
		return s;
	}

	/**
	 * Plans the change from the current live structure to the desired one, applies each action in
	 * plan order, then commits.
	 */
	private static void convert(DatabaseAdapter adapter, DBStructure desired) throws Exception {
		// The desired structure comes first and the live structure second.
		ConvertionPlan plan = new DatabaseConverter().createConvertionPlan(desired, adapter.getDbStructure());
		for (DatabaseConvertAction a : plan)
			a.convert(adapter);
		adapter.commit();
	}

	@Test
	void convertsStructureThenSearchesWithRestrictionOrderAndLimit() throws Exception {
		try (DatabaseAdapter adapter = manager.openConnection()) {
			convert(adapter, structure(false));
			DBStructure created = adapter.getDbStructure();
			DBTable items = created.getTable("items");
			assertNotNull(items);
			assertEquals(1, items.getForeignKeys().size());
			assertTrue(items.getIndexes().stream().anyMatch(i -> i.getName().equalsIgnoreCase("IDX_items_title")));

			// the changed structure adds one column and nothing else
			ConvertionPlan plan = new DatabaseConverter().createConvertionPlan(structure(true), created);
			// Passing the plan as the message prints its actions if the count differs from one.
			assertEquals(1, plan.size(), plan.toString());
			convert(adapter, structure(true));
			assertNotNull(adapter.getDbStructure().getTable("items").getColumn("note"));

			long owner = adapter.insert("owners", new ColumnValues("name", "first"));
			for (int i = 1; i <= 5; i++)
				adapter.insert("items", new ColumnValues("title", "item" + i, "amount", i * 10, "owner_id", owner, "note", null));
			adapter.commit();

			// Amounts are 10 to 50, so "greater than 10" keeps 20, 30, 40, 50. Sorted descending
			// that is item5, item4, item3, item2. Offset 1 skips item5 and limit 2 keeps item4 and
			// item3.
			List<ColumnValues> page = adapter.search("items", Restriction.greaterThan("amount", 10),
					Collections.singletonList(new Order("amount", Order.Type.desc)), new Limit(2, 1));
			assertEquals(2, page.size());
			assertEquals("item4", page.get(0).getColumnValue("title"));
			assertEquals("item3", page.get(1).getColumnValue("title"));
			// The count ignores the limit, so it covers all four matching rows.
			assertEquals(4, adapter.count("items", Restriction.greaterThan("amount", 10)));
		}
	}

	@Test
	void dropsAForeignKeyBeforeTheIndexItNeeds() throws Exception {
		try (DatabaseAdapter adapter = manager.openConnection()) {
			// Erasing first makes this test independent of whatever the other test left behind.
			adapter.eraseDatabase();
			// items refer to a unique code of owners; the next structure drops the key and that index
			DBStructure withCode = structure(false);
			DBTable owners = withCode.getTable("owners");
			owners.addColumn(new DBColumn("code", DBColumn.Type.string, null, 8, null, false, false));
			owners.addIndex(new DBIndex("UQ_owners_code", owners.getColumn("code"), DBIndex.Type.unique));
			DBTable items = withCode.getTable("items");
			items.addColumn(new DBColumn("owner_code", DBColumn.Type.string, null, 8, null, false, false));
			items.addForeignKey(new DBForeignKey("FK_items_code", items.getColumn("owner_code"), "owners", "code", DBForeignKey.Constraint.RESTRICT));
			// This creates owners.code with a unique index and items.owner_code with a second
			// foreign key that refers to that column.
			convert(adapter, withCode);
			// Going back to the plain structure drops FK_items_code, UQ_owners_code and both
			// columns. MariaDB refuses to drop an index that a foreign key still needs, so this
			// conversion succeeds only if the plan drops the key first.
			convert(adapter, structure(false));
			// Only FK_items_owner should remain.
			assertEquals(1, adapter.getDbStructure().getTable("items").getForeignKeys().size());
			adapter.eraseDatabase();
			adapter.commit();
		}
	}
}
