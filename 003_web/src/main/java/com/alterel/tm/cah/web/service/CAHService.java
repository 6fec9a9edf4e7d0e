/*
 * Declares the operations behind the request, SAM serial number and security device views: two
 * paged lookups, a SAM status change, a SAM key file upload and a device status query.
 */
package com.alterel.tm.cah.web.service;

import com.alterel.tm.cah.web.exception.WrongRequestFormatException;
import com.alterel.tm.cah.web.model.GetRequestsResponse;
import com.alterel.tm.cah.web.model.GetSAMSNResponse;
import com.alterel.tm.cah.web.model.SecurityDeviceStatusResponse;

import java.sql.SQLException;
import java.util.Date;

import org.springframework.web.multipart.MultipartFile;

public interface CAHService {

    /**
     * Shared page sizes, both 40, for the two paged lookups below.
     */
    int REQUESTS_PER_PAGE = 40;
    int SERIAL_NUMBERS_PER_PAGE = 40;

    GetRequestsResponse getRequests(
        String samSN,
        String clientSN,
        Date from,
        Date to,
        Integer reqStatus,
        Integer type,
        int page
    ) throws SQLException;

    GetSAMSNResponse getSAMSN(
        String samSN,
        Integer samStatus,
        int page
    ) throws SQLException;

    /**
     * The SAM to change is identified by a string id, not by serial number.
     */
    void changeSamStatus(String id) throws SQLException;

    int loadSAMKeys(MultipartFile file) throws WrongRequestFormatException, SQLException;

    SecurityDeviceStatusResponse getCADStatus();
}
