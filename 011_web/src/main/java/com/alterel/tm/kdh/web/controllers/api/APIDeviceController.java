/*
 * Serves the device REST endpoints under /api/devices. They list, filter and export devices and
 * their status history, change a device's status, and bulk-load devices, keys and statuses. All
 * data work goes to DeviceService, and results become JSON through the jsonService held by the
 * base class. The list and export endpoints take the same filters and parse both date bounds with
 * the dd.MM.yyyy pattern; a bad date reaches the ParseException handler at the end, which answers
 * 400. Three uploads take multipart files, while the UCMS upload takes a raw body and
 * authenticates the caller itself through checkPrivilege, UserService and PasswordEncoder.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.core.user.UserPrivilege;
import com.alterel.tm.kdh.web.exceptions.AccessDeniedException;
import com.alterel.tm.kdh.web.exceptions.MessageResponse;
import com.alterel.tm.kdh.web.model.DeviceColumn;
import com.alterel.tm.kdh.web.service.DeviceService;
import com.alterel.tm.kdh.web.service.JSONService;
import com.alterel.tm.kdh.web.service.UserService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller which provides devices REST API.
 */
@Controller
@RequestMapping("/api/devices")
public class APIDeviceController extends APIBaseController {
    /**
     * Returned from getLogger, so the ParseException handler below logs under this controller's
     * name.
     */
    private static final Logger logger = LoggerFactory.getLogger(APIDeviceController.class);

    private final DeviceService deviceService;
    private final UserService userService;
    /**
     * Used only in checkPrivilege, to compare the password sent by the caller with the stored
     * encoded one.
     */
    private final PasswordEncoder passwordEncoder;

    @Autowired
    public APIDeviceController(DeviceService deviceService,
                               JSONService jsonService,
                               UserService userService,
                               PasswordEncoder passwordEncoder) {
        // The JSONService goes to the base class, and the endpoints below reach it through the
        // inherited jsonService field.
        super(jsonService);


        this.deviceService = deviceService;
        this.userService = userService;
        this.passwordEncoder = passwordEncoder;
    }


    /**
     * Every filter is optional and is passed to DeviceService as given, null included; paging
     * defaults to page 1 with 40 rows per page when the parameters are absent.
     */
    @RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getDevices(@RequestParam(value = "hostId", required = false) Long hostId,
                             @RequestParam(value = "fiidId", required = false) Long fiidId,
                             @RequestParam(value = "serialNumber", required = false) String serialNumber,
                             @RequestParam(value = "deviceStatus", required = false) DeviceStatus deviceStatus,
                             @RequestParam(value = "timeAddedFrom", required = false) String timeAddedFromString,
                             @RequestParam(value = "timeAddedTo", required = false) String timeAddedToString,
                             @RequestParam(value = "vendor", required = false) String vendor,
                             @RequestParam(value = "model", required = false) String model,
                             @RequestParam(value = "page", required = false, defaultValue = "1") int page,
                             @RequestParam(value = "perPage", required = false, defaultValue = "40") int perPage) throws SQLException, ParseException {

        // A new formatter per call, because SimpleDateFormat keeps mutable state and must not be
        // shared between request threads.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

        // An absent bound stays null; text that does not fit dd.MM.yyyy throws ParseException,
        // which the handler at the end turns into a 400 response.
        Date timeAddedFrom = timeAddedFromString != null ? df.parse(timeAddedFromString) : null;
        Date timeAddedTo = timeAddedToString != null ? df.parse(timeAddedToString) : null;

        return jsonService.toJSON(
                deviceService.getDevices(hostId, fiidId, serialNumber, deviceStatus, timeAddedFrom, timeAddedTo, vendor
                        , model, page, perPage));
    }

