/*
 * Serves a password-change page and the endpoint that saves the change. The page request puts the
 * username from the path into the model. The save request gets it back as usernamepasswordchange
 * along with the old and new passwords, loads that user, and hands the change to UserService. Any
 * failure while saving is rewrapped as CahRuntimeException, which the local handler answers with a
 * 400 response carrying a JSON MessageResponse.
 */
package com.alterel.tm.cah.web.controller;

import com.alterel.tm.cah.core.entity.users.User;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.web.exception.MessageResponse;
import com.alterel.tm.cah.web.service.JSONService;
import com.alterel.tm.cah.web.service.UserService;
import com.alterel.tm.cah.web.utils.ProcessMetaHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ChangePasswordController {
	
	private static final Logger logger = LoggerFactory.getLogger(APIUserController.class);
	
	final UserService userService;
	
	private final JSONService jsonService;

	private ProcessMetaHelper processMetaHelper;
	
	public ChangePasswordController(@NonNull UserService userService, @NonNull JSONService jsonService, @NonNull ProcessMetaHelper processMetaHelper) {
		this.userService = userService;
		this.jsonService = jsonService;
		this.processMetaHelper = processMetaHelper;
	}

	@RequestMapping(value = "/changePassword/{username}")
    public ModelAndView changePassword(@PathVariable("username") String username) {
    	
		ModelAndView model = new ModelAndView();
		processMetaHelper.processMeta(model);
		// The attribute name is the same as the request parameter changePasswordSave reads, so the
		// username placed here is the one the save call expects back.
		model.addObject("usernamepasswordchange", username);
		model.setViewName("change-password");

		return model;
    }
	
	@RequestMapping(value = "/changePasswordSave")
    public ResponseEntity<String> changePasswordSave
    												(
    																@RequestParam String oldPassword, 
    																@RequestParam String newPassword,
    																@RequestParam String usernamepasswordchange 
    												) {
		// Every exception from the lookup or the change, checked or not, is caught and rethrown as
		// CahRuntimeException with the same message, so it reaches the handler below.
		try {

			// The user is looked up first, and its stored login rather than the raw parameter is
			// what gets logged and passed to changePassword.
			User currentUser = userService.loadUserByLogin(usernamepasswordchange);
			
			// log start
			logger.info("Start change password process for user '{}' ... ", currentUser.getLogin());

			userService.changePassword(currentUser.getLogin(), oldPassword, newPassword);

			// log end
			logger.info("Finished change password process for user '{}' ... ",
					currentUser.getLogin());

		} catch(Exception e ){
			throw new CahRuntimeException(e.getMessage(), e);
		}

		// Success returns status 200 with an empty body.
		return new ResponseEntity<>(HttpStatus.OK);

    }
	
	/* handling exceptions */
	@ExceptionHandler({CahRuntimeException.class})
	public ResponseEntity<String> cahRuntimeExceptionExceptionsHandler(CahRuntimeException exception) {
		logger.warn(exception.getMessage(), exception);
		return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);
	}	
}
