package com.alterel.tm.kdh.core.entity.keyTypes;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Row of the key_types table: a UCMS key type and the TWO key type it maps to.
 */
@Entity
@Table(name = "key_types")
public class KeyTypesEntity {

    @Id
    @Column(name = "__id__")
    private Long id;

    @Column(name = "ucms")
    private Integer ucms;

    @Column(name = "dla")
    private String dla;

    @Column(name = "two")
    private String two;

    @Column(name = "description")
    private String description;

    @Column(name = "level")
    private Integer level;

    public Long getId() {
        return id;
    }

    public String getTwo() {
        return two;
    }
}
