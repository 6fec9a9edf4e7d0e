/*
 * Provides the host endpoints under /api/hosts: GET lists all hosts, POST updates a host, PUT adds
 * one and DELETE removes one, each delegating to HostService. POST and PUT build a Host with
 * constructHost from loose request parameters and call saveOrUpdateHost, with true for an update
 * and false for an addition. ConstraintViolationException and KdhRuntimeException become 400
 * responses carrying a JSON message.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.google.common.base.Preconditions;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.exceptions.ConstraintViolationException;
import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.web.exceptions.MessageResponse;
import com.alterel.tm.kdh.web.service.JSONService;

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
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller which provides hosts REST API.
 */
@Controller
@RequestMapping("/api/hosts")
public class APIHostController extends APIBaseController {
    /**
     * Returned from getLogger and used by both exception handlers at the end.
     */
    private static final Logger logger = LoggerFactory.getLogger(APIHostController.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Set once in the constructor and used by every endpoint.
     */
    private HostService hostService;

    @Autowired
    public APIHostController(@NonNull JSONService jsonService,
                             @NonNull HostService hostService) {
        super(jsonService);

        this.hostService = hostService;
    }

    @RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getHosts() {
        return jsonService.toJSON(hostService.findAllHosts());
    }

    /**
     * The parameters have no annotations, so Spring binds each from the request parameter with the
     * same name.
     */
    @RequestMapping(value = "",
            method = RequestMethod.POST,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> updateHost(long hostId,
                                             String hostName,
                                             String url,
                                             String clerk,
                                             String password) throws ConstraintViolationException {

        // The flag true asks the service to update the host with hostId.
        hostService.saveOrUpdateHost(constructHost(hostId, hostName, url, clerk, password), true);

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "",
            method = RequestMethod.PUT,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> addHost(long id,
                                          String hostName,
                                          String url,
                                          String clerk,
                                          String password) throws ConstraintViolationException {
        // Unlike the FIID add, the id is taken from the request and not forced to null; the flag
        // false marks the call as an addition.
        hostService.saveOrUpdateHost(constructHost(id, hostName, url, clerk, password), false);

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "",
            method = RequestMethod.DELETE,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> deleteHost(long hostId) throws SQLException, ConstraintViolationException {
        // A constraint failure from the service goes to the ConstraintViolationException handler
        // below, giving 400.
        hostService.deleteHost(hostId);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Copies the request values into a new Host; only hostName is checked, while url, clerk and
     * password may be null.
     */
    private Host constructHost(@NonNull long hostId, @NonNull String hostName, @Nullable String url, @Nullable String clerk, @Nullable String password) {
        // A null host name fails here with a NullPointerException before the service is called.
        Preconditions.checkNotNull(hostName);

        Host host = new Host();
        host.setId(hostId);
        host.setHostName(hostName);
        host.setUrl(url);
        host.setClerk(clerk);
        host.setPassword(password);

        return host;
    }


    /**
     * Turns a constraint violation from save or delete into a 400 response with the exception
     * message as JSON.
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<String> accessDeniedExceptionsHandler(ConstraintViolationException exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);
    }

    /**
     * Same 400 mapping for KdhRuntimeException raised by the host service.
     */
    @ExceptionHandler(KdhRuntimeException.class)
    public ResponseEntity<String> accessDeniedExceptionsHandler(KdhRuntimeException exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);
    }


}
