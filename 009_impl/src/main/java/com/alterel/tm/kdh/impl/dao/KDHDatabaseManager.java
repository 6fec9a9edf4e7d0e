/*
 * Describes the database tables specific to this implementation and repairs data stored in them.
 * getImplementationSpecificTables builds each table definition in memory, overriding a hook of
 * DefaultKDHDatabaseManager. The tables run from four status dictionaries through hosts, fiids,
 * devices, zmks and tmks to device keys, status logs and CRLs. checkDefaultDictContent forwards to
 * the injected DefaultValuesDatabaseManager, so that setter has to run first. checkCerificateChain
 * parses stored certificates and CRLs to fill their key-identifier and validity columns.
 * updateKeysLMKTypes backfills format and algorithm columns in tmks and zmks with plain SQL.
 */
package com.alterel.tm.kdh.impl.dao;

import com.alterel.tm.common.security.CertUtils;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DBStructure;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBDictTable;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;
import com.alterel.tm.kdh.core.dao.DefaultKDHDatabaseManager;
import com.alterel.tm.kdh.core.dao.DefaultValuesDatabaseManager;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * Менеджер БД ЦП.
 *
 */
public class KDHDatabaseManager extends DefaultKDHDatabaseManager implements InitializingBean, DbConstants {

	/**
	 * Sets lmk_format to X9_17 and algorithm to T on tmks rows whose cryptogram is short, or whose
	 * cryptogram and format are both absent. A 16-long cryptogramm (16 <= 32) matches, and any
	 * lmk_format it already has is overwritten. A 48-long one does not match. A null cryptogramm
	 * with lmk_format already set does not match either, because length(null) is null and fails
	 * the <= test.
	 */
	private static final String UPDATE_TMKS_LMK_TYPE_VARIANT = "update tmks set lmk_format='X9_17', algorithm = 'T' "
			+ "where (length(cryptogramm) is null and lmk_format is null) or length(cryptogramm) <=32";

	/**
	 * Fills algorithm with T on each tmks row where it is still null after the previous statement.
	 * One example is a row with a 48-long cryptogramm, whose lmk_format stays as it was.
	 */
	private static final String UPDATE_TMKS_LMK_ALGORITHM = "update tmks set algorithm = 'T' "
			+ "where algorithm is null";

	/**
	 * Applies the same length rule as the tmks statement, but to zmks.format. Rows with a
	 * cryptogramm of length 32 or less, or with neither cryptogramm nor format, get VARIANT. Rows
	 * with longer cryptograms keep their format, null included.
	 */
	private static final String UPDATE_ZMKS_LMK_TYPE_VARIANT = "update zmks set format='VARIANT' "
			+ "where (length(cryptogramm) is null and format is null) or length(cryptogramm) <=32";


	/**
	 * Set only through the setter. checkDefaultDictContent dereferences it, so it has to be set
	 * before that check runs, or the call hits a null reference.
	 */
	private DefaultValuesDatabaseManager defaultValuesDatabaseManager;

