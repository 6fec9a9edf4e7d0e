/*
 * JPA entity for one row, mapping id, user, password and createDate to columns. The id is assigned
 * by the database on insert. The link to User is many-to-one through the user_id column, and this
 * side owns it.
 */
package com.alterel.tm.cah.core.entity.users;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Row of pswd_hist: one password hash a user has had, with the date it was set.
 */
@Entity
@Table(name = "pswd_hist")
public class PasswordHistoryEntity {

    /**
     * IDENTITY leaves the id null until the row has been inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "__id__")
    private Long id;

    /**
     * User.history is mappedBy this field, so user_id is written only from here. Adding an entry
     * to User.history alone stores nothing.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    private String password;

    @Column(name = "create_date")
    private Timestamp createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Timestamp getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }
}
