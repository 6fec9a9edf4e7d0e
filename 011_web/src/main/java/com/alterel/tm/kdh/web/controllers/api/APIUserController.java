/*
 * Serves /api/users: listing users, roles and default privileges as JSON, and creating (PUT),
 * updating (POST) and deleting (DELETE) users and roles. Each write first calls
 * userService.checkAccess with canEditUsers or canEditRoles before calling the service. Deleting
 * the logged-in user's own account also logs that session out and tells the client to redirect.
 * NonUniqueLoginException and KdhRuntimeException thrown by this controller's handlers are turned
 * into 400 responses carrying a JSON MessageResponse.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.user.UserPrivilege;
import com.alterel.tm.kdh.web.exceptions.MessageResponse;
import com.alterel.tm.kdh.web.exceptions.NonUniqueLoginException;
import com.alterel.tm.kdh.web.service.JSONService;
import com.alterel.tm.kdh.web.service.UserService;

import java.sql.SQLException;
import java.util.List;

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

@Controller
@RequestMapping("/api/users")
public class APIUserController extends APIBaseController {
    private static final Logger logger = LoggerFactory.getLogger(APIUserController.class);

    /**
     * Set once through the constructor and shared by every request handled by this controller.
     */
    private final UserService userService;

    @Autowired
    public APIUserController(UserService userService, JSONService jsonService) {
        super(jsonService);
        this.userService = userService;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getUsers() throws SQLException {
        return jsonService.toJSON(userService.getUsers());
    }

    /**
     * PUT creates a user, with checkAccess run before the insert. The new id from the service is
     * spliced into a hand-built JSON string, so id 42 yields {"id": 42}. A NonUniqueLoginException
     * goes to the handler at the end of the class and becomes a 400.
     */
    @RequestMapping(value = "", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> addUser(@RequestParam("login") String login
                                         ,@RequestParam("name") String name
                                         ,@RequestParam("surname") String surname
                                         ,@RequestParam("email") String email
                                         ,@RequestParam("password") String password
                                         ,@RequestParam("role_id") long roleId) throws SQLException, NonUniqueLoginException {
        userService.checkAccess(UserPrivilege.canEditUsers);
        return new ResponseEntity<>("{\"id\": " + userService.addUser(login, name, surname, email, password, roleId) + "}", HttpStatus.OK);
    }

    /**
     * POST updates the user found by originalLogin and may rename it to newLogin. password is
     * optional and is forwarded as null when omitted.
     */
    @RequestMapping(value = "", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> updateUser(@RequestParam("originalLogin") String originalLogin
                                            ,@RequestParam("newLogin") String newLogin
                                            ,@RequestParam("name") String name
                                            ,@RequestParam("surname") String surname
                                            ,@RequestParam("email") String email
                                            ,@RequestParam(value = "password", required = false) String password
                                            ,@RequestParam("role_id") long roleId) throws SQLException, NonUniqueLoginException {
        userService.checkAccess(UserPrivilege.canEditUsers);
        userService.updateUser(originalLogin, newLogin, name, surname, email, password, roleId);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "", method = RequestMethod.DELETE, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> deleteUser(@RequestParam("login") String login, HttpServletRequest request, HttpServletResponse response) throws SQLException {
        userService.checkAccess(UserPrivilege.canEditUsers);
        // The caller's Authentication is read before the delete so its name can be compared with
        // the deleted login afterwards. With no authentication in the context, the request fails
        // with IllegalArgumentException before anything is deleted.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null)
            throw new IllegalArgumentException();
        userService.deleteUser(login);
        // Exact, case-sensitive match: only deleting the caller's own login ends the caller's
        // session.
        if (auth.getName().equals(login)) {
            // SecurityContextLogoutHandler invalidates the HTTP session by default and clears the
            // context. The explicit setAuthentication(null) then leaves the current thread's
            // context with no user either way.
            new SecurityContextLogoutHandler().logout(request, response, auth);
            SecurityContextHolder.getContext().setAuthentication(null);
            // The redirect flag lets the client navigate away, since its session is gone. Deleting
            // anyone else returns 200 with an empty body.
            return new ResponseEntity<>("{\"redirect\": true }", HttpStatus.OK);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }


    @RequestMapping(value = "/roles", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getRoles() throws SQLException {
        return jsonService.toJSON(userService.getUserRoles());
    }

    /**
     * The path has no leading slash, and Spring joins it to the class mapping as
     * /api/users/privileges/default.
     */
    @RequestMapping(value = "privileges/default", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public String getDefaultPrivileges() {
        return jsonService.toJSON(userService.getDefaultPrivileges());
    }

    @RequestMapping(value = "/roles", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> addRole(@RequestParam("label") String label
                                         ,@RequestParam(value = "privileges", defaultValue = "", required = false) List<UserPrivilege> privileges) throws SQLException {
        userService.checkAccess(UserPrivilege.canEditRoles);
        // Same hand-built {"id": n} reply as addUser.
        return new ResponseEntity<>("{\"id\": " + userService.addRole(label, privileges) + "}", HttpStatus.OK);
    }

    @RequestMapping(value = "/roles", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> updateRole(@RequestParam("id") long id
                                            ,@RequestParam("label") String label
                                            ,@RequestParam(value = "privileges", defaultValue = "", required = false) List<UserPrivilege> privileges) throws SQLException {
        userService.checkAccess(UserPrivilege.canEditRoles);
        userService.updateRole(id, label, privileges);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/roles", method = RequestMethod.DELETE, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> deleteRole(@RequestParam("id") long id) throws SQLException {
        userService.checkAccess(UserPrivilege.canEditRoles);
        userService.deleteRole(id);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * These handlers cover only exceptions thrown from this controller's methods. Both log at warn
     * level with the stack trace and send the exception message in a MessageResponse with status
     * 400.
     */
    @ExceptionHandler(NonUniqueLoginException.class)
    public ResponseEntity<String> nonUniqueLoginExceptionsHandler(NonUniqueLoginException exception) {
        logger.warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(KdhRuntimeException.class)
    public ResponseEntity<String> kdhRuntimeExceptionExceptionsHandler(KdhRuntimeException exception) {
        logger.warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);
    }
}
