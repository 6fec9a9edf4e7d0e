/*
 * Serves the /api/tmk endpoints: filtered, paged TMK lookups plus type and history lists returned
 * as JSON, an upload of a multipart file, manual status changes, and Excel exports returned as
 * byte arrays with an attachment header. Each handler is a thin adapter. Spring binds the request
 * parameters, including enum conversion for the status filters, the controller parses or checks
 * what still needs it, and TMKService does the work. The four key-two and e-mail notification
 * actions are gated on isHostFiidSupported from the "WebAppFeatures" AppFeatureService. When that
 * flag is off, they throw UnsupportedFeature before touching the service.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.web.exceptions.UnsupportedFeature;
import com.alterel.tm.kdh.web.model.TMKColumn;
import com.alterel.tm.kdh.web.service.JSONService;
import com.alterel.tm.kdh.web.service.TMKService;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/api/tmk")
public class APITMKController extends APIBaseController {
    /**
     * Class-scoped logger, exposed through the getLogger override below.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(APITMKController.class);

    private final TMKService tmkService;

    private final AppFeatureService appFeatureService;

    @Autowired
    public APITMKController(JSONService jsonService, TMKService tmkService,
                            @Qualifier("WebAppFeatures") AppFeatureService appFeatureService) {
        // jsonService goes to the base class, and the handlers below read it as an inherited
        // field.
        super(jsonService);
        this.tmkService = tmkService;
        this.appFeatureService = appFeatureService;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * GET /api/tmk with every filter optional. status and twoStatus are converted by Spring from
     * enum names, so an unknown name fails binding before this method runs. page defaults to 1 and
     * perPage to 20, and both are forwarded unchanged.
     */
    @RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getTMK(@RequestParam(value = "host", required = false) Long hostId
                       , @RequestParam(value = "keyId", required = false) String keyId
                       , @RequestParam(value = "sn", required = false) String serialNumber
                       , @RequestParam(value = "tid", required = false) String tid
                       , @RequestParam(value = "kcv", required = false) String kcv
                       , @RequestParam(value = "type", required = false) String keyType
                       , @RequestParam(value = "status", required = false) TMKStatus tmkStatus
                       , @RequestParam(value = "twoStatus", required = false) TWOKeyStatus twoKeyStatus
                       , @RequestParam(value = "zmkId", required = false) Long zmkId
                       , @RequestParam(value = "lmk_format", required = false) String lmkKeyFormat
                       , @RequestParam(value = "algorithm", required = false) String algorithm
                       , @RequestParam(value = "page", required = false, defaultValue = "1") int page
                       , @RequestParam(value = "perPage", required = false, defaultValue = "20") int perPage)
            throws SQLException {
        // lmk_format and algorithm arrive as raw strings and are mapped with fromName only when
        // present. An omitted parameter stays null and is forwarded as null, like the other
        // omitted filters.
        final LMKKeyFormat lmkKeyFormatParsed = lmkKeyFormat == null ? null : LMKKeyFormat.fromName(lmkKeyFormat);
        final Algorithm algorithmParsed = algorithm == null ? null : Algorithm.fromName(algorithm);
        // The whole service result, whatever its paging shape, is serialised into the response
        // body.
        return jsonService.toJSON(tmkService.getTMKs(hostId, keyId, serialNumber, tid, kcv, keyType, tmkStatus, twoKeyStatus, zmkId, lmkKeyFormatParsed, algorithmParsed, page, perPage));
    }

    @RequestMapping(value = "/types", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getTMKTypes() throws SQLException {
        return jsonService.toJSON(tmkService.getTmkTypes());
    }

    /**
     * The multipart part must be named tmks and is required. The file goes to the service
     * untouched, its result is serialised with status 200, and any exception propagates as
     * declared.
     */
    @RequestMapping(value = "/upload", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> addTableEntry(@RequestParam("tmks") MultipartFile devices) throws Exception {
        return new ResponseEntity<>(jsonService.toJSON(tmkService.uploadTMKs(devices)), HttpStatus.OK);
    }

    @RequestMapping(value = "/history", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getTMKHistory(@RequestParam("id") long id)
            throws SQLException {
        return jsonService.toJSON(tmkService.getTMKHistory(id));
    }

    @RequestMapping(value = "", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> updateTMK(@RequestParam("id") long id
                                          , @RequestParam("status") TMKStatus status)
            throws SQLException {
        tmkService.updateTMK(id, status);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * No method attribute, so this export answers any HTTP method. It takes the same filters as
     * getTMK except lmk_format, algorithm and paging, plus an optional columns list that is passed
     * through as null when omitted.
     */
    @RequestMapping(value = "/export/", produces = "application/excel")
    @ResponseBody
    public byte[] export(@RequestParam(value = "columns", required = false) List<TMKColumn> columns
                       , @RequestParam(value = "host", required = false) Long hostId
                       , @RequestParam(value = "keyId", required = false) String keyId
                       , @RequestParam(value = "sn", required = false) String serialNumber
                       , @RequestParam(value = "tid", required = false) String tid
                       , @RequestParam(value = "kcv", required = false) String kcv
                       , @RequestParam(value = "type", required = false) String keyType
                       , @RequestParam(value = "status", required = false) TMKStatus tmkStatus
                       , @RequestParam(value = "twoStatus", required = false) TWOKeyStatus twoKeyStatus
                       , @RequestParam(value = "zmkId", required = false) Long zmkId
                       , HttpServletResponse response)
            throws IOException, SQLException, ParseException {
        // The header is set before returning, since the returned byte array becomes the body only
        // after this method ends. The browser then saves it as tmks.xls.
        response.setHeader("Content-Disposition", "attachment; filename=\"tmks.xls\"");
        return tmkService.exportToExcel(columns, hostId, keyId, serialNumber, tid, kcv, keyType, tmkStatus, twoKeyStatus, zmkId);
    }

    @RequestMapping(value = "/{id}/history/export", produces = "application/excel")
    @ResponseBody
    public byte[] exportHistory(@PathVariable("id") long id
                              , @RequestParam(value = "keyId", required = false) String keyId
                              , HttpServletResponse response)
            throws IOException, SQLException, ParseException {
        // keyId only names the download: keyId K1 gives status_log_tmk_K1.xls, while an omitted
        // keyId is concatenated as the text null. The log itself is selected by the path id alone.
        response.setHeader("Content-Disposition", "attachment; filename=\"status_log_tmk_" + keyId + ".xls\"");
        return tmkService.exportStatusLogToExcel(id);
    }

    @RequestMapping(value = "/{id}/stop_key_two", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> stopKeyTwoProcessing(@PathVariable("id") long id) {
        // The feature check comes first, so when the flag is off UnsupportedFeature is thrown and
        // the service is never called. The same guard repeats in the three endpoints below.
        if (!appFeatureService.isHostFiidSupported()) {
            throw new UnsupportedFeature();
        }
        tmkService.stopKeyTwoProcessing(id);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/{id}/retry_key_two", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> retryKeyTwoProcessing(@PathVariable("id") long id) {
        if (!appFeatureService.isHostFiidSupported()) {
            throw new UnsupportedFeature();
        }
        // Retry and stop both act only on the record named by the path id and return 200 with an
        // empty body.
        tmkService.retryKeyTwoProcessing(id);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/{id}/stop_email_notify", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> stopEMailNotification(@PathVariable("id") long id) {
        if (!appFeatureService.isHostFiidSupported()) {
            throw new UnsupportedFeature();
        }
        tmkService.stopEMailNotification(id);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/{id}/retry_email_notify", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> retryEMailNotification(@PathVariable("id") long id) {
        if (!appFeatureService.isHostFiidSupported()) {
            throw new UnsupportedFeature();
        }
        // Like the key-two pair, the e-mail stop and retry calls take only the path id, and the
        // 200 reply carries no body.
        tmkService.retryEMailNotification(id);
        return new ResponseEntity<>(HttpStatus.OK);
    }

}
