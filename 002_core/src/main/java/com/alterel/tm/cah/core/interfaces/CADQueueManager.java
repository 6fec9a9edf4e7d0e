/*
 * Declares the lookups that pick a CAD id for legacy use or for a POS issue or reissue request,
 * and the registry of DeviceQueueProcessor objects kept per CAD id. Lookups declare response code,
 * number format and SQL failures for callers to handle.
 */
package com.alterel.tm.cah.core.interfaces;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.integration.devicequeue.DeviceQueueProcessor;
import com.alterel.tm.cah.core.cad.integration.endpoint.DataFromPosRequest;
import com.alterel.tm.common.net.ProtocolException;

import java.sql.SQLException;

public interface CADQueueManager {

     public Long findLegacyCad() throws ProtocolException.ResponseCodeException, NumberFormatException, SQLException;

     public Long findCadByPosRequestIssue(DataFromPosRequest data, Long endpointID) throws ProtocolException.ResponseCodeException, NumberFormatException, SQLException;

     public Long findCadByPosRequestReissue(DataFromPosRequest data) throws ProtocolException.ResponseCodeException, NumberFormatException, SQLException;

     /**
      * Takes the whole Cad plus a device type and declares a bare Exception, so callers must
      * handle any checked failure.
      */
     public void addProccessorByCad(Cad cad, int deviceType) throws Exception;

     /**
      * Removal and retrieval take only the CAD id, without the Cad object used when adding.
      */
     public void deleteProccessorByCad(Long cadId);

     public DeviceQueueProcessor getProcessorByCadId(Long cadId);

}
