/*
 * Brings the application database to a fixed schema when Spring starts, then seeds the rows the
 * application needs. afterPropertiesSet builds a desired DBStructure in memory and compares it
 * with the live structure read through one DatabaseAdapter. It applies each conversion action,
 * then inserts any missing roles, an admin user, two settings, the certificate types and the CAD
 * statuses. One needCommit flag records whether anything changed. Only when it is set does the
 * adapter commit and a second pass run: it adds users.__id__ with raw SQL if the column is absent,
 * links pswd_hist to it, and resets password state for users through the repository. The adapter
 * sits in try-with-resources, so it is closed on every exit, including a rethrown SQLException.
 */
package com.alterel.tm.cah.core.impl;

import com.google.common.collect.ImmutableList;
import com.alterel.tm.cah.core.cad.entity.CadStatus;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.dao.DefaultCAHDatabaseManager;
import com.alterel.tm.cah.core.dao.DefaultValuesDatabaseManager;
import com.alterel.tm.cah.core.entity.users.User;
import com.alterel.tm.cah.core.entity.users.UserRepository;
import com.alterel.tm.cah.core.interfaces.DbConstants;
import com.alterel.tm.dba.convertion.ConvertionPlan;
import com.alterel.tm.dba.convertion.DatabaseConvertAction;
import com.alterel.tm.dba.convertion.DatabaseConverter;
import com.alterel.tm.dba.convertion.actions.CreateForeignKeyAction;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DBStructure;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * As an InitializingBean, all schema and seed work runs once in afterPropertiesSet. Spring calls
 * that method only after the autowired fields below are filled, so both are usable there.
 */
public class CAHDatabaseManager extends DefaultCAHDatabaseManager implements InitializingBean, DbConstants {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Used only in the post-commit pass. That pass runs after adapter.commit(), so rows the
     * adapter inserted on this startup are already committed when findAll reads them.
     */
    @Autowired
    private UserRepository userRepository;

    /**
     * Used only for the ALTER TABLE that adds users.__id__. That statement bypasses the adapter
     * and its DBStructure model, which is why the structure is read again before the change.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private DefaultValuesDatabaseManager defaultValuesDatabaseManager;

    /**
     * Adds no tables beyond the ones built here. It answers null rather than an empty list.
     */
    @Override
    protected List<DBTable> getImplementationSpecificTables() {
        return null; // not specific
    }


    /**
     * Builds the desired schema, converts the live database toward it, seeds the required data,
     * and then runs the post-commit pass. Any SQLException from a conversion action propagates out
     * and fails bean initialisation.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // The base class initialisation runs first, before this method opens its own connection.
        super.afterPropertiesSet();
        // A single adapter serves the whole sequence: structure read, conversion, seeding and
        // commit. The later CreateForeignKeyAction also runs on it.
        try (DatabaseAdapter adapter = openConnection()) {
            //получение структуры базы данных
            DBStructure currentStructure = adapter.getDbStructure();

            //создание структуры базы и на основе текущей
            DBStructure desiredStructure = new DBStructure();
            /**
             * Таблица ролей пользователей
             */
            DBTable tableUserRoles = new DBTable("user_roles");
            // Every column uses the same argument shape. The third argument carries a value only
            // on a few users columns ("N", 0, false, 1). The fourth is a length on string columns.
            // The seventh flag is true only on __id__ columns.
            tableUserRoles.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            tableUserRoles.addColumn(new DBColumn("name", DBColumn.Type.string, null, 32, null, false, false));
            tableUserRoles.addColumn(new DBColumn("description", DBColumn.Type.string, null, 150, null, false, false));
            // The roles table is keyed by __id__. The seeding code reads that id back through
            // getId() to link the admin user to its role.
            tableUserRoles.addIndex(new DBIndex("PK_user_roles", tableUserRoles.getColumn("__id__"), DBIndex.Type.primary));
            // Tables are added to the desired structure with referenced tables first: user_roles
            // comes before users, and CAH_CERT_TYPES and CAH_CAD_STATUSES come before the tables
            // whose foreign keys point at them.
            desiredStructure.addTable(tableUserRoles);

            /**
             * Таблица настроек CAH
             */
            DBTable tableCahSettings = new DBTable("cah_settings");
            // A key/value settings table. Later seeding adds queue_size and minimum_days_exparied
            // only when no row with that config_name exists yet.
            tableCahSettings.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            tableCahSettings.addColumn(new DBColumn("config_name", DBColumn.Type.string, null, 32, null, false, false));
            // config_value is a string column of length 64, although the seed code passes the
            // integers 100 and 180 for it.
            tableCahSettings.addColumn(new DBColumn("config_value", DBColumn.Type.string, null, 64, null, false, false));
            tableCahSettings.addIndex(new DBIndex("PK_cah_settings", tableCahSettings.getColumn("__id__"), DBIndex.Type.primary));
            desiredStructure.addTable(tableCahSettings);

