/*
 * Names the database tables used by the key DAOs, each table constant followed by the names of its
 * columns. As interface fields, all of them are implicitly public static final, so implementing
 * the interface, as BaseKeyDAOImpl does, makes them usable unqualified. It extends the core
 * DbConstants, so constants from that interface are visible through this one as well.
 */
package com.alterel.tm.kdh.impl.dao;

public interface DbConstants extends com.alterel.tm.kdh.core.dao.DbConstants {
    String TABLE_DEVICES = "devices";
    	String COLUMN_DEV_SN = "serial_number";
    	String COLUMN_DEV_FIID_ID = "fiid_id";
    	String COLUMN_DEV_VENDOR = "vendor";
    	String COLUMN_DEV_MODEL = "model";
    	String COLUMN_DEV_CERT = "certificate";
    	String COLUMN_DEV_TIME_ADDED = "time_added";
    	String COLUMN_DEV_LAST_REQ = "last_request_time";
    	String COLUMN_DEV_STATUS = "status";
    	String COLUMN_DEV_SESSIONKEY = "session_key";	// ключ сессии
    	String COLUMN_DEV_KDH_KEY_ID = "kdh_key_id";

    /**
     * One row per device key cell, holding the device, terminal id, cell index and key type.
     * tmk_id points at the bound tmks row, and BaseKeyDAOImpl treats a TMK that no row points at
     * as free.
     */
    String TABLE_DEVICE_KEYS = "device_keys";
        String COLUMN_DKEYS_DEVICE_ID = "device_id";		// id устройства
        String COLUMN_DKEYS_TID = "tid";					// Terminal ID
        String COLUMN_DKEYS_CELL_INDEX = "cell_index";		// индекс ячейки
        String COLUMN_DKEYS_KEY_TYPE_ID = "key_type_id";	// id типа ключа
        String COLUMN_DKEYS_TMK_ID = "tmk_id";				// id ключа

    /**
     * Key type dictionary. getTWOKeyTypes maps ucms codes to two names, and getDeviceKeys reports
     * dla as a cell's key type.
     */
    String TABLE_KEY_TYPES = "key_types";
        String COLUMN_KEY_TYPES_UCMS = "ucms";
        String COLUMN_KEY_TYPES_DLA = "dla";
        String COLUMN_KEY_TYPES_TWO = "two";
        String COLUMN_KEY_TYPES_DESCRIPTION = "description";
        String COLUMN_KEY_TYPES_LEVEL = "level";

    String TABLE_CERTIFICATES = "known_certificates";
	    String COLUMN_CERT_HASH = "hash";
	    String COLUMN_CERT_DATA = "certificate";

    String TABLE_HISTORY_LOG = "history";
        String COLUMN_HIST_SN = "serial_number";
        String COLUMN_HIST_VENDOR = "vendor";
        String COLUMN_HIST_MODEL = "model";
        String COLUMN_HIST_REQTYPE = "request_type";
        String COLUMN_HIST_RESULT = "result";
        String COLUMN_HIST_IP = "ip";
        String COLUMN_HIST_DESCRIPTION = "description";
        String COLUMN_HIST_REQTIME = "req_time";

    /**
     * updateTMKStatus inserts a row here before each real TMK status change. The ZMK log below
     * reuses these column names.
     */
    String TABLE_STATUS_LOG = "status_log"; // лог перехода статусов ТМК
        String COLUMN_STLOG_KEY_ID = "key_id";
        String COLUMN_STLOG_OLD_STATUS = "old_status";
        String COLUMN_STLOG_NEW_STATUS = "new_status";
        String COLUMN_STLOG_CHANGE_TIME = "change_time";
        String COLUMN_STLOG_CHANGED_BY = "changed_by";

    String TABLE_HOSTS = "hosts";					// список хостов
        String COLUMN_HOSTS_NAME = "name";
        String COLUMN_HOSTS_URL = "url";
        String COLUMN_HOSTS_CLERK = "clerk";
        String COLUMN_HOSTS_PASSWORD = "password";

