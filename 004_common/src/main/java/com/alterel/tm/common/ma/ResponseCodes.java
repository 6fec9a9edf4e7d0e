package com.alterel.tm.common.ma;

/**
0 – operation completed, EOF is not reached
1 – operation completed, EOF is reached on this operation
2 - operation completed with error (written in the error text)
3-File is not found on the server
4-unknown TID
5-DB error
6-network error
7-account disabled
8-TID disabled
9-invalid request message
10-restarted
*/
public interface ResponseCodes {
    /**
     * Only 0, 1 and 10 are success codes; every other value is an error, and code 2 carries its
     * explanation in the response text.
     */
    public static short
            RC_OK = 0,
            RC_OK_EOF = 1,
            RC_OK_RESTARTED = 10,
            RC_ERR_COMMENTED = 2,
            RC_ERR_FILE_NOT_FOUND = 3,
            RC_ERR_UNKNOWN_TID = 4,
            RC_ERR_DB = 5,
            RC_ERR_NETWORK = 6,
            RC_ERR_ACCOUNT_DISABLED = 7,
            RC_ERR_TID_DISABLED = 8,
            RC_ERR_INVALID_MESSAGE = 9

            ;
}
