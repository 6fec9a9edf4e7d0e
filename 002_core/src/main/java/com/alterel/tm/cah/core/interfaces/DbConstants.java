/*
 * Collects the table and column names of the SQL schema, with int codes for status, device type
 * and SAM state and the two role names. Code building queries can use these strings so each name
 * is spelled in one place.
 */
package com.alterel.tm.cah.core.interfaces;

public interface DbConstants {

    String TABLE_USER_ROLES = "user_roles";
    String COLUMN_UR_NAME = "name";
    String COLUMN_UR_DESCR = "description";

    String TABLE_USERS = "users";
    String COLUMN_USERS_LOGIN = "login";
    /**
     * The first-name constant maps to column name and the last-name constant to surname, so
     * constant and column names differ here.
     */
    String COLUMN_USERS_FIRSTNAME = "name";
    String COLUMN_USERS_LASTNAME = "surname";
    String COLUMN_USERS_EMAIL = "email";
    /**
     * The column is meant for a password hash, not the raw password.
     */
    String COLUMN_USERS_PASSWORD = "password_hash";
    String COLUMN_USERS_CHANGE_PSW = "change_password";
    String COLUMN_USERS_ROLE_ID = "user_role_id";

    String TABLE_CAH_SETTINGS = "cah_settings";
    String COLUMN_SETTINGS_NAME = "config_name";
    String COLUMN_SETTINGS_VALUE = "config_value";

    /**
     * Each SAM row keeps its serial, cryptogram, the KCV of the ZMK, load time and an int status
     * read with SAM_STATUS_ON and SAM_STATUS_OFF.
     */
    String TABLE_SAM_KEYS = "sam_keys";
    String COLUMN_SAM_SN = "sam_sn";
    String COLUMN_SAM_CRYPTOGRAMM = "cryptogramm";
    String COLUMN_SAM_KCV_ZMK = "kcv_zmk";
    String COLUMN_SAM_LOADTIME = "load_time";
    String COLUMN_SAM_STATUS = "status";

    String TABLE_DEVICES = "devices";
    String COLUMN_DEVICE_SN = "device_sn";
    String COLUMN_DEVICE_TYPE = "device_type";

    /**
     * One row per issue event links a SAM, a device and a CAD by id columns, with status, error
     * text, time, vendor, model and client IP.
     */
    String TABLE_HISTORY = "issues_history";
    String COLUMN_HISTORY_SAM_ID = "sam_id";
    String COLUMN_HISTORY_DEVICE_ID = "device_id";
    String COLUMN_HISTORY_STATUS = "status";
    String COLUMN_HISTORY_TIME = "event_time";
    String COLUMN_HISTORY_ERROR = "error";
    String COLUMN_HISTORY_VENDOR = "vendor";
    String COLUMN_HISTORY_MODEL = "model";
    String COLUMN_HISTORY_IP = "client_ip";
    /**
     * From here on identifiers are upper case, while the user, settings, SAM, device and history
     * names above are lower case.
     */
    String COLUMN_HISTORY_CAD_ID =  "CAD_ID";

    String TABLE_CAH_CAD = "CAH_CAD";
    String COLUMN_CAD_IP_ADRESS = "IP_ADRESS";
    String COLUMN_CAD_IP_PORT = "IP_PORT";
    String COLUMN_CAD_STATUS = "CAD_STATUS";
    String COLUMN_CAD_DEFAULT = "DEFAULT_CAD";
    /**
     * The CAD keeps its own KCV ZMK column, matching the kcv_zmk column on SAM rows.
     */
    String COLUMN_CAD_KCV_ZMK = "KCV_ZMK";
    String COLUMN_CAD_ERROR_MESSAGE = "ERROR_MESSAGE";
    String COLUMN_CAD_STATE = "STATE";
    String COLUMN_CAD_TIME = "LAST_SUCCESS_TIME_CONNECT";
    /**
     * A CAD row points to its X.509 SSL, X.509 RKL and ISL certificates through these three id
     * columns.
     */
    String COLUMN_CAD_CERT_X509_SSL_ID = "CAD_CERT_X509_SSL_ID";
    String COLUMN_CAD_CERT_X509_RKL_ID = "CAD_CERT_X509_RKL_ID";
    String COLUMN_CAD_CERT_ISL_ID = "CAD_CERT_ISL_ID";

