/*
 * Declares writing one issue history record and resolving a device id from its serial number and
 * type.
 */
package com.alterel.tm.cah.core.interfaces;

import java.sql.SQLException;

public interface HistoryService {
    public void addHistoryRecord(Long samId, Long deviceId, String status, String errorDesc, String dateTime, int deviceType, String clientIp, Long cadId) throws SQLException;
    public long getDeviceId(String sn, int type) throws SQLException;
}
