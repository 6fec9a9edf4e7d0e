/*
 * Declares statistics reads: request figures, two states of one shared type, time-series entries
 * capped by a boxed limit, and a capped log.
 */
package com.alterel.tm.kdh.web.service;

import com.alterel.tm.kdh.web.beans.statistics.KEDState;
import com.alterel.tm.kdh.web.beans.statistics.Log;
import com.alterel.tm.kdh.web.beans.statistics.Requests;
import com.alterel.tm.kdh.web.beans.statistics.StatByTimeEntry;

import java.sql.SQLException;
import java.util.List;

public interface StatisticsService {

    Requests getRequests() throws SQLException;

    KEDState getKEDState() throws SQLException;

    /**
     * Returns the same KEDState type as getKEDState.
     */
    KEDState getCADState() throws SQLException;

    /**
     * The boxed Long limits here and below can be null at the type level.
     */
    List<StatByTimeEntry> getRequestsPerSecond(Long requestsPerSecond) throws SQLException;

    List<StatByTimeEntry> getConnections(Long connectionsLimit) throws SQLException;

    Log getLog(Long logLimit) throws SQLException;
}
