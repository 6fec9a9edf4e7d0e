/*
 * Maps one row of the hosts table: the host's name, the URL its TWO service is reached at, and the
 * clerk and password used to log on there.
 */
package com.alterel.tm.kdh.core.entity.host;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Row of the hosts table; the id is chosen by the operator, not generated.
 */
@Entity
@Table(name = "hosts")
public class Host {

    /**
     * Not generated, so setId must be called before a new Host is persisted.
     */
    @Id
    @Column(name = "__id__")
    private Long id;

    @Column(name = "name")
    private String hostName;

    /**
     * The FIMI daemons skip a host when this, the clerk or the password is null, and they mark
     * none of its keys as failed.
     */
    @Column(name = "url")
    private String url;

    @Column(name = "clerk")
    private String clerk;

    /**
     * Mapped as a plain column with no conversion in the entity; it is passed to the FIMI broker
     * as given.
     */
    @Column(name = "password")
    private String password;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClerk() {
        return clerk;
    }

    public void setClerk(String clerk) {
        this.clerk = clerk;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
