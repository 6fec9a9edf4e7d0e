/*
 * JPA entity for one user row, with columns renamed through @Column where they differ from the
 * field names. It links many-to-one to UserRole through user_role_id and one-to-many to
 * PasswordHistoryEntity. Its history list is the inverse side, and canBeRemoved is never stored.
 */
package com.alterel.tm.cah.core.entity.users;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Row of users, created by CAHDatabaseManager.
 */
@Entity
@Table(name = "users")
public class User {

    /**
     * IDENTITY leaves the id null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "__id__")
    private Long id;

    private String login;

    private String name;

    private String surname;

    private String email;

    /**
     * The field is named password but maps to the password_hash column.
     */
    @Column(name = "password_hash")
    private String password;

    /**
     * A String mapped to the change_password column, kept separate from the boolean
     * pswdNeedChange.
     */
    @Column(name = "change_password")
    private String chagePassword;

    /**
     * Many users may share one UserRole row, referenced by user_role_id.
     */
    @ManyToOne
    @JoinColumn(name = "user_role_id")
    private UserRole role;

    /**
     * A boxed Integer, so a null column value stays null instead of becoming 0.
     */
    private Integer attempt;

    @Column(name = "pswd_need_change")
    private boolean pswdNeedChange;

    @Column(name = "pswd_date")
    private Timestamp pswdDate;

    /**
     * An int, not a boolean. CahJobsTest expects it to read 0 after five failed logins.
     */
    private int active;

    /**
     * Public so that the user list JSON (which leaves public fields out) does not follow the
     * history back to this user. Read eagerly: the startup check reads it outside a transaction.
     */
    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
    public List<PasswordHistoryEntity> history = new ArrayList<>();

    /**
     * Transient, so it is never read from or written to the table. Every loaded User starts with
     * true until setCanBeRemoved is called.
     */
    @Transient
    private boolean canBeRemoved = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getChagePassword() {
        return chagePassword;
    }

    public void setChagePassword(String chagePassword) {
        this.chagePassword = chagePassword;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    public Integer getAttempt() {
        return attempt;
    }

    public void setAttempt(Integer attempt) {
        this.attempt = attempt;
    }

    public Timestamp getPswdDate() {
        return pswdDate;
    }

    public void setPswdDate(Timestamp pswdDate) {
        this.pswdDate = pswdDate;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public boolean isPswdNeedChange() {
        return pswdNeedChange;
    }

    public void setPswdNeedChange(boolean pswdNeedChange) {
        this.pswdNeedChange = pswdNeedChange;
    }

    /**
     * Returns the live list rather than a copy. Since the mapping is mappedBy, changing this list
     * does not write pswd_hist rows.
     */
    public List<PasswordHistoryEntity> getHistory() {
        return history;
    }

    public void setCanBeRemoved(boolean canBeRemoved) {
        this.canBeRemoved = canBeRemoved;
    }
}
