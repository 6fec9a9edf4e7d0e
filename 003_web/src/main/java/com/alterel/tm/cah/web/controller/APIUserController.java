/*
 * Serves user and role administration under /api/users: listing, creating, updating and deleting
 * users, and listing roles. Each endpoint delegates to UserService or UserRoleService and returns
 * JSON built by JSONService, by Gson or by string concatenation. Deletion reads the current
 * authentication from the security context and logs the caller out when they delete their own
 * account. The domain exceptions for a duplicate login, a password problem, removing the last
 * admin and CahRuntimeException each map to a 400 response carrying only the exception's message.
 */
package com.alterel.tm.cah.web.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.web.exception.LastAdminException;
import com.alterel.tm.cah.web.exception.MessageResponse;
import com.alterel.tm.cah.web.exception.NonUniqueLoginException;
import com.alterel.tm.cah.web.exception.PasswordVerificationException;
import com.alterel.tm.cah.web.exception.WrongPasswordFormatException;
import com.alterel.tm.cah.web.service.JSONService;
import com.alterel.tm.cah.web.service.UserRoleService;
import com.alterel.tm.cah.web.service.UserService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * REST controller for user management.
 *
 */
@Controller
@RequestMapping(value = "/api/users")
public class APIUserController {

	private static final Logger logger = LoggerFactory.getLogger(APIUserController.class);

	private final JSONService jsonService;
	private final UserService userService;
	private final UserRoleService userRoleService;

	@Autowired
	public APIUserController(JSONService jsonService, UserService userService, UserRoleService userRoleService) {
		this.jsonService = jsonService;
		this.userService = userService;
		this.userRoleService = userRoleService;
	}

	@RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public String getUsers() {
		// Fields declared public are left out, so only non-public fields of the returned users are
		// serialised; a new Gson is built on every request.
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(java.lang.reflect.Modifier.PUBLIC).create();
		return gson.toJson(userService.getUsers());
	}

	/**
	 * Creation uses PUT and update uses POST on the same path; all six parameters are required,
	 * and role_id must parse as a long or Spring rejects the request.
	 */
	@RequestMapping(value = "", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
	@ResponseBody
	public ResponseEntity<String> addUser(
			@RequestParam(value = "login") String login,
			@RequestParam(value = "name") String name,
			@RequestParam(value = "surname") String surname,
			@RequestParam(value = "email") String email,
			@RequestParam("password") String password,
			@RequestParam("role_id") long roleId) throws NonUniqueLoginException {
		// The id returned by addUser is concatenated into a hand-built JSON object, so 42 gives
		// {"id": 42}; NonUniqueLoginException goes to its handler as a 400.
		return new ResponseEntity<>("{\"id\": " +
				userService.addUser(login, name, surname, email, password, roleId) + "}",
				HttpStatus.OK);
	}

	@RequestMapping(value = "", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public ResponseEntity<String> updateUser(
			@RequestParam(value = "originalLogin") String originalLogin,
			@RequestParam(value = "newLogin") String newLogin,
			@RequestParam(value = "name") String name,
			@RequestParam(value = "surname") String surname,
			@RequestParam(value = "email") String email,
			@RequestParam(value = "password", required = false) String password,
			@RequestParam("role_id") long roleId) throws NonUniqueLoginException, LastAdminException {
		// password is optional and arrives as null when omitted; how null is treated is left to
		// updateUser.
		userService.updateUser(originalLogin, newLogin, name, surname, email, password, roleId);
		return new ResponseEntity<>(HttpStatus.OK);
	}

	@RequestMapping(value = "", method = RequestMethod.DELETE, produces = "application/json; charset=utf-8")
	@ResponseBody
	public ResponseEntity<String> deleteUser(@RequestParam(value = "login") String login, HttpServletRequest request, HttpServletResponse response) throws LastAdminException {
		// The caller's authentication is read before deleting so it can be compared with the
		// deleted login afterwards.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		// Without an authentication the request fails before anything is deleted; none of this
		// class's handlers maps IllegalArgumentException.
		if (auth == null) {
			throw new IllegalArgumentException();
		}

		// Deletion runs first, so if it throws LastAdminException the caller is neither logged out
		// nor sent the redirect flag.
		userService.deleteUser(login);

		// When callers delete their own login, the session is logged out, the context's
		// authentication is cleared and the body is {"redirect": true }. Deleting another user
		// returns 200 with an empty body.
		if (auth.getName().equals(login)) {
			new SecurityContextLogoutHandler().logout(request, response, auth);
			SecurityContextHolder.getContext().setAuthentication(null);
			return new ResponseEntity<>("{\"redirect\": true }", HttpStatus.OK);
		} else {
			return new ResponseEntity<>(HttpStatus.OK);
		}
	}

	@RequestMapping(value = "/roles", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public String getRoles() {
		return jsonService.toJSON(userRoleService.getUserRoles());
	}

	/**
	 * This and the handlers below share one shape: log at warn level with the stack trace, then
	 * return 400 whose MessageResponse holds only the exception message.
	 */
	@ExceptionHandler(PasswordVerificationException.class)
	public ResponseEntity<String> passwordVerificationExceptionHandler(PasswordVerificationException exception) {
		logger.warn(exception.getMessage(), exception);
		return new ResponseEntity<>(
				jsonService.toJSON(new MessageResponse(exception.getMessage())),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * CahRuntimeException from the services is reported here as a client error, not a server
	 * error.
	 */
	@ExceptionHandler(CahRuntimeException.class)
	public ResponseEntity<String> cahRuntimeExceptionExceptionsHandler(CahRuntimeException exception) {
		logger.warn(exception.getMessage(), exception);
		return new ResponseEntity<>(
				jsonService.toJSON(new MessageResponse(exception.getMessage())),
				HttpStatus.BAD_REQUEST);
	}

	@ExceptionHandler(NonUniqueLoginException.class)
	public ResponseEntity<String> nonUniqueLoginExceptionsHandler(NonUniqueLoginException exception) {
		logger.warn(exception.getMessage(), exception);
		return new ResponseEntity<>(
				jsonService.toJSON(new MessageResponse(exception.getMessage())),
				HttpStatus.BAD_REQUEST);
	}

	@ExceptionHandler(WrongPasswordFormatException.class)
	public ResponseEntity<String> wrongPasswordFormatExceptionsHandler(WrongPasswordFormatException exception) {
		logger.warn(exception.getMessage(), exception);
		return new ResponseEntity<>(
				jsonService.toJSON(new MessageResponse(exception.getMessage())),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Thrown by updateUser and deleteUser, as their throws clauses declare.
	 */
	@ExceptionHandler(LastAdminException.class)
	public ResponseEntity<String> lastAdminExceptionHandler(LastAdminException exception) {
		logger.warn(exception.getMessage(), exception);
		return new ResponseEntity<>(
				jsonService.toJSON(new MessageResponse(exception.getMessage())),
				HttpStatus.BAD_REQUEST);
	}
}
