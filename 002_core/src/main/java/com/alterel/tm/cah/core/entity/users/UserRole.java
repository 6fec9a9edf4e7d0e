/*
 * JPA entity for one role row, holding a database-generated id, a name and a description.
 */
package com.alterel.tm.cah.core.entity.users;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Row of user_roles, created and seeded by CAHDatabaseManager.
 */
@Entity
@Table(name = "user_roles")
public class UserRole {

    /**
     * IDENTITY leaves the id null until the row has been inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "__id__")
    private Long id;

    private String name;

    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
