/*
 * Declares device operations: three uploads from multipart files, a paged and filtered device
 * query, a matching spreadsheet export, and per-device status updates with a readable and
 * exportable status log.
 */
package com.alterel.tm.kdh.web.service;

import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.web.model.DeviceColumn;
import com.alterel.tm.kdh.web.model.DeviceStatusLogEntryJSON;
import com.alterel.tm.kdh.web.model.GetDeviceResponse;
import com.alterel.tm.kdh.web.model.OperationIdResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface DeviceService {

    /**
     * Each of the three upload methods returns an operation id rather than the imported data.
     */
    OperationIdResponse uploadDevices(MultipartFile file);

    OperationIdResponse uploadDeviceKeys(MultipartFile file);

    OperationIdResponse uploadDeviceStatuses(MultipartFile file);

    List<DeviceStatusLogEntryJSON> getStatusLog(long deviceId) throws SQLException;

    byte[] exportStatusLog(long deviceId) throws SQLException, IOException;

    /**
     * Takes the same eight filters as getDevices, in the same order, plus the column list, but no
     * offset or limit.
     */
    byte[] exportToExcel(List<DeviceColumn> columns, Long id, Long tmkId, String name,
                         DeviceStatus status, Date importedAfter, Date importedBefore,
                         String tmkOwner, String sortOrder) throws IOException, SQLException;

    void updateDeviceStatus(long deviceId, DeviceStatus status) throws SQLException;

    /**
     * Boxed filter parameters can be null at the type level, while offset and limit are primitives
     * and must always be given.
     */
    GetDeviceResponse getDevices(Long id, Long tmkId, String name, DeviceStatus status,
                                 Date importedAfter, Date importedBefore, String tmkOwner, String sortOrder, int offset, int limit) throws SQLException;

    /**
     * Unlike the multipart uploads, this takes raw bytes and an explicit user, returns nothing and
     * declares plain Exception.
     */
    void uploadDeviceKeysFromUCMS(byte[] xml, User currentUser) throws Exception;
}
