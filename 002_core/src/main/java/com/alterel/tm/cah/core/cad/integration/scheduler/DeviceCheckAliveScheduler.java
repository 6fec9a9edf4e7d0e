/*
 * Every 60 seconds, walks all stored cads and pings each one whose status is NO_CONNECTION,
 * NOT_READY or ACTIVE through the integration certificate service. A successful ping promotes a
 * not-alive cad to ACTIVE and clears its error message. A failed ping records NO_CONNECTION or
 * NOT_READY, depending on the exception type, along with the exception's message. For an ACTIVE
 * cad only a connection failure changes state: the cad drops to NO_CONNECTION and its KCV value is
 * blanked. Cads in any other status are skipped.
 */
package com.alterel.tm.cah.core.cad.integration.scheduler;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.entity.CadStatus;
import com.alterel.tm.cah.core.exceptions.CahCertificateRuntimeException;
import com.alterel.tm.cah.core.exceptions.DeviceConnectRuntimeException;
import com.alterel.tm.cah.core.interfaces.CadService;
import com.alterel.tm.cah.core.interfaces.IntegrationCertificateService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("deviceCheckAliveScheduler")
public class DeviceCheckAliveScheduler {

    /**
     * Statuses treated as retry candidates; the set is unmodifiable, so code elsewhere that reads
     * it cannot change which cads the scheduler revives.
     */
    public static final Set<CadStatus> CAD_NOT_ALIVE_STATUSES =
            Collections.unmodifiableSet(new HashSet<CadStatus>(Arrays.asList(CadStatus.NO_CONNECTION,
                    CadStatus.NOT_READY)));

    private static Logger logger = LoggerFactory.getLogger(DeviceCheckAliveScheduler.class);

    @Autowired
    private CadService cadService;

    @Autowired
    private IntegrationCertificateService integertionCertificateService;

    /**
     * fixedRate counts from the start of each run, in milliseconds.
     */
    @Scheduled(fixedRate = 60000)
    public void checkAliveDeviceAndActivateDevice() {
        logger.info("Check alive cads start, time: {}", new Date());

        List<Cad> allCads = cadService.findAllCads();

        for (Cad cad : allCads) {
            // Only these statuses and ACTIVE are pinged; any other status falls through both
            // branches untouched.
            if (CAD_NOT_ALIVE_STATUSES.contains(cad.getStatus())) {
                try {
                    logger.info("Start Check alive cad with ip={} and port={}", cad.getIp(), cad.getPort());
                    integertionCertificateService.pingCad(cad);
                    logger.info("Ping successful for cad with ip={} and port={}", cad.getIp(), cad.getPort());
                    // Status, cleared error and save happen only after pingCad returns without
                    // throwing, so a failed ping never marks the cad ACTIVE.
                    cad.setStatus(CadStatus.ACTIVE);
                    cad.setLastErrorMessage("");
                    cadService.save(cad, false);
                    logger.info("Device сad with ip={} and port={} successful updated status and certificates. Check Is Alive Success.",
                            cad.getIp(), cad.getPort());
                } catch (DeviceConnectRuntimeException e) {
                    // On failure the cad is updated by id rather than saved as an entity, so the
                    // in-memory cad object keeps its old status for the rest of this loop.
                    cadService.updateStatus(cad.getId(), CadStatus.NO_CONNECTION);
                    cadService.updateErrorMessage(cad.getId(), e.getMessage());
                    logger.error("Cannot connect to physical device cad with id={}. Check is Alive Failed.",
                            cad.getId(), e);
                } catch (CahCertificateRuntimeException e) {
                    // A certificate error means the device answered but failed certificate
                    // handling, so it is marked NOT_READY rather than NO_CONNECTION.
                    cadService.updateStatus(cad.getId(), CadStatus.NOT_READY);
                    cadService.updateErrorMessage(cad.getId(), e.getMessage());
                    logger.error("Error get certificates from physical device cad with id={}. Check is Alive Failed",
                            cad.getId(), e);
                }
            } else if (cad.getStatus() == CadStatus.ACTIVE) {
                // Only DeviceConnectRuntimeException is caught here; any other runtime exception
                // leaves the loop, and the remaining cads are not checked until the next run.
                try {
                    logger.info("Start Check alive ACTIVE cad with ip={} and port={}", cad.getIp(), cad.getPort());
                    integertionCertificateService.pingCad(cad);
                    logger.info("Ping successful for ACTIVE cad with ip={} and port={}", cad.getIp(), cad.getPort());
                } catch (DeviceConnectRuntimeException e) {
                    cad.setStatus(CadStatus.NO_CONNECTION);
                    // Blanking the KCV along with the status change means the cad carries no KCV
                    // while it is disconnected.
                    cad.setKcvZMK("");
                    cadService.save(cad,true);
                    cadService.updateErrorMessage(cad.getId(), e.getMessage());
                    logger.error("Cannot connect to ACTIVE physical device cad with id={}. Check is Alive Failed.",
                            cad.getId(), e);
                }
            }
        }

        logger.info("Check alive cads end, time: {}", new Date());
    }

}
