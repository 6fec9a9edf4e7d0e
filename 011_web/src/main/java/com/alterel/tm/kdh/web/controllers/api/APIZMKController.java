/*
 * Serves /api/zmk: filtered, paged ZMK lookups and history as JSON, manual status changes, adding
 * a ZMK from a cryptogram, and Excel exports. It also offers a key-block support flag and three
 * endpoints that move a ZMK from variant to key-block format. Each of those three receives an
 * UpdateZMKAction and checks it against the single action or fixed set it accepts, throwing
 * KeyException otherwise, and the local handler turns that into a 400 with a JSON message.
 * ZMKService and AppFeatureService arrive by field injection, while jsonService goes through the
 * constructor to the base class.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.google.common.collect.ImmutableSet;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.mc.UpdateZMKAction;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.web.exceptions.MessageResponse;
import com.alterel.tm.kdh.web.model.ZMKColumn;
import com.alterel.tm.kdh.web.service.JSONService;
import com.alterel.tm.kdh.web.service.ZMKService;

import java.io.IOException;
import java.security.KeyException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/zmk")
public class APIZMKController extends APIBaseController {
    private static final Logger logger = LoggerFactory.getLogger(APIZMKController.class);

    /**
     * Whitelist for deleteVariantCryptogram, holding the three DELETE_VARIANT_ZMK_* actions.
     * ImmutableSet makes it fit for sharing across request threads.
     */
    private final static ImmutableSet<UpdateZMKAction> DELETE_VARIANT_ACTIONS = ImmutableSet.of(UpdateZMKAction.DELETE_VARIANT_ZMK_AND_TRANSLATE_TMK_TO_KEYBLOCK,
            UpdateZMKAction.DELETE_VARIANT_ZMK_AND_LEAVE_TMK, UpdateZMKAction.DELETE_VARIANT_ZMK_AND_SET_STATUS_TMK_TO_CANCELLED);

    /**
     * Whitelist for generateKeyBlockZMK, holding the two GENERATE_KEYBLOCK_ZMK_* actions. A delete
     * action or TRANSLATE_TMK_TO_KEYBLOCK is rejected there.
     */
    private final static ImmutableSet<UpdateZMKAction> GENERATE_VARIANT_ACTIONS = ImmutableSet.of(UpdateZMKAction.GENERATE_KEYBLOCK_ZMK_AND_TRANSLATE_TMK,
            UpdateZMKAction.GENERATE_KEYBLOCK_ZMK_ONLY);

    /**
     * Field-injected, so these fields are filled only after the constructor returns, and the
     * constructor must not use them.
     */
    @Autowired
    private ZMKService zmkService;

    @Autowired
    @Qualifier("WebAppFeatures")
    private AppFeatureService appFeatureService;

    @Autowired
    public APIZMKController(JSONService jsonService) {
        super(jsonService);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * GET with all filters optional. status binds by ZMKStatus name, page defaults to 1 and
     * perPage to 20, and all are passed through unchanged.
     */
    @RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getZMK(@RequestParam(value = "id", required = false) Long id
                       , @RequestParam(value = "host", required = false) Long hostId
                       , @RequestParam(value = "fiid", required = false) Long fiidId
                       , @RequestParam(value = "kcv", required = false) String kcv
                       , @RequestParam(value = "status", required = false) ZMKStatus status
                       , @RequestParam(value = "page", required = false, defaultValue = "1") int page
                       , @RequestParam(value = "perPage", required = false, defaultValue = "20") int perPage)
            throws SQLException {
        return jsonService.toJSON(zmkService.getZMKs(id, hostId, fiidId, kcv, status, page, perPage));
    }

    /**
     * POST on the base path sets the status of ZMK id directly and replies 200 with an empty body.
     */
    @RequestMapping(value = "", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> updateZMK(@RequestParam("id") long id
                                          , @RequestParam("status") ZMKStatus status)
            throws SQLException {
        zmkService.updateZMKStatus(id, status);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "translateTmkKeysToKeyBlockByZMK", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> translateTmkKeysToKeyBlockByZMK(@RequestParam("id") long id
                                                                , @RequestParam("convertAction") UpdateZMKAction action)
            throws KeyException {
        // Only TRANSLATE_TMK_TO_KEYBLOCK is accepted, and it is checked but not passed on, since
        // the service method takes just the id. Any other action, for example
        // GENERATE_KEYBLOCK_ZMK_ONLY, ends as a 400 through keyExceptionsHandler.
        if (UpdateZMKAction.TRANSLATE_TMK_TO_KEYBLOCK != action) {
            throw new KeyException(String.format("Avalible only TRANSLATE_TMK_TO_KEYBLOCK , actual[%s]", action));
        }

        zmkService.translateTmkKeysToKeyBlockByZMK(id);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "generateKeyBlockZMK", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> generateKeyBlockZMKFromVariantZMK(@RequestParam("id") long id
                                                                  , @RequestParam("convertAction") UpdateZMKAction action)
            throws SQLException, KeyException {
        // Unlike the translate endpoint, this one forwards the validated action, so the service
        // can tell GENERATE_KEYBLOCK_ZMK_AND_TRANSLATE_TMK from GENERATE_KEYBLOCK_ZMK_ONLY.
        if (!GENERATE_VARIANT_ACTIONS.contains(action)) {
            throw new KeyException(String.format("Avalible only generate action, actual[%s]", action));
        }

        zmkService.generateKeyBlockZMKFromVariantZMK(id, action);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "deleteVariantCryptogram", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> deleteVariantCryptogram(@RequestParam("id") long id
                                                        , @RequestParam("convertAction") UpdateZMKAction action)
            throws SQLException, KeyException {
        // Membership test against DELETE_VARIANT_ACTIONS, and the accepted action is forwarded to
        // deleteVariantFormatZMK.
        if (!DELETE_VARIANT_ACTIONS.contains(action)) {
            throw new KeyException(String.format("ZMK only " +
                    "Delete action, actual[%s]", action));
        }

        zmkService.deleteVariantFormatZMK(id, action);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> addZMK(long id
                                       , String cryptogramm
                                       , String kcv
                                       , @RequestParam(value = "hostId", required = false) Long hostId
                                       , @RequestParam(value = "fiidId", required = false) Long fiidId
                                       , @RequestParam("generationTime") long generationTime
                                       , @RequestParam(value = "expirationTime", required = false) Long expirationTime
                                       , @RequestParam(value = "lmkKeyFormat", required = false) String lmkKeyFormat)
            throws SQLException, KeyException {
        // At least one owner is required: hostId alone, fiidId alone or both pass. Only when both
        // are missing is a 400 returned, directly rather than through an exception.
        if (hostId == null && fiidId == null) {
            return new ResponseEntity<>(jsonService.toJSON(new MessageResponse("Both host and fiid can't be null.")), HttpStatus.BAD_REQUEST);
        }
        // Times are epoch milliseconds wrapped in Date, so generationTime 1000 becomes the Date
        // one second after the epoch. A missing expirationTime stays null instead of becoming a
        // Date.
        zmkService.addZMK(id, cryptogramm, kcv, hostId, fiidId, new Date(generationTime), expirationTime == null ? null : new Date(expirationTime), lmkKeyFormat);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * No method attribute, so any HTTP method reaches this export. Its filters mirror getZMK
     * without paging, and columns may be omitted.
     */
    @RequestMapping(value = "/export/", produces = "application/excel")
    @ResponseBody
    public byte[] export(@RequestParam(value = "columns", required = false) List<ZMKColumn> columns
                       , @RequestParam(value = "id", required = false) Long id
                       , @RequestParam(value = "host", required = false) Long hostId
                       , @RequestParam(value = "fiid", required = false) Long fiidId
                       , @RequestParam(value = "kcv", required = false) String kcv
                       , @RequestParam(value = "status", required = false) ZMKStatus status
                       , HttpServletResponse response)
            throws IOException, SQLException {
        // The header is set before returning, because the byte array is written as the body
        // afterwards. The download is saved as zmks.xls.
        response.setHeader("Content-Disposition", "attachment; filename=\"zmks.xls\"");
        return zmkService.exportToExcel(columns, id, hostId, fiidId, kcv, status);
    }

    @RequestMapping(value = "/history", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getZMKHistory(@RequestParam("id") long id)
            throws SQLException {
        return jsonService.toJSON(zmkService.getZMKHistory(id));
    }

    @RequestMapping(value = "/checkKB", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String checkKB() {
        // The JSON is built by hand: formatting the boolean flag with %s yields {"kb":true} or
        // {"kb":false}.
        return String.format("{\"kb\":%s}", appFeatureService.isKeyBlockSupported());
    }

    @RequestMapping(value = "/{id}/history/export", produces = "application/excel")
    @ResponseBody
    public byte[] exportHistory(@PathVariable("id") long id, HttpServletResponse response)
            throws IOException, SQLException, ParseException {
        // The filename uses the numeric path id, so id 7 gives status_log_zmk_7.xls.
        response.setHeader("Content-Disposition", "attachment; filename=\"status_log_zmk_" + id + ".xls\"");
        return zmkService.exportStatusLogToExcel(id);
    }

    @ExceptionHandler(KeyException.class)
    public ResponseEntity<String> keyExceptionsHandler(KeyException exception) {
        // Catches KeyException from this controller's handlers, both the action checks above and
        // those the service methods declare. It logs the exception at warn level through getLogger
        // and returns its message as a MessageResponse with 400.
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);
    }
}