            /**
             * Таблица CAH_CAD_STATUSES
             */
            DBTable tableCahCadStatuses = new DBTable("CAH_CAD_STATUSES");
            // Keyed by the status name itself, with no __id__ column. Rows come from
            // CadStatus.name(), so any constant name longer than 20 characters would not fit this
            // column.
            tableCahCadStatuses.addColumn(new DBColumn("CAD_STATUS", DBColumn.Type.string, null, 20, null, false, false));
            tableCahCadStatuses.addColumn(new DBColumn("CAD_STATUS_DESCRIPTION", DBColumn.Type.string, null, 120, null, true, false));
            tableCahCadStatuses.addIndex(new DBIndex("PK_CAH_CAD_STATUSES",
                    tableCahCadStatuses.getColumn("CAD_STATUS"), DBIndex.Type.primary));
            // CAH_CAD.CAD_STATUS references this table, so its rows must exist before a CAH_CAD
            // row can carry a status.
            desiredStructure.addTable(tableCahCadStatuses);

            /**
             * Таблица CAH_CERT_TYPES
             */
            DBTable tableCahCertTypes = new DBTable("CAH_CERT_TYPES");
            // Keyed by CertificateType.name(), so constant names are limited to 20 characters
            // here. Three tables reference CERT_TYPE: the ISL certificates, the X509 certificates
            // and CAH_CAD_HASHES.
            tableCahCertTypes.addColumn(new DBColumn("CERT_TYPE", DBColumn.Type.string, null, 20, null, false, false));
            tableCahCertTypes.addColumn(new DBColumn("CERT_TYPE_DESCRIPTION", DBColumn.Type.string, null, 120, null, true, false));
            tableCahCertTypes.addIndex(new DBIndex("PK_CAH_CERT_TYPES",
                    tableCahCertTypes.getColumn("CERT_TYPE"), DBIndex.Type.primary));
            desiredStructure.addTable(tableCahCertTypes);

