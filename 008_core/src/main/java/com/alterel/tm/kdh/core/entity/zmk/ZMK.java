/*
 * JPA entity for one row of the zmks table, held as a mutable bean. Each row carries ids, a check
 * value, two byte-array cryptograms, owner ids, lifetime dates, a status, an LMK format and a
 * conversion error text. The provider builds rows through the no-arg constructor and the annotated
 * fields, and ZMKRepository saves and loads them by the Long id.
 */
package com.alterel.tm.kdh.core.entity.zmk;

import com.alterel.tm.kdh.core.keys.LMKKeyFormat;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "zmks")
public class ZMK {
    @Id
    @Column(name = "__id__")
    private Long id;

    /**
     * Primitive int, so an entity built with the no-arg constructor holds 0 here until it is set,
     * never null.
     */
    @Column(name = "lmk_id")
    private int lmkId;

    @Column(name = "kcv")
    private String kcv;

    /**
     * The column is named cryptogramm, while the field and its accessors use the spelling
     * cryptorgramm.
     */
    @Column(name = "cryptogramm")
    private byte[] cryptorgramm;

    @Column(name = "host_id")
    private Long hostId;

    @Column(name = "ref_host_id")
    private Long refHostId;

    @Column(name = "fiid_id")
    private Long fiidId;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "expire_time")
    private Date expireTime;

    /**
     * ORDINAL stores the constant's position in ZMKStatus (LOADED 0 to CANCELLED 3), not its name
     * or getCode(). Reordering or inserting constants would therefore reinterpret rows already
     * stored.
     */
    @Column(name = "status")
    @Enumerated(EnumType.ORDINAL)
    private ZMKStatus status;

    /**
     * Primitive boolean, false unless set, exposed through isExpManual() and setExpManual().
     */
    @Column(name = "expire_time_manual")
    private boolean isExpManual;

    /**
     * STRING stores the constant name, so renaming an LMKKeyFormat constant stops existing rows
     * from mapping back to an enum value.
     */
    @Column(name = "format")
    @Enumerated(EnumType.STRING)
    private LMKKeyFormat lmkFormat;

    @Column(name = "cryptogramm_keyblock")
    private byte[] cryptogrammKeyblock;

    @Column(name = "convert_error")
    private String convertError;

    /**
     * Sets only the listed columns. refHostId, both cryptograms, lmkFormat and convertError stay
     * null, and isExpManual stays false, until their setters run.
     */
    public ZMK(Long id, int lmkId, String kcv, Long hostId, Long fiidId, Date createTime, Date expireTime, ZMKStatus status) {
        this.id = id;
        this.lmkId = lmkId;
        this.kcv = kcv;
        this.hostId = hostId;
        this.fiidId = fiidId;
        this.createTime = createTime;
        this.expireTime = expireTime;
        this.status = status;
    }

    /**
     * JPA needs this constructor to instantiate entities read from the table.
     */
    public ZMK() {
    }

    public Long getId() {
        return id;
    }

    public int getLmkId() {
        return lmkId;
    }

    public String getKcv() {
        return kcv;
    }

    public Long getHostId() {
        return hostId;
    }

    public Long getFiidId() {
        return fiidId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public ZMKStatus getStatus() {
        return status;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLmkId(int lmkId) {
        this.lmkId = lmkId;
    }

    public void setKcv(String kcv) {
        this.kcv = kcv;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public void setFiidId(Long fiidId) {
        this.fiidId = fiidId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setStatus(ZMKStatus status) {
        this.status = status;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes the
     * entity.
     */
    public byte[] getCryptorgramm() {
        return cryptorgramm;
    }

    public void setCryptorgramm(byte[] cryptorgramm) {
        this.cryptorgramm = cryptorgramm;
    }

    public Long getRefHostId() {
        return refHostId;
    }

    public void setRefHostId(Long refHostId) {
        this.refHostId = refHostId;
    }

    public boolean isExpManual() {
        return isExpManual;
    }

    public void setExpManual(boolean expManual) {
        isExpManual = expManual;
    }


    public LMKKeyFormat getLmkFormat() {
        return lmkFormat;
    }

    public void setLmkFormat(LMKKeyFormat lmkFormat) {
        this.lmkFormat = lmkFormat;
    }

    public byte[] getCryptogrammKeyblock() {
        return cryptogrammKeyblock;
    }

    public void setCryptogrammKeyblock(byte[] cryptogrammKeyblock) {
        this.cryptogrammKeyblock = cryptogrammKeyblock;
    }

    public String getConvertError() {
        return convertError;
    }

    public void setConvertError(String convertError) {
        this.convertError = convertError;
    }
}