    String TABLE_KDH_CERT = "kdh_cert";
    	String COLUMN_KDH_CERT_TYPE = "cert_type";		// тип сертификата: 0 - УЦ, 1 - RKL, 2 - KDH
    	String COLUMN_KDH_CERT_REQ = "request";			// запрос на сертификат
    	String COLUMN_KDH_PRIVATEKEY = "private_key";			// приватный ключ
    		String COLUMN_KDH_PRIVATEKEY_KEYBLOCK = "private_key_keyblock";			// приватный ключ в формате keyblock
    	String COLUMN_KDH_PUBLICKEY = "public_key";				// публичный ключ
    	String COLUMN_KDH_CERT_CRT = "certificate";		// сертификат
    	String COLUMN_KDH_CERT_LMK = "lmk_id";		// ID LMK
    	String COLUMN_KDH_CERT_KEY_ID = "key_id";
		String COLUMN_KDH_CERT_ISSUER_KEY_ID = "issuer_key_id";
    	String COLUMN_KDH_CERT_NOT_BEFORE = "not_before";
    	String COLUMN_KDH_CERT_NOT_AFTER = "not_after";
    	String COLUMN_KDH_CERT_CSR_CREATED = "csr_created";

    String TABLE_FIIDS = "fiids";
    	String COLUMN_FIID_NAME = "name";
    	String COLUMN_FIID_HOST_ID = "host_id";
    String TABLE_DEV_STATUS_LOG = "status_log_devices";
    	String COLUMN_DEV_STLOG_DEVICE_ID = "device_id";

    /**
     * Only the key column name differs from status_log; the remaining columns use the COLUMN_STLOG
     * names.
     */
    String TABLE_ZMK_STATUS_LOG = "status_log_zmks";		// лог перехода статусов ZMK
    	String COLUMN_ZMK_STLOG_ZMK_ID = "zmk_id";

    String TABLE_CRLS = "crls";
    	String COLUMN_CRLS_CRL = "crl";
    	String COLUMN_CRLS_ISSUER_KEY_ID = "issuer_key_id";

    String TABLE_DICT_ZMK_STATUSES = "zmk_statuses";			// словарь статусов ZMK
	String TABLE_DICT_TMK_STATUSES = "tmk_statuses";			// словарь статусов TMK
    String TABLE_DICT_SN_STATUSES = "device_statuses";		// словарь статусов серийников
    String TABLE_DICT_TWO_STATUSES = "two_statuses";		// словарь статусов TWO

    /**
     * Codes stored in the cert_type column, matching the list noted at that column.
     */
    int VALUE_KDH_CERT_TYPE_CA = 0;
    int VALUE_KDH_CERT_TYPE_RKL = 1;
    int VALUE_KDH_CERT_TYPE_KDH = 2;

    int ERROR_TYPE_IO = 1;
    int ERROR_TYPE_TWO = 2;						// проблема при загрузке на ТВО

    String DB_PASSWORD_KEY = "<DB_PASSWORD_KEY>";

    // Plain column names, whatever the table, as the psp DAOs name them.
    String COL___ID__ = "__id__";
    /**
     * These repeat strings already named per table above; for example, COL_STATUS and
     * COLUMN_DEV_STATUS are both "status". Either constant therefore refers to the same column
     * name.
     */
    String COL_NAME = "name";
    String COL_URL = "url";
    String COL_CLERK = "clerk";
    String COL_PASSWORD = "password";
    String COL_HOST_ID = "host_id";
    String COL_UCMS = "ucms";
    String COL_DLA = "dla";
    String COL_TWO = "two";
    String COL_DESCRIPTION = "description";
    String COL_LEVEL = "level";
    String COL_STATUS = "status";
    String COL_TWO_STATUS = "two_status";
    /**
     * Names for tmks columns such as two_status and two_error_desc, which BaseKeyDAOImpl writes as
     * literals rather than through these constants.
     */
    String COL_TWO_NEXT_ATTEMPT = "two_next_attempt";
    String COL_TWO_ERROR_TYPE = "two_error_type";
    String COL_TWO_ERROR_DESC = "two_error_desc";
    String COL_TWO_EMAIL_NOTIFY = "two_email_notify";
    String COL_TMK_ID = "tmk_id";
    String COL_DEVICE_ID = "device_id";
    String COL_TID = "tid";
    String COL_SERIAL_NUMBER = "serial_number";
}