    @RequestMapping(value = "/updateStatus",
            method = RequestMethod.POST,
            produces = "application/json; charset=utf-8")
    public ResponseEntity<String> updateDeviceStatus(@RequestParam("id") long deviceId,
                                                     @RequestParam("status") DeviceStatus deviceStatus) throws SQLException {
        // A SQLException from the service is not caught here and propagates out of the method.
        deviceService.updateDeviceStatus(deviceId, deviceStatus);

        // Success carries no body, only status 200.
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * No method is given in the mapping, so any HTTP method reaches this export; Spring fills
     * columns from repeated or comma-separated values of the columns parameter.
     */
    @RequestMapping(value = "/export/", produces = "application/excel")
    @ResponseBody
    public byte[] export(@RequestParam(value = "columns", required = false) List<DeviceColumn> columns,
                         @RequestParam(value = "hostId", required = false) Long hostId,
                         @RequestParam(value = "fiidId", required = false) Long fiidId,
                         @RequestParam(value = "serialNumber", required = false) String serialNumber,
                         @RequestParam(value = "deviceStatus", required = false) DeviceStatus deviceStatus,
                         @RequestParam(value = "timeAddedFrom", required = false) String timeAddedFromString,
                         @RequestParam(value = "timeAddedTo", required = false) String timeAddedToString,
                         @RequestParam(value = "vendor", required = false) String vendor,
                         @RequestParam(value = "model", required = false) String model,
                         HttpServletResponse response) throws IOException, SQLException, ParseException {

        // Set before the bytes are written, so the client saves the spreadsheet as devices.xls
        // instead of showing it.
        response.setHeader("Content-Disposition", "attachment; filename=\"devices.xls\"");

        // Same date handling as getDevices, so both endpoints accept the same filter strings.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

        Date timeAddedFrom = timeAddedFromString != null ? df.parse(timeAddedFromString) : null;
        Date timeAddedTo = timeAddedToString != null ? df.parse(timeAddedToString) : null;

        return deviceService.exportToExcel(
                columns, hostId, fiidId, serialNumber, deviceStatus, timeAddedFrom, timeAddedTo, vendor, model);
    }

    @RequestMapping(value = "/history",
            method = RequestMethod.GET,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getStatusLog(@RequestParam("id") long id) throws SQLException {
        // The device id comes from the id request parameter, unlike the export below, which takes
        // it from the path.
        return jsonService.toJSON(deviceService.getStatusLog(id));
    }

    @RequestMapping(value = "/{id}/history/export", produces = "application/excel")
    @ResponseBody
    public byte[] exportStatusLog(@PathVariable("id") long id,
                                  @RequestParam(value = "sn", required = false) String sn,
                                  HttpServletResponse response) throws IOException, SQLException, ParseException {

        // sn only shapes the file name: a null or empty sn gives "status_log_device_.xls" rather
        // than the word null, and sn "AB12" gives "status_log_device_AB12.xls".
        response.setHeader("Content-Disposition",
                "attachment; filename=\"status_log_device_" + StringUtils.defaultIfEmpty(sn, "") + ".xls\"");

        // Only the path id selects which log is exported.
        return deviceService.exportStatusLog(id);
    }

    /**
     * @param devices - binary object which keeps file with devices
     * @return - json string with results of loading.
     */
    @RequestMapping(value = "/upload",
            method = RequestMethod.POST,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> uploadDevices(@RequestParam(value = "devices", required = true) MultipartFile devices) {
        // No exception handling here; whatever DeviceService reports about the load is sent back
        // as JSON with status 200.
        return new ResponseEntity<>(
                jsonService.toJSON(deviceService.uploadDevices(devices)),
                HttpStatus.OK);
    }

    /**
     * @param deviceKeys - binary object which keeps file with deviceKeys
     * @return - json string with results of loading.
     */
    @RequestMapping(value = "/upload/keys",
            method = RequestMethod.POST,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> uploadDeviceKeys(@RequestParam(value = "deviceKeys", required = true) MultipartFile deviceKeys) {

        // Same pattern as uploadDevices, but for the deviceKeys part.
        return new ResponseEntity<>(
                jsonService.toJSON(deviceService.uploadDeviceKeys(deviceKeys)),
                HttpStatus.OK);
    }

    /**
     * @param deviceKeys - binary object which keeps file with deviceKeys
     * @return - plain text message with result of loading.
     */
    @RequestMapping(value = "/upload/ucms",
            method = RequestMethod.POST,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> uploadDeviceKeysFromUCMS(HttpServletRequest request, @RequestBody byte[] deviceKeys) {
        // Each failure becomes a plain text reply with its own status. The AccessDeniedException
        // catch sits above the general Exception catch, since a catch for a superclass placed
        // earlier would make it unreachable.
        try {
            // Authentication and the canLoadSN privilege are checked before the body is touched,
            // so a refused caller never reaches the service.
            User user = checkPrivilege(request.getHeader("Authorization"), UserPrivilege.canLoadSN);
            deviceService.uploadDeviceKeysFromUCMS(deviceKeys, user);
            return new ResponseEntity<>("File is loaded.", HttpStatus.OK);
        } catch (SQLException e) {
            logger.warn(e.getMessage(), e);
            // Database details go only to the log; the caller gets a generic 500 message.
            return new ResponseEntity<>("Internal server error.", HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            // A read failure is treated as a client problem, 400 with the exception text.
            return new ResponseEntity<>("Can't read file. " + e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (AccessDeniedException e) {
            logger.warn(e.getMessage(), e);
            // Refused credentials or privilege give 403 with the message from checkPrivilege.
            return new ResponseEntity<>(e.getMessage(), HttpStatus.FORBIDDEN);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            // Any other failure is reported as a file format problem with status 400.
            return new ResponseEntity<>("File format exception. " + e.getMessage(), HttpStatus.BAD_REQUEST);
        }


    }

    /**
     * @param deviceStatuses - binary object which keeps file with deviceStatuses
     * @return - json string with results of loading.
     */
    @RequestMapping(value = "/upload/statuses",
            method = RequestMethod.POST,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> uploadDeviceStatuses(@RequestParam(value = "deviceStatuses", required = true) MultipartFile deviceStatuses) {

        return new ResponseEntity<>(
                jsonService.toJSON(deviceService.uploadDeviceStatuses(deviceStatuses)),
                HttpStatus.OK);
    }

    @Override
    protected Logger getLogger() {
        // Gives the shared handler code this class's logger.
        return logger;
    }

    /**
     * Checks the login/password pair from a basic auth header and the user's privilege,
     * and returns the user if both checks pass.
     */
    private User checkPrivilege(String authHeader, UserPrivilege privilege) throws SQLException {
        // A missing or blank header fails at once with 403 through the caller's
        // AccessDeniedException catch.
        if (StringUtils.isBlank(authHeader)) {
            throw new AccessDeniedException("You should be authorized.");
        }

        // Removes the first "Basic " prefix, then Base64-decodes the rest and reads it as UTF-8
        // text of the form login:password.
        String authString = new String(Base64.decode(authHeader.replaceFirst("Basic ", "").getBytes(Charset.forName("utf8"))),
                Charset.forName("utf8"));

        // The credentials are split on the first colon only, so a password containing ":" is kept
        // whole as the second part.
        String[] authArray = authString.split(":", 2);

        // Decoded text with no colon splits into one element and is rejected here.
        if (authArray.length != 2) {
            throw new AccessDeniedException("Wrong basic auth header format.");
        }

        // The login is looked up first; a null result falls through to the generic failure below.
        User user = userService.getUser(authArray[0]);

        if (user != null) {
            // matches takes the raw password first and the stored encoded value second.
            boolean encodedEquals = passwordEncoder.matches(authArray[1], user.getPassword());
            if (encodedEquals) {
                // The privilege is checked only after the password matches, so only a correctly
                // authenticated user can get "Access denied." instead of the login error.
                if (!user.getRole().getPrivileges().contains(privilege)) {
                    throw new AccessDeniedException("Access denied.");
                }

                return user;
            }
        }

        // Reached for both an unknown login and a wrong password, so the reply does not say which
        // of the two failed.
        throw new AccessDeniedException("Wrong login/password .");
    }

    /**
     * Catches a ParseException from either date bound in getDevices or export and adds the
     * expected pattern to the 400 message.
     */
    @ExceptionHandler(ParseException.class)
    public ResponseEntity<String> accessDeniedExceptionsHandler(ParseException exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage()
                + ".\n\n Date format: dd.MM.yyyy")), HttpStatus.BAD_REQUEST);
    }
}
