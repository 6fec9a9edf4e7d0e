/*
 * Collects database table and column names as string constants, so schema building and queries use
 * one spelling for each name. DefaultKDHDatabaseManager implements this interface and uses the
 * constants unqualified when it builds the statistics, user_roles and users tables and when it
 * seeds rows. The tmks and zmks constants are not used by that class's own table definitions.
 */
package com.alterel.tm.kdh.core.dao;

public interface DbConstants {
	// statistics
	String TABLE_STATISTICS = "statistics";
	String COLUMN_STAT_ID = "id";
	String COLUMN_STAT_KEY = "stat_key";
	String COLUMN_STAT_VALUE = "value";
	String COLUMN_STAT_TIME = "time_added";

	// user_roles
	String TABLE_USER_ROLES = "user_roles";
	/**
	 * user_roles has no constant for its key column; DefaultKDHDatabaseManager writes "__id__" as
	 * a literal instead.
	 */
	String COLUMN_UR_LABEL = "label";
	String COLUMN_UR_PRIVILEGES = "privileges";

	// users
	String TABLE_USERS = "users";
	String COLUMN_USERS_LOGIN = "login";
	String COLUMN_USERS_FIRSTNAME = "name";
	String COLUMN_USERS_LASTNAME = "surname";
	String COLUMN_USERS_EMAIL = "email";
	String COLUMN_USERS_PASSWORD = "password_hash";
	String COLUMN_USERS_CHANGE_PSW = "change_password";
	String COLUMN_USERS_ROLE_ID = "user_role_id";

	// dictionary status tables
	String COLUMN_DICT_STATUS_ID = "id";
	/**
	 * This name column and the id column above are the two columns createDictStatusesFromEnum
	 * fills: id from an enum's getCode() and name from its name().
	 */
	String COLUMN_DICT_STATUS_NAME = "name";

	// table tmks
	String TABLE_TMKS = "tmks";
	/**
	 * Several tmks and zmks constants hold the same strings, such as "cryptogramm", "kcv",
	 * "status" and "convert_error", while remaining separate constants for each table.
	 */
	String COLUMN_TMKS_HOST_ID = "host_id";
	String COLUMN_TMKS_KEYID = "key_id";
	String COLUMN_TMKS_CRYPTOGRAMM = "cryptogramm";
	String COLUMN_TMKS_KCV = "kcv";
	String COLUMN_TMKS_KEYTYPE = "key_type";
	String COLUMN_TMKS_ZMK_ID = "zmk_id";
	String COLUMN_TMKS_CREATE_TIME = "create_time";
	String COLUMN_TMKS_STATUS = "status";
	String COLUMN_TMKS_TWO_STATUS = "two_status";
	String COLUMN_TMKS_EXPIRE_TIME = "expire_time";
	String COLUMN_TMKS_TWO_ERROR_TYPE = "two_error_type";
	String COLUMN_TMKS_TWO_ERROR_DESC = "two_error_desc";
	String COLUMN_TMKS_TWO_NEXT_ATTEMPT = "two_next_attempt";
	String COLUMN_TMKS_TWO_EMAIL_NOTIFY = "two_email_notify";
	String COLUMN_TMKS_TMK_FORMAT = "lmk_format";
	String COLUMN_TMKS_TMK_ALGORITHM = "algorithm";
	String COLUMN_TMKS_TRANSLATE_ERROR = "convert_error";
	String COLUMN_TMKS_LOCKED = "tmk_locked";

	// table zmks
	String TABLE_ZMKS = "zmks";
	String COLUMN_ZMK_CRYPTOGRAMM = "cryptogramm";
	String COLUMN_ZMK_CRYPTOGRAMM_KEYBLOCK = "cryptogramm_keyblock";
	String COLUMN_ZMK_LMK = "lmk_id";
	String COLUMN_ZMK_KCV = "kcv";
	String COLUMN_ZMK_HOST_ID = "host_id";
	String COLUMN_ZMK_FIID_ID = "fiid_id";
	String COLUMN_ZMK_CREATE_TIME = "create_time";
	String COLUMN_ZMK_EXPIRE_TIME = "expire_time";
	String COLUMN_ZMK_STATUS = "status";
	String COLUMN_ZMK_REF_HOST_ID = "ref_host_id";
	String COLUMN_ZMK_MANUAL_EXP_TIME = "expire_time_manual";
	String COLUMN_ZMK_FORMAT = "format";
	String COLUMN_ZMKS_TRANSLATE_ERROR = "convert_error";
}