	/**
	 * @see com.alterel.tm.kdh.core.dao.DefaultKDHDatabaseManager#getImplementationSpecificTables()
	 */
	@Override
	protected List<DBTable> getImplementationSpecificTables() {
		// Collects the table definitions in order. Each table that a foreign key names (hosts,
		// fiids, devices, key_types, zmks, tmks) is added to the list before the table holding
		// that key.
		List<DBTable> result = new ArrayList<>();

		// The four dictionary tables share one shape: an integer id primary key and a 64-long
		// name. Their contents come from the inherited createDictStatusesFromEnum, applied to the
		// given status enum class.
		DBDictTable tableZMKStatuses = new DBDictTable("zmk_statuses", createDictStatusesFromEnum(ZMKStatus.class));
		tableZMKStatuses.addColumn(new DBColumn("id", DBColumn.Type.integer, null, null, null, false, false));
		tableZMKStatuses.addColumn(new DBColumn("name", DBColumn.Type.string, null, 64, null, false, false));
		tableZMKStatuses.addIndex(new DBIndex("PK_zmk_statuses", tableZMKStatuses.getColumn("id"), DBIndex.Type.primary));
		result.add(tableZMKStatuses);

		DBDictTable tableTMKStatuses = new DBDictTable("tmk_statuses", createDictStatusesFromEnum(TMKStatus.class));
		tableTMKStatuses.addColumn(new DBColumn("id", DBColumn.Type.integer, null, null, null, false, false));
		tableTMKStatuses.addColumn(new DBColumn("name", DBColumn.Type.string, null, 64, null, false, false));
		tableTMKStatuses.addIndex(new DBIndex("PK_tmk_statuses", tableTMKStatuses.getColumn("id"), DBIndex.Type.primary));
		result.add(tableTMKStatuses);

		DBDictTable tableDeviceStatuses = new DBDictTable("device_statuses", createDictStatusesFromEnum(DeviceStatus.class));
		tableDeviceStatuses.addColumn(new DBColumn("id", DBColumn.Type.integer, null, null, null, false, false));
		tableDeviceStatuses.addColumn(new DBColumn("name", DBColumn.Type.string, null, 64, null, false, false));
		tableDeviceStatuses.addIndex(new DBIndex("PK_device_statuses", tableDeviceStatuses.getColumn("id"), DBIndex.Type.primary));
		result.add(tableDeviceStatuses);

		DBDictTable tableTWOStatuses = new DBDictTable("two_statuses", createDictStatusesFromEnum(TWOKeyStatus.class));
		tableTWOStatuses.addColumn(new DBColumn("id", DBColumn.Type.integer, null, null, null, false, false));
		tableTWOStatuses.addColumn(new DBColumn("name", DBColumn.Type.string, null, 64, null, false, false));
		tableTWOStatuses.addIndex(new DBIndex("PK_two_statuses", tableTWOStatuses.getColumn("id"), DBIndex.Type.primary));
		result.add(tableTWOStatuses);

		DBTable tableKeyTypes = new DBTable("key_types");
		// This __id__ column passes true as the last constructor flag, as most tables here do. The
		// __id__ columns of hosts and zmks pass false instead.
		tableKeyTypes.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableKeyTypes.addColumn(new DBColumn("ucms", DBColumn.Type.integer, null, null, null, false, false));
		tableKeyTypes.addColumn(new DBColumn("dla", DBColumn.Type.string, null, 64, null, false, false));
		tableKeyTypes.addColumn(new DBColumn("two", DBColumn.Type.string, null, 32, null, false, false));
		tableKeyTypes.addColumn(new DBColumn("description", DBColumn.Type.string, null, 128, null, false, false));
		tableKeyTypes.addColumn(new DBColumn("level", DBColumn.Type.integer, 2, null, null, false, false));
		tableKeyTypes.addIndex(new DBIndex("PK_key_types", Arrays.asList(tableKeyTypes.getColumn("__id__")), DBIndex.Type.primary));
		result.add(tableKeyTypes);

		// Stores each known certificate as a blob next to a 128-long hash string. The hash column
		// gets a plain, non-unique index, so this definition does not reject duplicate hashes.
		DBTable tableCertificates = new DBTable("known_certificates");
		tableCertificates.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableCertificates.addColumn(new DBColumn("hash", DBColumn.Type.string, null, 128, null, false, false));
		tableCertificates.addColumn(new DBColumn("certificate", DBColumn.Type.blob, null, null, null, false, false));
		tableCertificates.addIndex(new DBIndex("PK_known_certificates", tableCertificates.getColumn("__id__"), DBIndex.Type.primary));
		// Builds the index name with DBStructure.shortenName, passing 30 as the limit and IDX, the
		// table and the column as parts. The same call pattern names every secondary index below.
		tableCertificates.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX",
				"known_certificates", "hash"
		), tableCertificates.getColumn("hash"), DBIndex.Type.index));
		result.add(tableCertificates);

		// history has no foreign keys and no index beyond its primary key. serial_number, vendor
		// and model are stored as plain strings rather than as a reference to devices.
		DBTable tableHistory = new DBTable("history");
		tableHistory.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableHistory.addColumn(new DBColumn("serial_number", DBColumn.Type.string, null, 64, null, false, false));
		tableHistory.addColumn(new DBColumn("vendor", DBColumn.Type.string, null, 64, null, true, false));
		tableHistory.addColumn(new DBColumn("model", DBColumn.Type.string, null, 64, null, true, false));
		tableHistory.addColumn(new DBColumn("request_type", DBColumn.Type.integer, null, null, null, false, false));
		tableHistory.addColumn(new DBColumn("result", DBColumn.Type.integer, null, null, null, false, false));
		tableHistory.addColumn(new DBColumn("ip", DBColumn.Type.string, null, 64, null, true, false));
		tableHistory.addColumn(new DBColumn("description", DBColumn.Type.string, null, 512, null, true, false));
		tableHistory.addColumn(new DBColumn("req_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableHistory.addIndex(new DBIndex("PK_history", tableHistory.getColumn("__id__"), DBIndex.Type.primary));
		result.add(tableHistory);

		// hosts is the root of the reference chain: fiids, tmks and zmks (twice) point to its
		// __id__. A unique index keeps host names distinct.
		DBTable tableHosts = new DBTable("hosts");
		tableHosts.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, false));
		tableHosts.addColumn(new DBColumn("name", DBColumn.Type.string, null, 64, null, false, false));
		tableHosts.addColumn(new DBColumn("url", DBColumn.Type.string, null, 64, null, true, false));
		tableHosts.addColumn(new DBColumn("clerk", DBColumn.Type.string, null, 64, null, true, false));
		tableHosts.addColumn(new DBColumn("password", DBColumn.Type.string, null, 128, null, true, false));
		tableHosts.addIndex(new DBIndex("PK_hosts", tableHosts.getColumn("__id__"), DBIndex.Type.primary));
		tableHosts.addIndex(new DBIndex(DBStructure.shortenName(30, "UIX",
				"hosts", "name"
		), tableHosts.getColumn("name"), DBIndex.Type.unique));
		result.add(tableHosts);

		DBTable tableFIIDs = new DBTable("fiids");
		tableFIIDs.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableFIIDs.addColumn(new DBColumn("name", DBColumn.Type.string, null, 64, null, false, false));
		tableFIIDs.addColumn(new DBColumn("host_id", DBColumn.Type.long_integer, null, null, null, false, false));
		tableFIIDs.addIndex(new DBIndex("PK_fiids", tableFIIDs.getColumn("__id__"), DBIndex.Type.primary));
		tableFIIDs.addIndex(new DBIndex(DBStructure.shortenName(30, "UIX",
				"fiids", "name"
		), tableFIIDs.getColumn("name"), DBIndex.Type.unique));
		// Every foreign key in this schema is declared with DBForeignKey.Constraint.RESTRICT and
		// points at the target table's __id__. Its name comes from shortenName with the table, the
		// column and the target table.
		tableFIIDs.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
						new String[] { "fiids", "host_id", "hosts" }),
				tableFIIDs.getColumn("host_id"),
				"hosts", "__id__", DBForeignKey.Constraint.RESTRICT));
		result.add(tableFIIDs);

		// Each device is found by serial_number, which has a unique index. fiid_id, its only
		// foreign key, points at fiids, while device_keys and status_log_devices point back at
		// devices.__id__.
		DBTable tableDevices = new DBTable("devices");
		tableDevices.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableDevices.addColumn(new DBColumn("serial_number", DBColumn.Type.string, null, 64, null, false, false));
		tableDevices.addColumn(new DBColumn("fiid_id", DBColumn.Type.long_integer, null, null, null, true, false));
		tableDevices.addColumn(new DBColumn("vendor", DBColumn.Type.string, null, 64, null, true, false));
		tableDevices.addColumn(new DBColumn("model", DBColumn.Type.string, null, 64, null, true, false));
		tableDevices.addColumn(new DBColumn("certificate", DBColumn.Type.blob, null, null, null, true, false));
		tableDevices.addColumn(new DBColumn("time_added", DBColumn.Type.dateTime, null, null, null, true, false));
		tableDevices.addColumn(new DBColumn("last_request_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableDevices.addColumn(new DBColumn("status", DBColumn.Type.integer, 0, null, null, false, false));
		tableDevices.addColumn(new DBColumn("session_key", DBColumn.Type.blob, null, null, null, true, false));
		tableDevices.addColumn(new DBColumn("kdh_key_id", DBColumn.Type.string, null, 50, null, true, false));
		tableDevices.addIndex(new DBIndex("PK_devices", Arrays.asList(tableDevices.getColumn("__id__")), DBIndex.Type.primary));
		tableDevices.addIndex(new DBIndex(DBStructure.shortenName(30, "UIX",
				"devices", "serial_number"
		), Arrays.asList(tableDevices.getColumn("serial_number")), DBIndex.Type.unique));
		tableDevices.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "devices", "fiid_id", "fiids" }),
				tableDevices.getColumn("fiid_id"),
				"fiids", "__id__", DBForeignKey.Constraint.RESTRICT));
		result.add(tableDevices);

		// zmks carries three foreign keys, two of them to hosts. host_id and ref_host_id are
		// separate columns and may name different hosts, and fiid_id points to fiids. format is
		// the column that the VARIANT backfill in updateKeysLMKTypes writes.
		DBTable tableZmks = new DBTable("zmks");
		tableZmks.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, false));
		tableZmks.addColumn(new DBColumn("cryptogramm", DBColumn.Type.blob, null, null, null, true, false));
		tableZmks.addColumn(new DBColumn("cryptogramm_keyblock", DBColumn.Type.blob, null, null, null, true, false));
		tableZmks.addColumn(new DBColumn("lmk_id", DBColumn.Type.integer, null, null, null, false, false));
		tableZmks.addColumn(new DBColumn("kcv", DBColumn.Type.string, null, 6, null, false, false));
		tableZmks.addColumn(new DBColumn("host_id", DBColumn.Type.long_integer, null, null, null, true, false));
		tableZmks.addColumn(new DBColumn("fiid_id", DBColumn.Type.long_integer, null, null, null, true, false));
		tableZmks.addColumn(new DBColumn("create_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableZmks.addColumn(new DBColumn("expire_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableZmks.addColumn(new DBColumn("status", DBColumn.Type.integer, 0, null, null, false, false));
		tableZmks.addColumn(new DBColumn("ref_host_id", DBColumn.Type.long_integer, null, null, null, true, false));
		tableZmks.addColumn(new DBColumn("expire_time_manual", DBColumn.Type.bit, false, null, null, false, false));
		tableZmks.addColumn(new DBColumn("format", DBColumn.Type.string, null, 10, null, true, false));
		tableZmks.addColumn(new DBColumn("convert_error", DBColumn.Type.string, null, 512, null, true, false));
		tableZmks.addIndex(new DBIndex("PK_zmks", tableZmks.getColumn("__id__"), DBIndex.Type.primary));
		tableZmks.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "zmks", "fiid_id", "fiids" }),
				tableZmks.getColumn("fiid_id"),
				"fiids", "__id__", DBForeignKey.Constraint.RESTRICT));
		tableZmks.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "zmks", "host_id", "hosts" }),
				tableZmks.getColumn("host_id"),
				"hosts", "__id__", DBForeignKey.Constraint.RESTRICT));
		tableZmks.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "zmks", "ref_host_id", "hosts" }),
				tableZmks.getColumn("ref_host_id"),
				"hosts", "__id__", DBForeignKey.Constraint.RESTRICT));
		result.add(tableZmks);

		// Holds key material and certificate text, one record per key. checkCerificateChain
		// derives key_id, issuer_key_id, not_before and not_after from the certificate column. The
		// two time columns hold Date.getTime milliseconds as long integers, and cert_type 0 marks
		// the certificate-authority entry in that method.
		DBTable tableKdhCert = new DBTable("kdh_cert");
		tableKdhCert.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableKdhCert.addColumn(new DBColumn("cert_type", DBColumn.Type.integer, 1, null, null, false, false));
		tableKdhCert.addColumn(new DBColumn("request", DBColumn.Type.clob, null, null, null, true, false));
		tableKdhCert.addColumn(new DBColumn("private_key", DBColumn.Type.blob, null, null, null, true, false));
		tableKdhCert.addColumn(new DBColumn("private_key_keyblock", DBColumn.Type.blob, null, null, null, true, false));
		tableKdhCert.addColumn(new DBColumn("public_key", DBColumn.Type.blob, null, null, null, true, false));
		tableKdhCert.addColumn(new DBColumn("certificate", DBColumn.Type.clob, null, null, null, true, false));
		tableKdhCert.addColumn(new DBColumn("lmk_id", DBColumn.Type.integer, null, null, null, false, false));
		tableKdhCert.addColumn(new DBColumn("key_id", DBColumn.Type.string, null, 50, null, true, false));
		tableKdhCert.addColumn(new DBColumn("issuer_key_id", DBColumn.Type.string, null, 50, null, true, false));
		tableKdhCert.addColumn(new DBColumn("not_before", DBColumn.Type.long_integer, null, null, null, true, false));
		tableKdhCert.addColumn(new DBColumn("not_after", DBColumn.Type.long_integer, null, null, null, true, false));
		tableKdhCert.addColumn(new DBColumn("csr_created", DBColumn.Type.dateTime, null, null, null, true, false));
		tableKdhCert.addIndex(new DBIndex("PK_kdh_cert", tableKdhCert.getColumn("__id__"), DBIndex.Type.primary));
		result.add(tableKdhCert);

		// Each tmks row has a unique 9-long string key_id and points to both hosts and zmks.
		// lmk_format and algorithm are the columns that updateKeysLMKTypes backfills.
		DBTable tableTMKs = new DBTable("tmks");
		tableTMKs.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableTMKs.addColumn(new DBColumn("host_id", DBColumn.Type.long_integer, null, null, null, false, false));
		tableTMKs.addColumn(new DBColumn("key_id", DBColumn.Type.string, null, 9, null, false, false));
		tableTMKs.addColumn(new DBColumn("cryptogramm", DBColumn.Type.blob, null, null, null, true, false));
		tableTMKs.addColumn(new DBColumn("kcv", DBColumn.Type.string, null, 6, null, false, false));
		tableTMKs.addColumn(new DBColumn("key_type", DBColumn.Type.string, null, 64, null, false, false));
		tableTMKs.addColumn(new DBColumn("zmk_id", DBColumn.Type.long_integer, null, null, null, false, false));
		tableTMKs.addColumn(new DBColumn("status", DBColumn.Type.integer, 0, null, null, false, false));
		tableTMKs.addColumn(new DBColumn("create_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableTMKs.addColumn(new DBColumn("expire_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableTMKs.addColumn(new DBColumn("two_status", DBColumn.Type.integer, 0, null, null, false, false));
		tableTMKs.addColumn(new DBColumn("two_error_type", DBColumn.Type.integer, 0, null, null, false, false));
		tableTMKs.addColumn(new DBColumn("two_error_desc", DBColumn.Type.string, null, 512, null, true, false));
		tableTMKs.addColumn(new DBColumn("two_next_attempt", DBColumn.Type.dateTime, null, null, null, true, false));
		tableTMKs.addColumn(new DBColumn("two_email_notify", DBColumn.Type.bit, false, null, null, true, false));
		tableTMKs.addColumn(new DBColumn("lmk_format", DBColumn.Type.string, null, 10, null, true, false));
		tableTMKs.addColumn(new DBColumn("algorithm", DBColumn.Type.string, null, 1, null, true, false));
		tableTMKs.addColumn(new DBColumn("convert_error", DBColumn.Type.string, null, 512, null, true, false));
		tableTMKs.addColumn(new DBColumn("tmk_locked", DBColumn.Type.bit, false, null, null, true, false));
		tableTMKs.addIndex(new DBIndex("PK_tmks", tableTMKs.getColumn("__id__"), DBIndex.Type.primary));
		tableTMKs.addIndex(new DBIndex(DBStructure.shortenName(30, "UIX",
				"tmks", "key_id"
		), Arrays.asList(tableTMKs.getColumn("key_id")), DBIndex.Type.unique));
		// two_status gets its own non-unique index. It is the only status-like column in this
		// schema indexed that way.
		tableTMKs.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX",
				"tmks", "two_status"
		), Arrays.asList(tableTMKs.getColumn("two_status")), DBIndex.Type.index));
		tableTMKs.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "tmks", "host_id", "hosts" }),
				tableTMKs.getColumn("host_id"),
				"hosts", "__id__", DBForeignKey.Constraint.RESTRICT));
		tableTMKs.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "tmks", "zmk_id", "zmks" }),
				tableTMKs.getColumn("zmk_id"),
				"zmks", "__id__", DBForeignKey.Constraint.RESTRICT));
		result.add(tableTMKs);

		// Links a device, a key_types row and a tmks row per tid and cell_index. tid is indexed
		// but not unique, so one tid can map to several rows.
		DBTable tableDeviceKeys = new DBTable("device_keys");
		tableDeviceKeys.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableDeviceKeys.addColumn(new DBColumn("device_id", DBColumn.Type.long_integer, null, null, null, false, false));
		tableDeviceKeys.addColumn(new DBColumn("key_type_id", DBColumn.Type.long_integer, null, null, null, false, false));
		tableDeviceKeys.addColumn(new DBColumn("tid", DBColumn.Type.string, null, 32, null, false, false));
		tableDeviceKeys.addColumn(new DBColumn("cell_index", DBColumn.Type.integer, null, null, null, false, false));
		tableDeviceKeys.addColumn(new DBColumn("tmk_id", DBColumn.Type.long_integer, null, 0, null, true, false));
		tableDeviceKeys.addIndex(new DBIndex("PK_device_keys", tableDeviceKeys.getColumn("__id__"), DBIndex.Type.primary));
		tableDeviceKeys.addIndex(new DBIndex(DBStructure.shortenName(30, "IDX",
						"device_keys", "tid"
		), tableDeviceKeys.getColumn("tid"), DBIndex.Type.index));
		tableDeviceKeys.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "device_keys", "device_id", "devices" }),
				tableDeviceKeys.getColumn("device_id"),
				"devices", "__id__", DBForeignKey.Constraint.RESTRICT));
		tableDeviceKeys.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "device_keys", "key_type_id", "key_types" }),
				tableDeviceKeys.getColumn("key_type_id"),
				"key_types", "__id__", DBForeignKey.Constraint.RESTRICT));
		tableDeviceKeys.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "device_keys", "tmk_id", "tmks" }),
				tableDeviceKeys.getColumn("tmk_id"),
				"tmks", "__id__", DBForeignKey.Constraint.RESTRICT));
		result.add(tableDeviceKeys);

		// Records status transitions for tmks rows. Its key_id is a numeric reference to
		// tmks.__id__, not to the string column tmks.key_id.
		DBTable tableStatusLog = new DBTable("status_log");
		tableStatusLog.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableStatusLog.addColumn(new DBColumn("key_id", DBColumn.Type.long_integer, null, null, null, false, false));
		tableStatusLog.addColumn(new DBColumn("old_status", DBColumn.Type.integer, null, null, null, false, false));
		tableStatusLog.addColumn(new DBColumn("new_status", DBColumn.Type.integer, null, null, null, false, false));
		tableStatusLog.addColumn(new DBColumn("change_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableStatusLog.addColumn(new DBColumn("changed_by", DBColumn.Type.string, null, 16, null, true, false));
		tableStatusLog.addIndex(new DBIndex("PK_status_log", tableStatusLog.getColumn("__id__"), DBIndex.Type.primary));
		tableStatusLog.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
				new String[] { "status_log", "key_id", "tmks" }),
				tableStatusLog.getColumn("key_id"),
				"tmks", "__id__", DBForeignKey.Constraint.RESTRICT));
		result.add(tableStatusLog);

		// Uses the same layout as status_log, but device_id points at devices.
		DBTable tableDeviceStatusLog = new DBTable("status_log_devices");
		tableDeviceStatusLog.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableDeviceStatusLog.addColumn(new DBColumn("device_id", DBColumn.Type.long_integer, null, null, null, false, false));
		tableDeviceStatusLog.addColumn(new DBColumn("old_status", DBColumn.Type.integer, null, null, null, false, false));
		tableDeviceStatusLog.addColumn(new DBColumn("new_status", DBColumn.Type.integer, null, null, null, false, false));
		tableDeviceStatusLog.addColumn(new DBColumn("change_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableDeviceStatusLog.addColumn(new DBColumn("changed_by", DBColumn.Type.string, null, 16, null, true, false));
		tableDeviceStatusLog.addIndex(new DBIndex("PK_status_log_devices", tableDeviceStatusLog.getColumn("__id__"), DBIndex.Type.primary));
		tableDeviceStatusLog.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
						new String[] { "status_log_devices", "device_id", "devices" }),
				tableDeviceStatusLog.getColumn("device_id"),
				"devices", "__id__", DBForeignKey.Constraint.RESTRICT));
		result.add(tableDeviceStatusLog);

		// Uses the same layout again for zmks, through zmk_id.
		DBTable tableZmksStatusLog = new DBTable("status_log_zmks");
		tableZmksStatusLog.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableZmksStatusLog.addColumn(new DBColumn("zmk_id", DBColumn.Type.long_integer, null, null, null, false, false));
		tableZmksStatusLog.addColumn(new DBColumn("old_status", DBColumn.Type.integer, null, null, null, false, false));
		tableZmksStatusLog.addColumn(new DBColumn("new_status", DBColumn.Type.integer, null, null, null, false, false));
		tableZmksStatusLog.addColumn(new DBColumn("change_time", DBColumn.Type.dateTime, null, null, null, true, false));
		tableZmksStatusLog.addColumn(new DBColumn("changed_by", DBColumn.Type.string, null, 16, null, true, false));
		tableZmksStatusLog.addIndex(new DBIndex("PK_status_log_zmks", tableZmksStatusLog.getColumn("__id__"), DBIndex.Type.primary));
		tableZmksStatusLog.addForeignKey(new DBForeignKey(
				DBStructure.shortenName(30, "FK",
						new String[] { "status_log_zmks", "zmk_id", "zmks" }),
				tableZmksStatusLog.getColumn("zmk_id"),
				"zmks", "__id__", DBForeignKey.Constraint.RESTRICT));
		result.add(tableZmksStatusLog);


		// Keeps CRL text with an issuer_key_id. checkCerificateChain fills that column from the
		// CRL's authority key identifier when it is null.
		DBTable tableCRLs = new DBTable("crls");
		tableCRLs.addColumn(new DBColumn("__id__", DBColumn.Type.long_integer, null, null, null, false, true));
		tableCRLs.addColumn(new DBColumn("crl", DBColumn.Type.clob, null, null, null, false, false));
		tableCRLs.addColumn(new DBColumn("issuer_key_id", DBColumn.Type.string, null, 50, null, true, false));
		tableCRLs.addIndex(new DBIndex("PK_crls", tableCRLs.getColumn("__id__"), DBIndex.Type.primary));
		result.add(tableCRLs);

		return result;
	}

	/**
	 * @see com.alterel.tm.kdh.core.dao.DefaultKDHDatabaseManager#checkDefaultDictContent(com.alterel.tm.dba.core.DatabaseAdapter)
	 */
	@Override
	protected boolean checkDefaultDictContent(DatabaseAdapter databaseAdapter) throws SQLException {
		// Delegates the whole dictionary content check to the injected manager and returns its
		// result unchanged.
		return defaultValuesDatabaseManager.checkDefaultValues(databaseAdapter);
	}

	/**
	 * @param defaultValuesDatabaseManager the defaultValuesDatabaseManager to set
	 */
	public void setDefaultValuesDatabaseManager(DefaultValuesDatabaseManager defaultValuesDatabaseManager) {
		this.defaultValuesDatabaseManager = defaultValuesDatabaseManager;
	}

	/**
	 * Заполняет поля key_id, issuer_key_id, not_before и not_after в таблице kdh_cert
	 * и недостающее значение issuer_key_id (AuthorityKeyIdentifier) в таблице CRL.
	 * @param databaseAdapter адаптер
	 * @return true, если были изменения, иначе false
	 * @throws Exception если возникла ошибка
	 */
	@SuppressWarnings("deprecation")
	protected boolean checkCerificateChain(DatabaseAdapter databaseAdapter) throws Exception {
		// Becomes true as soon as any kdh_cert or crls row is selected for repair, even if the
		// values written equal what was already there.
		boolean result = false;

		// Selects only rows that have certificate text but lack key_id or issuer_key_id, fetching
		// just __id__, cert_type and certificate. Rows with both identifiers already set are never
		// re-read, so their values stay as stored.
		List<ColumnValues> cvList = databaseAdapter.search("kdh_cert",
				Condition.and(
						Condition.or(
								Restriction.isNull(new ColumnRef("key_id")),
								Restriction.isNull(new ColumnRef("issuer_key_id"))
						),
						Restriction.isNotNull(new ColumnRef("certificate"))
				),
				Arrays.asList(new Order(
						"cert_type", Order.Type.asc)
				), null,
				Arrays.asList(
						new ColumnRef("__id__"),
						new ColumnRef("cert_type"),
						new ColumnRef("certificate")
				));

		// Holds the subject key id of the last cert_type 0 row processed in this call. It stays
		// null when no authority row needs repair, because an authority row with both identifiers
		// filled is not selected above. The CRL fallback below then writes null.
		String caKeyId = null;
		for (ColumnValues cv: cvList) {
			result = true;
			// Reads the stored certificate text as a String and parses it with
			// CertUtils.readCertificate. A failure propagates out as the declared Exception, and
			// rows already updated in this loop stay changed.
			String certContent = (String) cv.getColumnValue("certificate");
			int certType = (Integer) cv.getColumnValue("cert_type");
			long recordId = cv.getId();

			X509Certificate cert = CertUtils.readCertificate(certContent);
			String keyId = CertUtils.getSubjectKeyIdentifier(cert);
			String issuerKeyId = CertUtils.getAuthorityKeyIdentifier(cert);

			// тип 0 - сертификат удостоверяющего центра
			if (certType == 0) {
				// Only authority rows set caKeyId and may fall back to their own subject key id.
				// For other types, a missing authority key id is written as null.
				caKeyId = keyId;
				if (issuerKeyId == null) {
					// возможно, отсутствует указание на ключ из сертификата
					// для удостоверяющего центра считаем этот ключ также AuthorityKeyIdentifier
					issuerKeyId = keyId;
				}
			}

			// Rewrites both identifiers even when only one was null, together with the validity
			// bounds as epoch milliseconds. For example, a notBefore one second after the Unix
			// epoch is stored as 1000.
			databaseAdapter.update("kdh_cert", recordId,
					new ColumnValues(
							"key_id", keyId,
							"issuer_key_id", issuerKeyId,
							"not_before", cert.getNotBefore().getTime(),
							"not_after", cert.getNotAfter().getTime()
					));
		}

		// Finds CRLs whose issuer_key_id is still null. No ordering is requested, so the database
		// decides which row comes first.
		cvList = databaseAdapter.search("crls",
				Condition.and(
						new Restriction(new ColumnRef("issuer_key_id"), null, Restriction.Type.is_null)
				), null, null,
				Arrays.asList(
						new ColumnRef("__id__"),
						new ColumnRef("crl")
				));

		// Updates only the first matching CRL per call. Any other rows with a null issuer_key_id
		// keep it null until later calls reach them one at a time.
		if (!cvList.isEmpty()) {
			result = true;
			String crltContent = (String)cvList.get(0).getColumnValue("crl");
			long recordId = cvList.get(0).getId();

			// getBytes uses the platform default charset to turn the stored text into the bytes
			// that readCRL parses.
			X509CRL crl = CertUtils.readCRL(crltContent.getBytes());
			String issuerKeyId = CertUtils.getAuthorityKeyIdentifier(crl);
			if (issuerKeyId == null) {
				// возможно, отсутствует указание на ключ из сертификата
				// если есть корневой сертификат, то считаем этот ключ AuthorityKeyIdentifier
				issuerKeyId = caKeyId;
			}

			databaseAdapter.update("crls", recordId,
					new ColumnValues(
							"issuer_key_id", issuerKeyId
					));
		}

		return result;
	}

	/**
	 * Runs the three backfill statements in sequence. The second fills algorithm on tmks rows the
	 * first left null, so when both succeed every tmks row ends with a non-null algorithm.
	 */
	public boolean updateKeysLMKTypes(DatabaseAdapter databaseAdapter) {
		try {
			databaseAdapter.excutePlainSql(UPDATE_TMKS_LMK_TYPE_VARIANT);
			databaseAdapter.excutePlainSql(UPDATE_TMKS_LMK_ALGORITHM);
			databaseAdapter.excutePlainSql(UPDATE_ZMKS_LMK_TYPE_VARIANT);
			return true;
		} catch (Exception e) {
			// Logs any exception from the adapter with its stack trace through the inherited
			// logger and returns false. Statements that already ran are not undone by this method.
			logger.error(e.getMessage(), e);
			return false;
		}
	}

}
