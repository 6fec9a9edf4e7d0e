/*
 * Exposes JSON endpoints under /api for querying device requests and SAM serial numbers, uploading
 * a SAM key file, changing a SAM's status and reading CAD status. Each handler normalises its
 * request parameters, delegates to CAHService and serialises the returned object through
 * JSONService. Date filters are parsed with the short date format of the request's locale, so
 * clients must send dates in that locale's form. A WrongRequestFormatException becomes a 400
 * response with code 10000, and any other exception from these handlers becomes a 500 with a
 * generic message.
 */
package com.alterel.tm.cah.web.controller;

import com.alterel.tm.cah.web.exception.MessageResponse;
import com.alterel.tm.cah.web.exception.WrongRequestFormatException;
import com.alterel.tm.cah.web.service.CAHService;
import com.alterel.tm.cah.web.service.JSONService;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/api")
public class APIController {

	private static final Logger logger = LoggerFactory.getLogger(APIController.class);

	private final JSONService jsonService;
	private final CAHService cahService;

	@Autowired
	public APIController(JSONService jsonService, CAHService cahService) {
		this.jsonService = jsonService;
		this.cahService = cahService;
	}

	@RequestMapping(value = "/requests", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public String getRequests(@RequestParam(value = "deviceSNMask", required = false) String deviceSNMask,
			@RequestParam(value = "samSNMask", required = false) String samSNMask,
			@RequestParam(value = "eventTimeFrom", required = false) String eventTimeFromString,
			@RequestParam(value = "eventTimeTo", required = false) String eventTimeToString,
			@RequestParam(value = "status", required = false) Integer status,
			@RequestParam(value = "deviceType", required = false) Integer deviceType,
			@RequestParam(value = "page", required = false, defaultValue = "1") int page) throws SQLException, WrongRequestFormatException {
		// Both bounds are parsed before the service call, so one malformed date fails the whole
		// request with WrongRequestFormatException instead of being ignored.
		Date eventTimeFrom = parseDate(eventTimeFromString);
		Date eventTimeTo = parseDate(eventTimeToString);
		// trimToNull turns blank or whitespace-only masks into null, so a mask of spaces acts like
		// an omitted one; status and deviceType stay null when absent, and page defaults to 1.
		return jsonService.toJSON(cahService.getRequests(StringUtils.trimToNull(deviceSNMask), StringUtils.trimToNull(samSNMask), eventTimeFrom, eventTimeTo, status, deviceType, page));
	}

	@RequestMapping(value = "/sam_sn", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public String getSAMSN(@RequestParam(value = "snMask", required = false) String snMask,
			@RequestParam(value = "samStatus", required = false) Integer samStatus,
			@RequestParam(value = "page", required = false, defaultValue = "1") int page) throws SQLException {
		return jsonService.toJSON(cahService.getSAMSN(StringUtils.trimToNull(snMask), samStatus, page));
	}

	@RequestMapping(value = "/sam", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public String loadSAM(@RequestParam(value = "samFile") MultipartFile file) throws WrongRequestFormatException, SQLException {
		// The count from loadSAMKeys is placed in the message, so 5 gives "5 SAM keys were
		// loaded."; samFile is required, so Spring rejects a request without it before this runs.
		return jsonService.toJSON(new MessageResponse(String.format("%d SAM keys were loaded.", cahService.loadSAMKeys(file))));
	}

	@RequestMapping(value = "/sam/change_status", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public ResponseEntity<String> deleteCertificate(@RequestParam(value = "samSN") String samSN) throws SQLException {
		// samSN is passed untrimmed; success is 200 with an empty body, and an SQLException
		// reaches the generic handler as a 500.
		cahService.changeSamStatus(samSN);
		return new ResponseEntity<>(HttpStatus.OK);
	}

	@RequestMapping(value = "/cad_status", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public String getCADStatus() {
		return jsonService.toJSON(cahService.getCADStatus());
	}

	/**
	 * Returns null for an absent parameter so the service gets no bound. An empty value such as
	 * eventTimeFrom= is not null, and parsing it throws, giving a 400. A new DateFormat is built
	 * on each call because DateFormat instances are not thread-safe and the locale can differ per
	 * request.
	 */
	private Date parseDate(String stringDate) throws WrongRequestFormatException {
		if (stringDate != null) {
			try {
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, LocaleContextHolder.getLocale());
				return dateFormat.parse(stringDate);
			} catch (ParseException e) {
				// The parser's message is kept so the handler below can return it to the client.
				throw new WrongRequestFormatException(e.getMessage(), e);
			}
		}
		return null;
	}

	@ExceptionHandler(WrongRequestFormatException.class)
	public ResponseEntity<String> wrongRequestFormatExceptionHandler(HttpServletRequest request, WrongRequestFormatException exception) {
		logger.warn(exception.getMessage(), exception);
		// The body carries the exception message, no exception object and the code 10000, with
		// status 400.
		return new ResponseEntity<String>(
				jsonService.toJSON(new MessageResponse(exception.getMessage(), null, 10000)),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Catches anything not matched by a more specific handler, including SQLException from the
	 * service calls.
	 */
	@ExceptionHandler(Exception.class)
	public ResponseEntity<String> allExceptionsHandler(HttpServletRequest request, Exception exception) {
		logger.warn(exception.getMessage(), exception);
		// The client sees only a fixed message, while the exception itself is handed to
		// MessageResponse along with code -1.
		return new ResponseEntity<String>(
				jsonService.toJSON(new MessageResponse("Server error occured. Please contact support.", exception, -1)),
				HttpStatus.INTERNAL_SERVER_ERROR);
	}

}
