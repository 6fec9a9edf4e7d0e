/*
 * Provides the FIID endpoints under /api/fiid: GET lists all FIIDs, POST updates one, PUT adds one
 * and DELETE removes one, all through FIIDService. POST and PUT both build the entity with
 * constructFIID and call saveOrUpdateFIID, with true for an update and false for a new record.
 * ConstraintViolationException and KdhRuntimeException from the service become 400 responses with
 * a JSON message.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.google.common.base.Preconditions;
import com.alterel.tm.kdh.core.entity.host.FIID;
import com.alterel.tm.kdh.core.exceptions.ConstraintViolationException;
import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.services.FIIDService;
import com.alterel.tm.kdh.web.exceptions.MessageResponse;
import com.alterel.tm.kdh.web.service.JSONService;
import com.alterel.tm.kdh.web.service.UserService;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller which provides FIID REST API.
 *
 */
@Controller
@RequestMapping("/api/fiid")
public class APIFIIDController extends APIBaseController {
    /**
     * Returned from getLogger and used by both exception handlers at the end.
     */
    private static final Logger logger = LoggerFactory.getLogger(APIFIIDController.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }


    private final UserService userService;

    /**
     * Injected by field rather than through the constructor; setFiidService can replace it, for
     * example when the controller is built by hand.
     */
    @Autowired
    private FIIDService fiidService;

    @Autowired
    public APIFIIDController(JSONService jsonService, UserService userService) {
        super(jsonService);
        this.userService = userService;
    }

    @RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getFIIDs() {

        return jsonService.toJSON(fiidService.findFIIDs());
    }

    @RequestMapping(value = "",
            method = RequestMethod.POST,
            produces = "application/json; charset=utf-8")
    public ResponseEntity<String> updateFIID(@RequestParam("fiidId") long fiidId,
                                             @RequestParam("name") String name,
                                             @RequestParam("hostId") long hostId) {

        // The flag true asks the service to update the existing FIID with this id.
        fiidService.saveOrUpdateFIID(constructFIID(fiidId, hostId, name), true);

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "",
            method = RequestMethod.PUT,
            produces = "application/json; charset=utf-8")
    public ResponseEntity<String> addFIID(@RequestParam("name") String name,
                                          @RequestParam("hostId") long hostId) {
        // A new FIID has a null id, and the flag false asks the service to insert it.
        fiidService.saveOrUpdateFIID(constructFIID(null, hostId, name), false);

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "",
            method = RequestMethod.DELETE,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> deleteHost(long fiidId) throws SQLException, ConstraintViolationException {
        fiidService.deleteFIID(fiidId);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    private FIID constructFIID(@Nullable Long fiidId, long hostId, @NonNull String name) {
        // A null name fails here with a NullPointerException before anything reaches the service.
        Preconditions.checkNotNull(name);

        FIID ffid = new FIID();
        // fiidId may be null, which is how addFIID marks a record that does not exist yet.
        ffid.setId(fiidId);
        ffid.setHostId(hostId);
        ffid.setName(name);

        return ffid;
    }

    /**
     * Lets the field-injected service be set directly, bypassing autowiring.
     */
    public void setFiidService(FIIDService fiidService) {
        this.fiidService = fiidService;
    }


    /**
     * Turns a constraint violation from the service, such as one raised on delete, into a 400
     * response whose JSON carries the exception message.
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<String> accessDeniedExceptionsHandler(ConstraintViolationException exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);
    }

    /**
     * Same 400 mapping for KdhRuntimeException, which the service methods can throw without
     * declaring it.
     */
    @ExceptionHandler(KdhRuntimeException.class)
    public ResponseEntity<String> accessDeniedExceptionsHandler(KdhRuntimeException exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);
    }


}
