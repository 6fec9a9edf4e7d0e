/*
 * Lets a client poll the result of a long-running operation by its id under /api/polls/operations.
 * It asks LongOperationService for the result and wraps it in an OperationResultResponse that
 * holds either the result or the error, so a failed operation still answers 200, with the failure
 * described in the body.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.alterel.tm.kdh.core.services.LongOperationService;
import com.alterel.tm.kdh.web.model.OperationResultResponse;
import com.alterel.tm.kdh.web.service.JSONService;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/polls/operations")
public class APILongOperationController extends APIBaseController {
    private static final Logger logger = LoggerFactory.getLogger(APILongOperationController.class);

    @Override
    protected Logger getLogger() {
        return logger;
    }

    private final LongOperationService longOperationService;

    @Autowired
    public APILongOperationController(JSONService jsonService, LongOperationService longOperationService) {
        super(jsonService);
        this.longOperationService = longOperationService;
    }


    /**
     * The reply is always 200 when this method returns; the caller tells success from failure by
     * which field of the JSON is set.
     */
    @RequestMapping(value = "{operationId}",
            method = RequestMethod.GET,
            produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> getOperationResult(@PathVariable("operationId") int opertationId) throws Exception {
        OperationResultResponse result;
        try {
            // On success the error slot is null.
            result = new OperationResultResponse(longOperationService.getOperationResult(opertationId), null);
        } catch (ExecutionException e) {
            logger.warn(e.getMessage(), e);
            // The cause is reported, not the ExecutionException wrapper, so the client sees the
            // operation's own exception.
            result = new OperationResultResponse(null, (Exception) e.getCause());
        }

        return new ResponseEntity<>(jsonService.toJSON(result), HttpStatus.OK);
    }
}
