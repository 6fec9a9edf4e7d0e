/*
 * Adds two-character string response codes to those inherited from ResponseCodes; as interface
 * fields they are implicitly public static final constants.
 */
package com.alterel.tm.common.kdh;

import com.alterel.tm.common.iso.ResponseCodes;

public interface KDHResponseCodes extends ResponseCodes {
    String RC_INCORRECT_SN = "03";
    String RC_INCORRECT_CERTIFICATE = "76";
    String RC_KEY_NOT_FOUND = "77";
    String RC_KCV_ERROR = "78";
    String RC_KEY_ENCRYPTION_ERROR = "79";
    String RC_KEY_NOT_TRANSMITTED = "80";
    String RC_DEVICE_NOT_READY = "81";
    String RC_CAH_SERVER_QUEUE_IS_FULL = "82";
    String RC_CERTIFICATE_FROM_POS_NOT_FOUND = "83";
}