    String TABLE_CAH_CAD_STATUSES = "CAH_CAD_STATUSES";
    /**
     * Shares the name CAD_STATUS with the CAH_CAD column, so a query joining both tables must
     * qualify it with the table.
     */
    String COLUMN_STATUSES_CAD_STATUS = "CAD_STATUS";
    String COLUMN_STATUSES_CAD_STATUS_DESCRIPTION = "CAD_STATUS_DESCRIPTION";

    String TABLE_CAH_CAD_CERT_ISL = "CAH_CAD_CERT_ISL";
    String COLUMN_CERT_ISL_CERT_TYPE = "CERT_TYPE";
    /**
     * Each ISL certificate can point to a parent ISL certificate, forming a chain toward a root;
     * X.509 rows do the same.
     */
    String COLUMN_CERT_ISL_PARENT_CERT_ISL_ID = "PARENT_CERT_ISL_ID";
    String COLUMN_CERT_ISL_CERT_CONTENT = "CERT_CONTENT";
    String COLUMN_CERT_ISL_SERIAL_NUMBER = "SERIAL_NUMBER";
    String COLUMN_CERT_ISL_CREATION_DATE = "CREATION_DATE";
    String COLUMN_CERT_ISL_EXPIRY_DATE = "EXPIRY_DATE";
    String COLUMN_CERT_ISL_KEY_ID = "KEY_ID";
    String COLUMN_CERT_ISL_DEVICE_MODEL = "DEVICE_MODEL";
    String COLUMN_CERT_ISL_DEVICE_SERIAL_NUMBER = "DEVICE_SERIAL_NUMBER";
    String COLUMN_CERT_ISL_ISSUER_ID = "ISSUER_ID";


    /**
     * Root certificate hashes are stored per CAD id, with CERT_TYPE telling which kind each hash
     * belongs to.
     */
    String TABLE_CAH_CAD_ROOT_CERT_HASHES = "CAH_CAD_HASHES";
    String COLUMN_CAD_ROOT_CERT_HASHES_CERT_HASH = "CERT_HASH";
    String COLUMN_CAD_ROOT_CERT_HASHES_CERT_TYPE = "CERT_TYPE";
    String COLUMN_CAD_ROOT_CERT_HASHES_CAD_ID = "CAD_ID";

    String TABLE_CAH_CAD_CERT_X509 = "CAH_CAD_CERT_X509";
    String COLUMN_CERT_X509_CERT_TYPE = "CERT_TYPE";
    String COLUMN_CERT_X509_PARENT_CERT_X509_ID = "PARENT_CERT_X509_ID";
    String COLUMN_CERT_X509_CERT_CONTENT = "CERT_CONTENT";
    String COLUMN_CERT_X509_SUBJECT = "SUBJECT";
    String COLUMN_CERT_X509_ISSUER = "ISSUER";
    String COLUMN_CERT_X509_SERIAL_NUMBER = "SERIAL_NUMBER";
    String COLUMN_CERT_X509_VALID_DATE_FROM = "VALID_DATE_FROM";
    String COLUMN_CERT_X509_VALID_DATE_TO = "VALID_DATE_TO";
    String COLUMN_CERT_X509_PUBLIC_KEY_ALGORITM = "PUBLIC_KEY_ALGORITM";
    String COLUMN_CERT_X509_SUBJECT_KEY_ID = "SUBJECT_KEY_ID";
    String COLUMN_CERT_X509_ISSUER_KEY_ID = "ISSUER_KEY_ID";

    String TABLE_CAH_CERT_TYPES = "CAH_CERT_TYPES";
    /**
     * CERT_TYPE is also the column name in the ISL, X.509 and hash tables.
     */
    String COLUMN_CERT_TYPES_TYPE = "CERT_TYPE";
    String COLUMN_CERT_TYPES_DESCRIPTION = "CERT_TYPE_DESCRIPTION";

    /**
     * STATUS_OK and STATUS_ERROR, like POS and PINPAD, reuse the values 0 and 1, so an int alone
     * does not say which kind of code it holds.
     */
    int STATUS_OK = 0;
    int STATUS_ERROR = 1;
    int POS = 0;
    int PINPAD = 1;

    /**
     * SAM on is 0 and off is 1, the same numbers as STATUS_OK and STATUS_ERROR.
     */
    int SAM_STATUS_ON = 0;
    int SAM_STATUS_OFF = 1;

    String ADMIN_ROLE = "admin";
    String OPERATOR_ROLE = "operator";
}