            /**
             * Таблица CAH_CAD_CERT_ISL
             */
            DBTable tableCahCadCertISL = new DBTable("CAH_CAD_CERT_ISL");
            tableCahCadCertISL.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            tableCahCadCertISL.addColumn(new DBColumn("CERT_TYPE", DBColumn.Type.string, null, 20, null, false, false));
            // The parent link is a nullable plain long with no foreign key, so the database does
            // not check that the parent row exists.
            tableCahCadCertISL.addColumn(new DBColumn("PARENT_CERT_ISL_ID", DBColumn.Type.long_integer, null, null, null, true, false));
            // The certificate body is stored as a clob. The parsed fields below sit beside it as
            // separate columns.
            tableCahCadCertISL.addColumn(new DBColumn("CERT_CONTENT", DBColumn.Type.clob, null, null, null, false, false));
            tableCahCadCertISL.addColumn(new DBColumn("SERIAL_NUMBER", DBColumn.Type.string, null, 50, null, true, false));
            tableCahCadCertISL.addColumn(new DBColumn("CREATION_DATE", DBColumn.Type.date, null, null, null, false, false));
            tableCahCadCertISL.addColumn(new DBColumn("EXPIRY_DATE", DBColumn.Type.date, null, null, null, false, false));
            tableCahCadCertISL.addColumn(new DBColumn("KEY_ID", DBColumn.Type.string, null, 50, null, false, false));
            tableCahCadCertISL.addColumn(new DBColumn("DEVICE_MODEL", DBColumn.Type.string, null, 50, null, false, false));
            tableCahCadCertISL.addColumn(new DBColumn("DEVICE_SERIAL_NUMBER", DBColumn.Type.string, null, 50, null, false, false));
            tableCahCadCertISL.addColumn(new DBColumn("ISSUER_ID", DBColumn.Type.string, null, 50, null, true, false));
            tableCahCadCertISL.addIndex(new DBIndex("PK_CAH_CAD_CERT_ISL",
                    tableCahCadCertISL.getColumn("__id__"), DBIndex.Type.primary));
            // The constraint name comes from shortenName, built from the "FK" prefix and the three
            // names, with 30 as its first argument. RESTRICT makes the database refuse to delete a
            // CAH_CERT_TYPES row that any row here still references.
            tableCahCadCertISL.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{
                    "CAH_CAD_CERT_ISL", "CERT_TYPE", "CAH_CERT_TYPES"}),
                    tableCahCadCertISL.getColumn("CERT_TYPE"), "CAH_CERT_TYPES", "CERT_TYPE", DBForeignKey.Constraint.RESTRICT));
            desiredStructure.addTable(tableCahCadCertISL);

            /**
             * Таблица CAH_CAD_CERT_X509
             */
            DBTable tableCahCadCertX509 = new DBTable("CAH_CAD_CERT_X509");
            tableCahCadCertX509.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            tableCahCadCertX509.addColumn(new DBColumn("CERT_TYPE", DBColumn.Type.string, null, 20, null, false, false));
            // Like the ISL table, the parent link is a nullable long with no foreign key declared.
            tableCahCadCertX509.addColumn(new DBColumn("PARENT_CERT_X509_ID", DBColumn.Type.long_integer, null, null, null, true, false));
            tableCahCadCertX509.addColumn(new DBColumn("CERT_CONTENT", DBColumn.Type.clob, null, null, null, false, false));
            // SUBJECT may be empty but ISSUER may not, judging by the differing sixth flag.
            tableCahCadCertX509.addColumn(new DBColumn("SUBJECT", DBColumn.Type.string, null, 255, null, true, false));
            tableCahCadCertX509.addColumn(new DBColumn("ISSUER", DBColumn.Type.string, null, 255, null, false, false));
            tableCahCadCertX509.addColumn(new DBColumn("SERIAL_NUMBER", DBColumn.Type.string, null, 50, null, false, false));
            tableCahCadCertX509.addColumn(new DBColumn("VALID_DATE_FROM", DBColumn.Type.date, null, null, null, false, false));
            tableCahCadCertX509.addColumn(new DBColumn("VALID_DATE_TO", DBColumn.Type.date, null, null, null, false, false));
            tableCahCadCertX509.addColumn(new DBColumn("PUBLIC_KEY_ALGORITM", DBColumn.Type.string, null, 50, null, false, false));
            tableCahCadCertX509.addColumn(new DBColumn("SUBJECT_KEY_ID", DBColumn.Type.string, null, 50, null, true, false));
            tableCahCadCertX509.addColumn(new DBColumn("ISSUER_KEY_ID", DBColumn.Type.string, null, 50, null, true, false));
            tableCahCadCertX509.addIndex(new DBIndex("PK_CAH_CAD_CERT_X509",
                    tableCahCadCertX509.getColumn("__id__"), DBIndex.Type.primary));
            // Same RESTRICT link to CAH_CERT_TYPES as the ISL table, with a name derived from this
            // table's own name.
            tableCahCadCertX509.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{
                    "CAH_CAD_CERT_X509", "CERT_TYPE", "CAH_CERT_TYPES"}),
                    tableCahCadCertX509.getColumn("CERT_TYPE"), "CAH_CERT_TYPES", "CERT_TYPE", DBForeignKey.Constraint.RESTRICT));
            desiredStructure.addTable(tableCahCadCertX509);

            /**
             * Таблица CAH_CAD
             */
            DBTable tableCahCad = new DBTable("CAH_CAD");
            tableCahCad.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            // Length 39 fits the full textual IPv6 form: 8 groups of 4 hex digits plus 7 colons is
            // 32 + 7 = 39.
            tableCahCad.addColumn(new DBColumn("IP_ADRESS", DBColumn.Type.string, null, 39, null, false, false));
            tableCahCad.addColumn(new DBColumn("IP_PORT", DBColumn.Type.long_integer, null, null, null, false, false));
            tableCahCad.addColumn(new DBColumn("CAD_STATUS", DBColumn.Type.string, null, 20, null, false, false));
            // DEFAULT_CAD is a tinyInt flag column and may not be empty.
            tableCahCad.addColumn(new DBColumn("DEFAULT_CAD", DBColumn.Type.tinyInt, null, null, null, false, false));
            tableCahCad.addColumn(new DBColumn("LAST_SUCCESS_TIME_CONNECT", DBColumn.Type.dateTime, null, null, null, true, false));
            tableCahCad.addColumn(new DBColumn("STATE", DBColumn.Type.string, null, 20, null, true, false));
            // KCV_ZMK has length 6, the same width as sam_keys.kcv_zmk.
            tableCahCad.addColumn(new DBColumn("KCV_ZMK", DBColumn.Type.string, null, 6, null, true, false));
            tableCahCad.addColumn(new DBColumn("ERROR_MESSAGE", DBColumn.Type.string, null, 300, null, true, false));
            // The three certificate id columns are nullable longs without foreign keys, so the
            // links to the X509 and ISL tables are kept by application code, not by the database.
            tableCahCad.addColumn(new DBColumn("CAD_CERT_X509_SSL_ID", DBColumn.Type.long_integer, null, null, null, true, false));
            tableCahCad.addColumn(new DBColumn("CAD_CERT_X509_RKL_ID", DBColumn.Type.long_integer, null, null, null, true, false));
            tableCahCad.addColumn(new DBColumn("CAD_CERT_ISL_ID", DBColumn.Type.long_integer, null, null, null, true, false));
            tableCahCad.addIndex(new DBIndex("PK_CAH_CAD",
                    tableCahCad.getColumn("__id__"), DBIndex.Type.primary));
            // Every CAH_CAD row must name a status that exists in CAH_CAD_STATUSES. RESTRICT
            // blocks deleting a status that is still in use.
            tableCahCad.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{
                    "CAH_CAD", "CAD_STATUS", "CAH_CAD_STATUSES"}),
                    tableCahCad.getColumn("CAD_STATUS"), "CAH_CAD_STATUSES", "CAD_STATUS", DBForeignKey.Constraint.RESTRICT));
            desiredStructure.addTable(tableCahCad);

            /**
             * Таблица CAH_CAD_HASHES
             */
            DBTable tableCahCadRootHashes = new DBTable("CAH_CAD_HASHES");
            tableCahCadRootHashes.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            // CAD_ID has no foreign key to CAH_CAD. Only CERT_TYPE is constrained.
            tableCahCadRootHashes.addColumn(new DBColumn("CAD_ID", DBColumn.Type.long_integer, null, null, null, false, false));
            tableCahCadRootHashes.addColumn(new DBColumn("CERT_TYPE", DBColumn.Type.string, null, 20, null, false, false));
            tableCahCadRootHashes.addColumn(new DBColumn("CERT_HASH", DBColumn.Type.string, null, 50, null, false, false));
            tableCahCadRootHashes.addIndex(new DBIndex("PK_CAH_CAD_HASHES",
                    tableCahCadRootHashes.getColumn("__id__"), DBIndex.Type.primary));
            // Links the hash's certificate type to CAH_CERT_TYPES with RESTRICT, like the
            // certificate tables.
            tableCahCadRootHashes.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{
                    "CAH_CAD_HASHES", "CERT_TYPE", "CAH_CERT_TYPES"}),
                    tableCahCadRootHashes.getColumn("CERT_TYPE"), "CAH_CERT_TYPES", "CERT_TYPE", DBForeignKey.Constraint.RESTRICT));
            desiredStructure.addTable(tableCahCadRootHashes);

            /**
             * Таблица users
             */
            DBTable tableUsers = new DBTable("users");
            // The users table starts without __id__ or a primary key. Both are added further down
            // only when the live table already has __id__, or later by the post-commit ALTER.
            tableUsers.addColumn(new DBColumn("login", DBColumn.Type.string, null, 16, null, false, false));
            tableUsers.addColumn(new DBColumn("name", DBColumn.Type.string, null, 64, null, false, false));
            tableUsers.addColumn(new DBColumn("surname", DBColumn.Type.string, null, 64, null, false, false));
            tableUsers.addColumn(new DBColumn("email", DBColumn.Type.string, null, 64, null, false, false));
            // The column is 256 characters wide, the same as pswd_hist.password.
            tableUsers.addColumn(new DBColumn("password_hash", DBColumn.Type.string, null, 256, null, false, false));
            // A one-character flag. The post-commit pass sets it to "Y" for users without password
            // history.
            tableUsers.addColumn(new DBColumn("change_password", DBColumn.Type.string, "N", 1, null, false, false));
            // Every user must reference a role id. The seed code creates the admin and operator
            // roles before inserting the admin user.
            tableUsers.addColumn(new DBColumn("user_role_id", DBColumn.Type.long_integer, null, null, null, false, false));
            tableUsers.addColumn(new DBColumn("attempt", DBColumn.Type.long_integer, 0, null, null, false, false));
            // A bit column. The seed inserts 0 here, but the post-commit pass sets it true again
            // for users who have no history.
            tableUsers.addColumn(new DBColumn("pswd_need_change", DBColumn.Type.bit, false, null, null, false, false));
            tableUsers.addColumn(new DBColumn("pswd_date", DBColumn.Type.dateTime, null, null, null, true, false));
            tableUsers.addColumn(new DBColumn("active", DBColumn.Type.integer, 1, null, null, true, false));
            tableUsers.addColumn(new DBColumn("restore_code", DBColumn.Type.string, null, 255, null, true, false));
            tableUsers.addColumn(new DBColumn("restore_code_number", DBColumn.Type.long_integer, null, null, null, true, false));
            // RESTRICT on user_roles.__id__ means a role can't be deleted while any user still
            // points at it.
            tableUsers.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{"users", "user_role_id", "user_roles"}),
                    tableUsers.getColumn("user_role_id"), "user_roles", "__id__", DBForeignKey.Constraint.RESTRICT));
            // Decides whether users gets __id__ in the desired structure. On a fresh database
            // getTables() is empty, so users is built without __id__ and the post-commit ALTER
            // adds it. If the live users table already has __id__, the column and PK_users are
            // included so the desired structure matches it. If the live table lacks __id__, it
            // stays omitted here.
            if (!(currentStructure.getTables()).isEmpty()) {
                DBTable users = currentStructure.getTable("users");
                // users may be absent even when other tables exist, so the column lookup is
                // guarded against a null table.
                DBColumn column = users != null ? users.getColumn("__id__") : null;
                if (column != null) {
                    tableUsers.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
                    tableUsers.addIndex(new DBIndex("PK_" + "users", tableUsers.getColumn("__id__"), DBIndex.Type.primary));
                }
            }
            desiredStructure.addTable(tableUsers);

            /**
             * Таблица pswd_hist
             */
            DBTable tablePassHist = new DBTable("pswd_hist");
            tablePassHist.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            // user_id points at users.__id__. The foreign key for that link exists only when one
            // of the branches below adds it.
            tablePassHist.addColumn(new DBColumn("user_id", DBColumn.Type.long_integer, null, null, null, false, false));
            tablePassHist.addColumn(new DBColumn("password", DBColumn.Type.string, null, 256, null, false, false));
            tablePassHist.addColumn(new DBColumn("create_date", DBColumn.Type.dateTime, null, null, null, true, false));
            tablePassHist.addIndex(new DBIndex("PK_" + "pswd_hist", tablePassHist.getColumn("__id__"), DBIndex.Type.primary));
            // The CASCADE foreign key is kept in the desired structure only when the live
            // pswd_hist already has at least one foreign key of any name. On a fresh database it
            // is left out here and created after users has gained __id__, because the key targets
            // that column.
            if (!(currentStructure.getTables()).isEmpty()) {
                DBTable pswd_hist = currentStructure.getTable("pswd_hist");
                if (pswd_hist != null) {
                    if (!pswd_hist.getForeignKeys().isEmpty()) {
                        // CASCADE makes deleting a user also delete that user's password-history
                        // rows.
                        tablePassHist.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{"pswd_hist", "user_id", "users"}),
                                tablePassHist.getColumn("user_id"), "users", "__id__", DBForeignKey.Constraint.CASCADE));
                    }
                }
            }
            desiredStructure.addTable(tablePassHist);

            /**
             * Создание структуры базы для таблицы devices
             */
            DBTable tableDevices = new DBTable("devices");
            tableDevices.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            tableDevices.addColumn(new DBColumn("device_sn", DBColumn.Type.string, null, 64, null, false, false));
            // device_type is a tinyInt code that may not be empty.
            tableDevices.addColumn(new DBColumn("device_type", DBColumn.Type.tinyInt, null, null, null, false, false));
            // This DBIndex constructor takes a list of columns, unlike the single-column form used
            // in the tables above.
            tableDevices.addIndex(new DBIndex("PK_devices", Arrays.asList(tableDevices.getColumn("__id__")), DBIndex.Type.primary));
            desiredStructure.addTable(tableDevices);

            /**
             * Структура базы данных для таблицы sam_keys
             */
            DBTable tableSamKeys = new DBTable("sam_keys");
            tableSamKeys.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            tableSamKeys.addColumn(new DBColumn("sam_sn", DBColumn.Type.string, null, 64, null, false, false));
            // The SAM key material is stored as a blob, with its KCV in the next column.
            tableSamKeys.addColumn(new DBColumn("cryptogramm", DBColumn.Type.blob, null, null, null, false, false));
            tableSamKeys.addColumn(new DBColumn("kcv_zmk", DBColumn.Type.string, null, 6, null, false, false));
            tableSamKeys.addColumn(new DBColumn("load_time", DBColumn.Type.dateTime, null, null, null, true, false));
            tableSamKeys.addColumn(new DBColumn("status", DBColumn.Type.tinyInt, null, null, null, false, false));
            tableSamKeys.addIndex(new DBIndex("PK_devices", Arrays.asList(tableSamKeys.getColumn("__id__")), DBIndex.Type.primary));
            // A unique index on sam_sn allows one row per SAM serial number, so a second insert
            // with the same sam_sn is rejected.
            tableSamKeys.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX", new String[]{"sam_keys", "sam_sn"}),
                    Arrays.asList(tableSamKeys.getColumn("sam_sn")), DBIndex.Type.unique));
            desiredStructure.addTable(tableSamKeys);

            /**
             * Структура базы данных для таблицы issues_history
             */
            DBTable tableHistory = new DBTable("issues_history");
            tableHistory.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            // sam_id and device_id are nullable, so a history row may reference neither a SAM nor
            // a device. When either is set, the foreign keys below require it to exist.
            tableHistory.addColumn(new DBColumn("sam_id", DBColumn.Type.long_integer, null, null, null, true, false));
            tableHistory.addColumn(new DBColumn("device_id", DBColumn.Type.long_integer, null, null, null, true, false));
            tableHistory.addColumn(new DBColumn("vendor", DBColumn.Type.string, null, 64, null, true, false));
            tableHistory.addColumn(new DBColumn("model", DBColumn.Type.string, null, 64, null, true, false));
            tableHistory.addColumn(new DBColumn("client_ip", DBColumn.Type.string, null, 32, null, true, false));
            tableHistory.addColumn(new DBColumn("status", DBColumn.Type.tinyInt, null, null, null, false, false));
            tableHistory.addColumn(new DBColumn("event_time", DBColumn.Type.dateTime, null, null, null, true, false));
            tableHistory.addColumn(new DBColumn("error", DBColumn.Type.string, null, 512, null, true, false));
            // CAD_ID is nullable and has no foreign key to CAH_CAD.
            tableHistory.addColumn(new DBColumn("CAD_ID", DBColumn.Type.long_integer, null, null, null, true, false));
            tableHistory.addIndex(new DBIndex("PK_devices", Arrays.asList(tableHistory.getColumn("__id__")), DBIndex.Type.primary));
            // Ordinary (non-unique) indexes on event_time and status, built with the same
            // shortenName scheme.
            tableHistory.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX", new String[]{"issues_history", "event_time"}),
                    Arrays.asList(tableHistory.getColumn("event_time")), DBIndex.Type.index));
            tableHistory.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX", new String[]{"issues_history", "status"}),
                    Arrays.asList(tableHistory.getColumn("status")), DBIndex.Type.index));
            // The name parts include an extra "ID", so the derived names differ from the
            // three-part pattern used in the tables above. RESTRICT blocks deleting a sam_keys or
            // devices row that history still references.
            tableHistory.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{"issues_history", "sam_id", "sam_keys", "ID"}),
                    Arrays.asList(tableHistory.getColumn("sam_id")), "sam_keys", Arrays.asList("__id__"), DBForeignKey.Constraint.RESTRICT));
            tableHistory.addForeignKey(new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{"issues_history", "device_id", "devices", "ID"}),
                    Arrays.asList(tableHistory.getColumn("device_id")), "devices", Arrays.asList("__id__"), DBForeignKey.Constraint.RESTRICT));
            desiredStructure.addTable(tableHistory);

            /**
             * Таблица knox_certificates
             */
            DBTable tableKnoxCertificates = new DBTable("knox_certificates");
            tableKnoxCertificates.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
            tableKnoxCertificates.addColumn(new DBColumn("uuid", DBColumn.Type.string, null, 50, null, true, false));
            tableKnoxCertificates.addColumn(new DBColumn("request_time", DBColumn.Type.dateTime, null, null, null, true, false));
            tableKnoxCertificates.addColumn(new DBColumn("response_time", DBColumn.Type.dateTime, null, null, null, true, false));
            // Both certificates are nullable blobs, so a row can exist before any certificate has
            // been received.
            tableKnoxCertificates.addColumn(new DBColumn("cert_rkl", DBColumn.Type.blob, null, null, null, true, false));
            tableKnoxCertificates.addColumn(new DBColumn("cert_ssl", DBColumn.Type.blob, null, null, null, true, false));
            // is_transfered may not be empty, while is_confirmed below may be.
            tableKnoxCertificates.addColumn(new DBColumn("is_transfered", DBColumn.Type.tinyInt, null, null, null, false, false));
            tableKnoxCertificates.addColumn(new DBColumn("transfer_time", DBColumn.Type.dateTime, null, null, null, true, false));
            tableKnoxCertificates.addColumn(new DBColumn("is_confirmed", DBColumn.Type.tinyInt, null, null, null, true, false));
            tableKnoxCertificates.addColumn(new DBColumn("confirm_time", DBColumn.Type.dateTime, null, null, null, true, false));
            tableKnoxCertificates.addColumn(new DBColumn("exception_message", DBColumn.Type.string, null, 255, null, true, false));
            // This table passes its index columns as Guava ImmutableList instead of Arrays.asList.
            tableKnoxCertificates.addIndex(new DBIndex("PK_knox_certificates",
                    ImmutableList.of(tableKnoxCertificates.getColumn("__id__")), DBIndex.Type.primary));
            // A non-unique index on uuid, so several rows may share one uuid.
            tableKnoxCertificates.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX", new String[]{"knox_certificates", "uuid"}),
                    ImmutableList.of(tableKnoxCertificates.getColumn("uuid")), DBIndex.Type.index));
            desiredStructure.addTable(tableKnoxCertificates);


            //конвертавция базы
            ConvertionPlan plan = new DatabaseConverter().createConvertionPlan(desiredStructure, currentStructure);
            // Gathers whether any conversion or insert happened. Both the commit and the whole
            // post-commit pass depend on it.
            boolean needCommit = false;
            // An empty plan means the live schema already matches. In that case nothing is logged
            // and needCommit stays false unless seeding sets it.
            if (!plan.isEmpty()) {
                logger.info("Converting application database...");
                // Actions run in the order the plan gives them, and the first failure stops the
                // loop.
                for (DatabaseConvertAction action : plan) {
                    logger.debug("Performing database convertion action {}...", action);
                    try {
                        action.convert(adapter);
                    } catch (SQLException error) {
                        // The action is logged and the exception rethrown. No commit follows and
                        // the adapter is closed by the enclosing try.
                        logger.error("Error performing conversion " + action, error);
                        throw error;
                    }
                }
                // Set only after every action has succeeded.
                needCommit = true;
            }

            //проверка есть ли у нас роль администратора

            List<ColumnValues> cvList = adapter.search("user_roles", Restriction.equal("name", "admin"), null, null);
            // Holds the admin role id for the admin-user lookup and insert below.
            long adminRoleId;
            if (cvList.isEmpty()) {
                ColumnValues cv = new ColumnValues();
                cv.addColumnValue("name", "admin");
                cv.addColumnValue("description", "Administrator");
                // The key returned by insert is cast to int before being stored in the long.
                adminRoleId = (int) adapter.insert("user_roles", cv);
                needCommit = true;
                logger.info("Admin role was created with id {}", adminRoleId);
            } else {
                // When several roles are named "admin", the first row returned is used.
                adminRoleId = cvList.get(0).getId();
            }
            //роль оператора
            cvList = adapter.search("user_roles", Restriction.equal("name", "operator"), null, null);
            // The operator role is created if missing. Its id is not needed later.
            if (cvList.isEmpty()) {
                ColumnValues cv = new ColumnValues();
                cv.addColumnValue("name", "operator");
                cv.addColumnValue("description", "Operator");
                adapter.insert("user_roles", cv);
                needCommit = true;
            }

            //проверка на нальчие админском пользователя


            cvList = adapter.search("users", Restriction.equal("user_role_id", adminRoleId), null, null);
            // The lookup is by role id, not by login. Any existing user holding the admin role
            // therefore suppresses this insert, whatever that user's login is.
            if (cvList.isEmpty()) {
                ColumnValues cv = new ColumnValues();
                cv.addColumnValue("login", "admin");
                cv.addColumnValue("name", "Admin");
                cv.addColumnValue("surname", "Admin");
                cv.addColumnValue("email", "admin@admin.com");
                // A fixed precomputed password hash is stored as-is. No plaintext password appears
                // in this code.
                cv.addColumnValue("password_hash", "$2a$10$32IKV89Vq25l5P4.0KdGj.cTxTlJ1h5OxxuSZQJ0bEIgglx/x85Pm");
                cv.addColumnValue("user_role_id", adminRoleId);
                cv.addColumnValue("attempt", 0);
                // This seed value does not last. The admin user has no password history, and
                // needCommit is true here, so the post-commit pass sets pswd_need_change to true
                // and change_password to "Y" on this same startup.
                cv.addColumnValue("pswd_need_change", 0);
                cv.addColumnValue("pswd_date", new Timestamp(new Date().getTime()));
                cv.addColumnValue("active", 1);
                // Cast to int only for the log message below.
                int userId = (int) adapter.insert("users", cv);
                needCommit = true;
                logger.info("Admin user was created with id {}", userId);
            }


            //настройка размера очереди
            List<ColumnValues> propertyList = adapter.search("cah_settings",
                    Restriction.equal("config_name", "queue_size"), null, null);
            // Inserted only when absent, so an existing queue_size value is never overwritten.
            if (propertyList.isEmpty()) {
                ColumnValues cv = new ColumnValues();
                cv.addColumnValue("config_name", "queue_size");
                cv.addColumnValue("config_value", 100);
                int settingId = (int) adapter.insert("cah_settings", cv);
                needCommit = true;
                logger.info(String.format("Property %s successful added with id %s", "queue_size", settingId));
            }

            //настройка minimum_days_exparied
            List<ColumnValues> propertyListExparied = adapter.search("cah_settings",
                    Restriction.equal("config_name", "minimum_days_exparied"), null, null);
            // Same insert-if-absent rule, with 180 as the initial value.
            if (propertyListExparied.isEmpty()) {
                ColumnValues cv = new ColumnValues();
                cv.addColumnValue("config_name", "minimum_days_exparied");
                cv.addColumnValue("config_value", 180);
                int settingId = (int) adapter.insert("cah_settings", cv);
                needCommit = true;
                logger.info(String.format("Property %s successful added with id %s",
                        "minimum_days_exparied", settingId));
            }


            /**
             * Добавление данных о типах сертификатов
             */
            List<ColumnValues> certTypesList = adapter.search("CAH_CERT_TYPES",
                    Restriction.equal("CERT_TYPE", CertificateType.ISL_ROOT.name()), null, null);
            // Only the presence of ISL_ROOT is checked. Once that row exists, CertificateType
            // constants added later are not inserted into an existing database.
            if (certTypesList.isEmpty()) {
                // Inserts one row per enum constant, in declaration order, using name() as the key
                // and getUserFriendlyName() as the description.
                for (CertificateType certificateType : CertificateType.values()) {
                    ColumnValues cv = new ColumnValues();
                    cv.addColumnValue("CERT_TYPE", certificateType.name());
                    cv.addColumnValue("CERT_TYPE_DESCRIPTION", certificateType.getUserFriendlyName());
                    adapter.insert("CAH_CERT_TYPES", cv);
                }
                needCommit = true;
                logger.info(String.format("Certificate types successful added to table %s", "CAH_CERT_TYPES"));
            }


            /**
             * Добавление данных о статусах Карды
             */
            List<ColumnValues> statusesList = adapter.search("CAH_CAD_STATUSES",
                    Restriction.equal("CAD_STATUS", CadStatus.ACTIVE.name()), null, null);
            // Only ACTIVE is checked. Once it exists, CadStatus constants added later are not
            // inserted.
            if (statusesList.isEmpty()) {
                for (CadStatus cadStatus : CadStatus.values()) {
                    ColumnValues cv = new ColumnValues();
                    cv.addColumnValue("CAD_STATUS", cadStatus.name());
                    cv.addColumnValue("CAD_STATUS_DESCRIPTION", cadStatus.getUserFriendlyName());
                    adapter.insert("CAH_CAD_STATUSES", cv);
                }
                needCommit = true;
                logger.info(String.format("Statuses successful added to table %s", "CAH_CAD_STATUSES"));
            }

            // The whole second pass is skipped on startups where neither conversion nor seeding
            // changed anything.
            if (needCommit) {
                // Committing first makes the schema changes and seed rows durable before the raw
                // ALTER runs and before the repository reads users.
                adapter.commit();

                //если в таблице users нет поля __id__, оно добавляется вместе с внешним ключом из pswd_hist
                DBStructure currentStructureSecond = adapter.getDbStructure();
                // getTable("users") returns the table here because users is part of the desired
                // structure that was just applied.
                DBColumn columnID = currentStructureSecond.getTable("users").getColumn("__id__");
                // A null columnID both triggers the ALTER and, in the loop below, marks this as
                // the run that also clears attempts and activates users.
                if (columnID == null) {
                    //добавить поле
                    jdbcTemplate.execute("ALTER TABLE users " +
                            "ADD COLUMN __id__ BIGINT(20) NOT NULL AUTO_INCREMENT,\n" +
                            "ADD PRIMARY KEY (__id__)");
                    //добавить форейн кей
                    DBForeignKey fk = new DBForeignKey(DBStructure.shortenName(30, "FK", new String[]{"pswd_hist", "user_id", "users"}),
                            tablePassHist.getColumn("user_id"), "users", "__id__", DBForeignKey.Constraint.CASCADE);
                    // The action receives a fresh DBTable that carries only the name "pswd_hist"
                    // as its target, together with the CASCADE key built as in the desired
                    // structure.
                    CreateForeignKeyAction createForeignKeyAction = new CreateForeignKeyAction(new DBTable("pswd_hist"), fk);
                    createForeignKeyAction.convert(adapter);
                }
                //заполнить
                List<User> allUsers = userRepository.findAll();
                // Every user without password history is reset: they must change their password
                // and the password date is set to now. Only on the run that adds __id__ are their
                // attempts cleared and the user activated. The password reset repeats on any
                // startup where needCommit was set.
                for (User user : allUsers) {
                    // The rule is applied per user. Users who already have password history are
                    // left untouched.
                    if (user.getHistory().isEmpty()) {
                        user.setChagePassword("Y");
                        user.setPswdNeedChange(true);
                        if (columnID == null) {
                            user.setAttempt(0);
                        }
                        // The password date is set to the moment of this pass.
                        user.setPswdDate(new Timestamp(new Date().getTime()));
                        if (columnID == null) {
                            user.setActive(1);
                        }
                        // Each changed user is saved and flushed immediately, one at a time.
                        userRepository.saveAndFlush(user);
                    }
                }
            }

        }

    }

    /**
     * Setter injection for defaultValuesDatabaseManager, separate from the two autowired fields
     * above.
     */
    public void setDefaultValuesDatabaseManager(DefaultValuesDatabaseManager defaultValuesDatabaseManager) {
        this.defaultValuesDatabaseManager = defaultValuesDatabaseManager;
    }

}
