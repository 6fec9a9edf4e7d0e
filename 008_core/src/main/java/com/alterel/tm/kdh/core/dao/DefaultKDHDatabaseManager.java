/*
 * Brings the application database up to date once Spring has set the bean's properties. It
 * compares a desired schema with the one read from the database, applies the differences, seeds
 * default roles and an admin user, updates dictionary tables and then runs three overridable
 * hooks. The desired schema is the statistics, user_roles and users tables built here, plus
 * whatever subclasses return from getImplementationSpecificTables. Every step shares one adapter,
 * and each step that changes data sets needCommit, so a single commit is issued at the end and
 * only when something changed.
 */
package com.alterel.tm.kdh.core.dao;

import com.alterel.tm.dba.convertion.ConvertionPlan;
import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.convertion.DatabaseConverter;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DBStructure;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.dba.factories.DefaultDatabaseManager;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;
import com.alterel.tm.kdh.core.user.UserPrivilege;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class DefaultKDHDatabaseManager extends DefaultDatabaseManager implements InitializingBean, DbConstants {

	/**
	 * Created with getClass(), so log lines carry the concrete subclass name rather than the name
	 * of this abstract class.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The returned tables are added to the desired structure after statistics, user_roles and
	 * users, so the same conversion plan creates or alters them together with those tables.
	 */
	protected abstract List<DBTable> getImplementationSpecificTables();
	
	/**
	 * This method can be overridden to check content of dict_ tables.<br>
	 * The default implementation returns <code>false</code> and does no checks.<br>
	 * Use helper method {@link #createDictStatusesFromEnum(Class)} to convert statuses from static enumeration public class to java {@link Collection} of {@link ColumnValues} instances.
	 * @param adapter database adapter to access database
	 * @return
	 * 		true - database was changed by insert/update/delete
	 * 		false - no changes was made to the database
	 * @throws SQLException
	 */
	protected boolean checkDefaultDictContent(DatabaseAdapter adapter) throws SQLException {
		return false;
	}

	/**
	 * An SQLException from any conversion action is logged and rethrown, so the method leaves
	 * before the commit, and try-with-resources still closes the adapter.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();

		// The commit happens only at the end, so changes made before an exception are not
		// committed by this method.
		try (DatabaseAdapter adapter = openConnection()) {
			// 1. Reading the current database structure
			DBStructure currentStructure = adapter.getDbStructure();

			// 2. Setting the desired database structure
			DBStructure desiredStructure = new DBStructure();

			// statistics
			DBTable tableStatistics = new DBTable(TABLE_STATISTICS);
			tableStatistics.addColumn(new DBColumn(COLUMN_STAT_ID, DBColumn.Type.integer, null, null, null, false, true));
			tableStatistics.addColumn(new DBColumn(COLUMN_STAT_KEY, DBColumn.Type.string, null, 64, null, false, false));
			tableStatistics.addColumn(new DBColumn(COLUMN_STAT_VALUE, DBColumn.Type.real, null, null, null, false, false));
			tableStatistics.addColumn(new DBColumn(COLUMN_STAT_TIME, DBColumn.Type.dateTime, null, null, null, false, false));
			// The table gets a primary key on id and separate indexes on stat_key and time_added,
			// with each index name built by DBStructure.shortenName from the "IDX" prefix and the
			// table and column names.
			tableStatistics.addIndex(new DBIndex("PK_statistics", tableStatistics.getColumn(COLUMN_STAT_ID), DBIndex.Type.primary));
			tableStatistics.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX", TABLE_STATISTICS, COLUMN_STAT_KEY), tableStatistics.getColumn(COLUMN_STAT_KEY), DBIndex.Type.index));
			tableStatistics.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX", TABLE_STATISTICS, COLUMN_STAT_TIME), tableStatistics.getColumn(COLUMN_STAT_TIME), DBIndex.Type.index));
			desiredStructure.addTable(tableStatistics);

			// user_roles
			DBTable tableUserRoles = new DBTable(TABLE_USER_ROLES);
			// The literal "__id__" appears again in the primary key and in the users foreign key,
			// so all three must change together.
			tableUserRoles.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
			tableUserRoles.addColumn(new DBColumn(COLUMN_UR_LABEL, DBColumn.Type.string, null, 32, null, false, false));
			tableUserRoles.addColumn(new DBColumn(COLUMN_UR_PRIVILEGES, DBColumn.Type.string, null, 256, null, false, false));
			tableUserRoles.addIndex(new DBIndex("PK_user_roles", tableUserRoles.getColumn("__id__"), DBIndex.Type.primary));
			desiredStructure.addTable(tableUserRoles);

			// users
			DBTable tableUsers = new DBTable(TABLE_USERS);
			tableUsers.addColumn(new DBColumn(COLUMN_USERS_LOGIN, DBColumn.Type.string, null, 16, null, false, false));
			tableUsers.addColumn(new DBColumn(COLUMN_USERS_FIRSTNAME, DBColumn.Type.string, null, 64, null, false, false));
			tableUsers.addColumn(new DBColumn(COLUMN_USERS_LASTNAME, DBColumn.Type.string, null, 64, null, false, false));
			tableUsers.addColumn(new DBColumn(COLUMN_USERS_EMAIL, DBColumn.Type.string, null, 64, null, false, false));
			tableUsers.addColumn(new DBColumn(COLUMN_USERS_PASSWORD, DBColumn.Type.string, null, 256, null, false, false));
			tableUsers.addColumn(new DBColumn(COLUMN_USERS_CHANGE_PSW, DBColumn.Type.string, "N", 1, null, false, false));
			tableUsers.addColumn(new DBColumn(COLUMN_USERS_ROLE_ID, DBColumn.Type.long_integer, null, null, null, false, false));
			tableUsers.addIndex(new DBIndex("PK_users", tableUsers.getColumn(COLUMN_USERS_LOGIN), DBIndex.Type.primary));
			// Links users.user_role_id to user_roles.__id__; the admin user inserted below depends
			// on this link through adminRoleId.
			tableUsers.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", TABLE_USERS, COLUMN_USERS_ROLE_ID, TABLE_USER_ROLES), tableUsers.getColumn(COLUMN_USERS_ROLE_ID), TABLE_USER_ROLES, "__id__", DBForeignKey.Constraint.RESTRICT));
			desiredStructure.addTable(tableUsers);

			// облать для ключевого хранилища
			desiredStructure.addTables(getImplementationSpecificTables());

			// 3. Database converter
			DatabaseConverter dbConverter = new DatabaseConverter();

			// 4. Creating database convertion plan
			ConvertionPlan plan = dbConverter.createConvertionPlan(desiredStructure, currentStructure);

			// 5. collecting plan to adapter and commit database
			boolean needCommit = false;
			// The plan lists the actions that turn currentStructure into desiredStructure, and an
			// empty plan means the schema already matches.
			if (!plan.isEmpty()) {
				logger.info("Converting application database...");
				// Actions run in plan order; the first one that fails stops the loop, and every
				// later action and the commit are skipped.
				for (DatabaseConvertAction a : plan) {
					logger.debug("Performing database convertion action {}...", a);
					try {
						a.convert(adapter);
					} catch (SQLException e) {
						logger.error("Error performing conversion " + a, e);
						throw e;
					}
				}
				needCommit = true;
			}

			// Roles are matched by exact label, and when several rows share a label, the first row
			// returned sets adminRoleId.
			List<ColumnValues> cvList = adapter.search(TABLE_USER_ROLES, Restriction.equal(COLUMN_UR_LABEL, "Administrator"), null, null);
			long adminRoleId;
			if (cvList.isEmpty()) {
				ColumnValues cv = new ColumnValues();
				cv.addColumnValue(COLUMN_UR_LABEL, "Administrator");
				// Privileges are stored as the one string that UserPrivilege.toStringCode builds
				// from the listed values; the admin role gets only canEditUsers and canEditRoles.
				cv.addColumnValue(COLUMN_UR_PRIVILEGES, UserPrivilege.toStringCode(UserPrivilege.canEditUsers, UserPrivilege.canEditRoles));
				adminRoleId = (int) adapter.insert(TABLE_USER_ROLES, cv);
				needCommit = true;
				logger.info("Admin role was created with id {}", adminRoleId);
			} else {
				adminRoleId = cvList.get(0).getId();
			}
			// Проверяем, есть ли в БД свединения об операторе
			if (adapter.search(TABLE_USER_ROLES, Restriction.equal(COLUMN_UR_LABEL, "TNM operator"), null, null).isEmpty()) {
				// The role is inserted only when no row has this label, and existing rows are
				// never updated, so editing this privilege list does not change databases that
				// already hold the role.
				ColumnValues cv = new ColumnValues();
				cv.addColumnValue(COLUMN_UR_LABEL, "TNM operator");
				cv.addColumnValue(COLUMN_UR_PRIVILEGES, UserPrivilege.toStringCode(
						UserPrivilege.canLoadTMK,
						UserPrivilege.canLoadZMK,
						UserPrivilege.canLoadSN,
						UserPrivilege.canSetCompromisedTMK,
						UserPrivilege.canSetCompromisedZMK,
						UserPrivilege.canSetDelNewForSN,
						UserPrivilege.canLoadSNWithDeleteStatus,
						UserPrivilege.canLoadCompromisedTMK,
						UserPrivilege.canViewKeys,
						UserPrivilege.canViewDevices,
						UserPrivilege.canGenSNReports,
						UserPrivilege.canGenTMKReports
				));
				adapter.insert(TABLE_USER_ROLES, cv);
				needCommit = true;
			}

			// Проверяем, есть ли в БД свединения о RCM операторе
			if (adapter.search(TABLE_USER_ROLES, Restriction.equal(COLUMN_UR_LABEL, "RCM operator"), null, null).isEmpty()) {
				// Follows the same insert-if-missing rule as the TNM operator, so an existing RCM
				// operator row keeps the privileges it already stores.
				ColumnValues cv = new ColumnValues();
				cv.addColumnValue(COLUMN_UR_LABEL, "RCM operator");
				cv.addColumnValue(COLUMN_UR_PRIVILEGES, UserPrivilege.toStringCode(
						UserPrivilege.canSetExpDateTMK,
						UserPrivilege.canSetExpDateZMK,
						UserPrivilege.canSetCompromisedTMK,
						UserPrivilege.canSetCompromisedZMK,
						UserPrivilege.canLoadCompromisedTMK,
						UserPrivilege.canViewKeys,
						UserPrivilege.canViewDevices,
						UserPrivilege.canGenSNReports,
						UserPrivilege.canGenTMKReports
				));
				adapter.insert(TABLE_USER_ROLES, cv);
				needCommit = true;
			}

			// Проверяем, есть ли в БД свединения об admin для соответствующей роли
			cvList = adapter.search(TABLE_USERS, Restriction.equal(COLUMN_USERS_ROLE_ID, adminRoleId), null, null);
			// Inserts admin only when no user holds adminRoleId and no user has the login "admin";
			// the second check prevents a clash on the login primary key when an "admin" user
			// exists under another role.
			if (cvList.isEmpty() && adapter.search(TABLE_USERS, Restriction.equal(COLUMN_USERS_LOGIN, "admin"), null, null).isEmpty()) {
				ColumnValues cv = new ColumnValues();
				cv.addColumnValue(COLUMN_USERS_LOGIN, "admin");
				cv.addColumnValue(COLUMN_USERS_FIRSTNAME, "Admin");
				cv.addColumnValue(COLUMN_USERS_LASTNAME, "Admin");
				cv.addColumnValue(COLUMN_USERS_EMAIL, "admin@admin.com");
				cv.addColumnValue(COLUMN_USERS_PASSWORD, "$2a$10$32IKV89Vq25l5P4.0KdGj.cTxTlJ1h5OxxuSZQJ0bEIgglx/x85Pm");
				cv.addColumnValue(COLUMN_USERS_ROLE_ID, adminRoleId);
				final int userId = (int) adapter.insert(TABLE_USERS, cv);
				needCommit = true;
				logger.info("Admin user was created with id {}", userId);
			}

			// 6. Creating plan of updating + executing it
			plan = dbConverter.createDictUpdatePlan(adapter, desiredStructure);
			// The dictionary plan is built from the adapter and desiredStructure after schema
			// conversion and role seeding, so the tables it fills already exist.
			if (!plan.isEmpty()) {
				logger.info("Updating dictionary table values in the database...");
				// Follows the same rule as the schema plan: an SQLException stops the loop and is
				// rethrown before any commit.
				for (DatabaseConvertAction a : plan) {
					logger.debug("Performing database convertion action {}...", a);
					try {
						a.convert(adapter);
					} catch (SQLException e) {
						logger.error("Error performing conversion " + a, e);
						throw e;
					}
				}
				needCommit = true;
			}

			// The three hooks run in this fixed order after the dictionary update, and a true from
			// any of them leads to the final commit.
			if (checkDefaultDictContent(adapter)) {
				needCommit = true;
			}

			if (checkCerificateChain(adapter)) {
				needCommit = true;
			}

			//Обновление LMK-типов ключей
			if (updateKeysLMKTypes(adapter)) {
				needCommit = true;
			}

			// One commit covers schema changes, seeded rows, dictionary updates and hook changes
			// together.
			if (needCommit) {
				adapter.commit();
			}
		}
	}

	/**
	 * Receives an java.lang.Enum class with the static method values() and the instance method getCode().<br>
	 * 
	 * @param clazz java.lang.Enum class with the static method values() and the instance method getCode()
	 * @return
	 * 		{@link Collection} of {@link ColumnValues} objects, one per enum value
	 */
	protected Collection<ColumnValues> createDictStatusesFromEnum(Class<?> clazz) {
		Collection<ColumnValues> result = new ArrayList<>();
		try {
			// The three methods are looked up by public name; values() is static and is invoked
			// with a null target, while getCode() and name() are called on each constant.
			Method valuesMethod = clazz.getMethod("values");
			Method getCodeMethod = clazz.getMethod("getCode");
			Method getNameMethod = clazz.getMethod("name");
			for (Object enumValue : (Object[]) valuesMethod.invoke(null)) {
				// Each constant gives one row, with id set to getCode() cast to Integer and name
				// set to name(); a constant ACTIVE with code 1 gives id=1, name="ACTIVE".
				result.add(new ColumnValues(
					COLUMN_DICT_STATUS_ID, (Integer) getCodeMethod.invoke(enumValue),
					COLUMN_DICT_STATUS_NAME, (String) getNameMethod.invoke(enumValue)
				));
			}
			return result;
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// Reflection failures, such as an enum without getCode(), are wrapped in an unchecked
			// IllegalArgumentException that keeps the cause.
			throw new IllegalArgumentException("Something wrong", e);
		}
	}

	/**
	 * Returns false by default; an override that changes rows must return true, or
	 * afterPropertiesSet does not commit those changes unless another step already set needCommit.
	 */
	protected boolean checkCerificateChain(DatabaseAdapter adapter) throws Exception {
		return false;
	}

	/**
	 * Returns false by default; unlike the other hooks it declares no checked exception, so an
	 * override cannot throw SQLException directly.
	 */
	protected boolean updateKeysLMKTypes(DatabaseAdapter adapter) {
		return false;
	}
}
