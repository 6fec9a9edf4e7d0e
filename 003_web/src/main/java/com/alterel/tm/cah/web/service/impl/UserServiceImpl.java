/*
 * Manages user accounts through the user, role and password-history repositories: listing,
 * creating, editing, blocking, deleting and changing passwords. getUsers masks every password with
 * a fixed stub, and updateUser reads that same stub as "password unchanged", so the two must stay
 * in step. Each new password is checked for complexity, encoded, stamped with the current time and
 * recorded in the history table. Edits and self-service changes reject a password that matches a
 * history entry from the past year. Deleting the last admin, or moving the last admin to another
 * role, is refused.
 */
package com.alterel.tm.cah.web.service.impl;

import com.alterel.tm.cah.core.entity.users.PasswordHistoryEntity;
import com.alterel.tm.cah.core.entity.users.PasswordHistoryEntityRepository;
import com.alterel.tm.cah.core.entity.users.User;
import com.alterel.tm.cah.core.entity.users.UserRepository;
import com.alterel.tm.cah.core.entity.users.UserRole;
import com.alterel.tm.cah.core.entity.users.UserRoleRepository;
import com.alterel.tm.cah.web.exception.LastAdminException;
import com.alterel.tm.cah.web.exception.NonUniqueLoginException;
import com.alterel.tm.cah.web.exception.PasswordVerificationException;
import com.alterel.tm.cah.web.service.UserService;
import com.alterel.tm.cah.web.utils.PasswordValidator;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Lookup;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class UserServiceImpl implements UserService {

    private final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    /**
     * Written over each password returned by getUsers and compared against in updateUser; a
     * submitted password equal to this text is treated as "keep the stored password".
     */
    private final String PASSWORD_STUB = "******";

    private final PasswordEncoder passwordEncoder;

    private final UserRepository userRepository;

    private final UserRoleRepository userRoleRepository;

    /**
     * Holds each user's encoded passwords with their creation dates; the 12-month reuse check
     * reads it and createPswdHistEntity feeds it.
     */
    private final PasswordHistoryEntityRepository pswdHistRepository;

    @Autowired
    public UserServiceImpl(@NonNull PasswordEncoder passwordEncoder,
                           @NonNull UserRepository userRepository,
                           @NonNull UserRoleRepository userRoleRepository,
                           @NonNull PasswordHistoryEntityRepository pswdHistRepository) {
        this.passwordEncoder = passwordEncoder;
        this.userRepository = userRepository;
        this.userRoleRepository = userRoleRepository;
        this.pswdHistRepository = pswdHistRepository;

    }

    /**
     * Annotated for Spring lookup injection; every internal lookup in the class goes through this
     * method rather than calling its own methods directly.
     */
    @Lookup
    private UserService getUserService() {
        return this;
    }

    @Override
    public List<User> getUsers() {
        final List<User> users = userRepository.findAll();
        int numberOfAdmins = 0;
        // One pass counts users whose role name is exactly "admin" and masks each password.
        for (User user : users) {
            if ("admin".equals(user.getRole().getName())) {
                numberOfAdmins++;
            }
            user.setPassword(PASSWORD_STUB);
        }
        // With zero or one admin, each admin is flagged as not removable; for example, one admin
        // among three users gets canBeRemoved false, while with two admins the flags stay as
        // loaded.
        if (numberOfAdmins <= 1) {
            for (User user : users) {
                if ("admin".equals(user.getRole().getName())) {
                    user.setCanBeRemoved(false);
                }
            }
        }
        return users;
    }

    @Override
    public void deleteUser(@NonNull final String login) throws LastAdminException {
        // Loading first makes an unknown login fail with IllegalArgumentException before the admin
        // check runs.
        User userFromDB = getUserService().loadUserByLogin(login);
        // isLastAdmin is true when the repository reports no admin other than this login; the
        // user's own role is not checked here.
        if (isLastAdmin(login)) {
            throw new LastAdminException("Trying to delete last admin user");
        }
        userRepository.delete(userFromDB);
    }

    @Transactional
    @Override
    public long addUser(@NonNull final String login,
                        @NonNull final String name,
                        @NonNull final String surname,
                        @NonNull final String email,
                        @NonNull final String password,
                        final long roleId) throws NonUniqueLoginException, PasswordVerificationException {
        Assert.notNull(login, "login can't be null.");
        Assert.notNull(name, "name can't be null.");
        Assert.notNull(surname, "surname can't be null.");
        Assert.notNull(email, "email can't be null.");
        Assert.notNull(password, "password can't be null.");

        User user;

        // Uniqueness is checked before the entity is built, so a duplicate login fails before
        // anything else.
        if (getUserService().findUserByLogin(login) != null) {
            throw new NonUniqueLoginException("Login doesn't unique.");
        }

        PasswordValidator pv = new PasswordValidator();
        user = new User();
        user.setActive(1);
        user.setAttempt(0);

        // Validation runs before any save, so a weak password leaves the database untouched.
        if (!pv.validate(password)) {
            logger.error(String.format("Validation of the complexity of the new password did not pass. Saving user '%s' to the database is not possible", login));
            throw new PasswordVerificationException(pv.getErrorMsg());
        }

        // A new account must change its password, so both flags are set: pswdNeedChange true and
        // chagePassword "Y".
        user.setPswdNeedChange(true);
        user.setLogin(login);
        user.setName(name);
        user.setEmail(email);
        user.setSurname(surname);
        user.setPswdDate(new Timestamp(Calendar.getInstance().getTime().getTime()));
        // An unknown roleId ends the call with IllegalArgumentException.
        final UserRole userRole = userRoleRepository.findById(roleId)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Role doesn't exist with id %s", roleId)));
        user.setRole(userRole);
        user.setPassword(passwordEncoder.encode(password));
        user.setChagePassword("Y");
        logger.info(String.format("Сохранение пользователя '%s' в БД...", user.getLogin()));
        // The user is saved and flushed first, then the history entry is built from its encoded
        // password and pswdDate; both saves run in the same transaction.
        final User savedUser = userRepository.saveAndFlush(user);
        pswdHistRepository.save(createPswdHistEntity(user));
        logger.info(String.format("Сохранение пользователя '%s' в БД прошло успешно", user.getLogin()));
        return savedUser.getId();
    }

    @Override
    public Boolean checkPasswordExpired(String login) {
        User user = getUserService().findUserByLogin(login);
        // An unknown login counts as expired.
        if (user == null) return true;
        // Expired means more than 90 days (7,776,000,000 ms) have passed since pswdDate; exactly
        // 90 days is not yet expired.
        return (System.currentTimeMillis() - user.getPswdDate().getTime()) > TimeUnit.DAYS.toMillis(90);
    }

    @Override
    public void blockUser(Long userId) {
        // An unknown id does nothing.
        Optional<User> user = userRepository.findById(userId);
        if (user.isPresent()) {
            User userEnity = user.get();
            // This must read active before the next line flips it. Unblocking (active 0 to 1)
            // resets attempts to 0, while blocking (any other value to 0) keeps the count.
            userEnity.setAttempt(userEnity.getActive() == 0 ? 0 : userEnity.getAttempt());
            userEnity.setActive(userEnity.getActive() == 0 ? 1 : 0);
            userRepository.save(userEnity);
        }
    }

    @Transactional
    @Override
    public void updateUser(@NonNull final String originalLogin,
                           @NonNull final String newLogin,
                           @NonNull final String name,
                           @NonNull final String surname,
                           @NonNull final String email,
                           @NonNull final String password,
                           final long roleId) throws NonUniqueLoginException, PasswordVerificationException, LastAdminException {
        Assert.notNull(originalLogin, "originalLogin can't be null.");
        Assert.notNull(newLogin, "newLogin can't be null.");
        Assert.notNull(name, "name can't be null.");
        Assert.notNull(surname, "surname can't be null.");
        Assert.notNull(email, "email can't be null.");
        Assert.notNull(password, "password can't be null.");

        PasswordValidator pv = new PasswordValidator();
        User userFromDB = getUserService().loadUserByLogin(originalLogin);

        // Any password other than the stub counts as a new one; otherwise the stored encoded value
        // is kept as it is.
        boolean passwordChanged = !PASSWORD_STUB.equals(password);
        String updatedPasswordEncoded = passwordChanged ? passwordEncoder.encode(password) : userFromDB.getPassword();
        // A forced change is set only when someone other than the edited user sets a new password;
        // a user editing their own password clears both change flags.
        boolean shouldChangePassword = passwordChanged && !getCurrentUserLogin().equals(originalLogin);

        // Uniqueness is checked only when the login actually changes, so keeping your own login is
        // allowed.
        if (!originalLogin.equals(newLogin)) {
            final User newLoginUser = getUserService().findUserByLogin(newLogin);
            if (newLoginUser != null) {
                throw new NonUniqueLoginException(newLogin + "Is not unique login for new User.");
            }
        }

        if ((passwordChanged && !pv.validate(password))) {
            logger.error(String.format("Validation of the complexity of the new password did not pass. Saving user '%s' to the database is not possible", userFromDB.getLogin()));
            throw new PasswordVerificationException(pv.getErrorMsg());
        }

        // Runs only for a new password, after the complexity check and before any field is
        // modified.
        if (passwordChanged) checkPasswordHistoryLast12Mounts(password, userFromDB);

        // Runs only when the role id changes and the current role is "admin"; for example, the
        // only admin moving to another role throws.
        if (roleId != userFromDB.getRole().getId() && userFromDB.getRole().getName().equals("admin") && isLastAdmin(originalLogin)) {
            throw new LastAdminException("Trying to change role for last admin user");
        }

        userFromDB.setLogin(newLogin);
        userFromDB.setName(name);
        userFromDB.setSurname(surname);
        userFromDB.setEmail(email);
        userFromDB.setPassword(updatedPasswordEncoded);
        userFromDB.setChagePassword(shouldChangePassword ? "Y" : "N");
        userFromDB.setPswdNeedChange(shouldChangePassword);
        // Every update resets attempts and sets active to 1, so editing a blocked user also
        // unblocks them.
        userFromDB.setAttempt(0);
        userFromDB.setActive(1);

        // The date and the history entry change only with a new password; the history row is saved
        // before the user's own saveAndFlush.
        if (passwordChanged) {
            userFromDB.setPswdDate(new Timestamp(Calendar.getInstance().getTime().getTime()));
            pswdHistRepository.save(createPswdHistEntity(userFromDB));
        }

        // The role is resolved after all checks; an unknown id throws IllegalArgumentException,
        // which under @Transactional rolls back the history save.
        UserRole userRole = userRoleRepository.findById(roleId)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Role doesn't exist with id %s", roleId)));

        userFromDB.setRole(userRole);

        userRepository.saveAndFlush(userFromDB);
    }

    private void checkPasswordHistoryLast12Mounts(@NonNull String password, User userFromDB) {
        // The window runs from the same moment one year ago until now, in the system time zone;
        // for example, an entry from 11 months ago blocks reuse, while one from 13 months ago
        // falls outside.
        final LocalDateTime now = LocalDateTime.now();
        Timestamp nowDate    = new Timestamp(Date.from(now.atZone(ZoneId.systemDefault()).toInstant()).getTime());
        LocalDateTime nowMinusYear = now.minusYears(1);
        Timestamp nowMinusYearDate = new Timestamp(Date.from(nowMinusYear.atZone(ZoneId.systemDefault()).toInstant()).getTime());
        List<PasswordHistoryEntity> changePasswordLesdThanYear =
                pswdHistRepository.findPasswordsByUserLessOneYear(userFromDB.getId(), nowMinusYearDate, nowDate);
        for (PasswordHistoryEntity e : changePasswordLesdThanYear) {
            // The raw password is compared with each stored encoded value through
            // passwordEncoder.matches, and the first match throws.
            if (passwordEncoder.matches(password, e.getPassword())) {
                throw new PasswordVerificationException("Password already been used in the last 12 months. Enter new password.");
            }
        }
    }

    @Override
    public void updateUserEntity(User user) {
        // Saves the entity exactly as given, with none of the login, password or admin checks that
        // updateUser applies.
        userRepository.saveAndFlush(user);
    }

    @Override
    public User getCurrentUser() {
        final String userLoginFromContext = getCurrentUserLogin();
        Assert.notNull(userLoginFromContext, "userLoginFromContext is empty!");
        // The login comes from the Spring Security authentication name; a login missing from the
        // database throws IllegalArgumentException.
        return getUserService().loadUserByLogin(userLoginFromContext);
    }

    private String getCurrentUserLogin() {
        // Needs an authentication in the current security context.
        return SecurityContextHolder.getContext().getAuthentication().getName();
    }

    @NonNull
    @Override
    public User loadUserByLogin(@NonNull final String login) {
        Assert.notNull(login, "Login is empty!");
        // This is the throwing form; findUserByLogin below returns null instead, and callers
        // choose between them by whether absence is an error.
        final User userByLogin = userRepository.findUserByLogin(login)
                .orElseThrow(() -> new IllegalArgumentException(String.format("User doesn't exist with login %s", login)));
        return userByLogin;
    }

    @Nullable
    @Override
    public User findUserByLogin(@NonNull final String login) {
        return userRepository.findUserByLogin(login).orElse(null);
    }

    @Override
    public Boolean checkUser(@NonNull final String login, @NonNull final String password) {
        User user = getUserService().loadUserByLogin(login);
        // Returns true only when the account is active (1), still flagged pswdNeedChange, and the
        // password matches. changePassword depends on this, so it succeeds only for users who are
        // flagged for a forced change.
        return user.getActive() == 1 && user.isPswdNeedChange() && passwordEncoder.matches(password, user.getPassword());
    }

    @Transactional
    @Override
    public String changePassword(String login, String oldPassword, String newPassword) {
        PasswordValidator pv = new PasswordValidator();
        // Because of the short circuit, the validator runs only after checkUser passes. An unknown
        // login escapes as IllegalArgumentException from loadUserByLogin.
        if (checkUser(login, oldPassword) && pv.validate(newPassword)) {
            User user = getUserService().loadUserByLogin(login);

            // Reuse is checked before any field is modified, so a rejected password leaves the
            // entity untouched.
            checkPasswordHistoryLast12Mounts(newPassword, user);

            logger.info("The current user password has been verified successfully. Saving a new password ...");
            user.setPassword(passwordEncoder.encode(newPassword));
            user.setPswdDate(new Timestamp(Calendar.getInstance().getTime().getTime()));
            // Clearing both flags means a later checkUser for this user returns false.
            user.setPswdNeedChange(false);
            user.setChagePassword("N");

            String message;
            try {
                userRepository.saveAndFlush(user);
                pswdHistRepository.saveAndFlush(createPswdHistEntity(user));
                message = String.format("User '%s' successfully changed password", login);
            } catch (Exception e) {
                logger.error("Error saving new user password in the database!", e);
                throw new PasswordVerificationException("Error saving new user password in the database!", e);
            }

            logger.info(message);
            return message;
        } else {
            // Uses the validator's message when it has one; otherwise it uses the generic
            // login-or-password text.
            String msg = pv.getErrorMsg() != null ? pv.getErrorMsg() : "Login or password is incorrect!";
            logger.error("Error checking the new user password in the database! {}", msg);
            throw new PasswordVerificationException(msg);
        }
    }

    /**
     * Copies the already-encoded password and pswdDate from the user, so callers must set both
     * before calling this.
     */
    private PasswordHistoryEntity createPswdHistEntity(User user) {
        final PasswordHistoryEntity phe = new PasswordHistoryEntity();
        phe.setUser(user);
        phe.setPassword(user.getPassword());
        phe.setCreateDate(user.getPswdDate());
        return phe;
    }

    private boolean isLastAdmin(@NonNull String login) {
        // True when the repository finds no admin other than this login.
        return !userRepository.existsOtherAdmin(login);
    }
}
