/*
 * Shared error handling for the JSON API controllers. Spring routes exceptions thrown by a
 * subclass's handler methods to these methods, which log the exception at warn level and answer
 * with a JSON MessageResponse built by the injected JSONService. Spring picks the handler whose
 * exception type is closest to the thrown one. Access-denied errors give 403, unsupported features
 * give 405, and SQL errors and everything else give 500. Subclasses supply the logger and may add
 * handlers for their own exception types.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.alterel.tm.kdh.web.exceptions.AccessDeniedException;
import com.alterel.tm.kdh.web.exceptions.MessageResponse;
import com.alterel.tm.kdh.web.exceptions.UnsupportedFeature;
import com.alterel.tm.kdh.web.service.JSONService;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

public abstract class APIBaseController {

    protected final JSONService jsonService;

    public APIBaseController(JSONService jsonService) {
        this.jsonService = jsonService;
    }

    protected abstract Logger getLogger();

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<String> accessDeniedExceptionsHandler(AccessDeniedException exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler(SQLException.class)
    public ResponseEntity<String> sqlExceptionsHandler(SQLException exception) {
        getLogger().warn(exception.getMessage(), exception);
        // SQL failures get a fixed text in place of the exception message. The exception and -1
        // are still passed to MessageResponse.
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse("Server error occured. Please contact support.", exception, -1)), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(UnsupportedFeature.class)
    public ResponseEntity<String> unsupportedFeatureExceptionsHandler(UnsupportedFeature exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.METHOD_NOT_ALLOWED);
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<String> allExceptionsHandler(Exception exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse("Server error occured. Please contact support.", exception, -1)), HttpStatus.INTERNAL_SERVER_ERROR);
    }

}
