/*
 * Maps one row of the fiids table to a JPA entity with a generated id, a name and the id of its
 * host. A Device refers to it through the fiid_id join column.
 */
package com.alterel.tm.kdh.core.entity.host;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Row of the fiids table; a new FIID gets its id from the table's auto-increment column.
 */
@Entity
@Table(name = "fiids")
public class FIID {

    /**
     * With IDENTITY the id stays null until the row is inserted, and then the database's value is
     * filled in.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "__id__")
    private Long id;

    @Column(name = "name")
    private String name;

    /**
     * Kept as a plain id rather than a relation, so loading a FIID never loads its Host.
     */
    @Column(name = "host_id")
    private Long hostId;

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

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }
}
