/*
 * Maps one row of the tmks table: a stored key cryptogram with its check value, type and owning
 * ZMK, plus lifecycle and TWO status fields, LMK format, algorithm and a lock flag. Three
 * transient fields (serial numbers, tids and retry) travel only on the in-memory object and are
 * never written to the table. TMKRepository queries these rows by ZMK, status and format, and sets
 * the lock flag in bulk. The no-argument constructor serves JPA. The long constructor builds an
 * object without setting the cryptogram, format, algorithm, conversion error, lock or next-attempt
 * time.
 */
package com.alterel.tm.kdh.core.entity.tmk;

import com.alterel.tm.kdh.core.entity.zmk.ZMK;
import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.springframework.context.annotation.Lazy;

@Entity
@Table(name = "tmks")
public class TMK {

    /**
     * No generator is declared, so the id must be set before saving. As a primitive long it
     * defaults to 0.
     */
    @Id
    @Column(name = "__id__")
    private long id;

    /**
     * This column is separate from the ZMK's host. countFreeTMKKeys filters by the linked ZMK's
     * host id, not by this field.
     */
    @Column(name = "host_id")
    private long hostId;

    @Column(name = "key_id")
    private String keyId;

    /**
     * Holds the encrypted key bytes. setLockTmkByZmkid and
     * findByZmkIdAndLmkFormatAndCryptogrammNotNull consider only rows where this is not null.
     */
    @Column(name = "cryptogramm")
    @Lazy
    private byte[] cryptogramm;

    @Column(name = "kcv")
    private String kcv;

    @Column(name = "key_type")
    private String keyType;

    /**
     * The zmk_id column may not be null, and EAGER fetch loads the ZMK with each TMK. Repository
     * queries reach the ZMK's id and host through this link.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "zmk_id", nullable = false)
    private ZMK zmk;

    /**
     * Stored as the enum's ordinal, so reordering or inserting TMKStatus constants changes what
     * existing rows mean.
     */
    @Column(name = "status")
    @Enumerated(EnumType.ORDINAL)
    private TMKStatus status;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "expire_time")
    private Date expireTime;

    /**
     * Also stored by ordinal, so TWOKeyStatus ordering carries the same constraint.
     */
    @Column(name = "two_status")
    @Enumerated(EnumType.ORDINAL)
    private TWOKeyStatus twoStatus;

    @Column(name = "two_error_type")
    private int twoErrorType;

    @Column(name = "two_error_desc")
    private String twoErrorDescription;

    @Column(name = "two_next_attempt")
    private Date twoNextAttempt;

    @Column(name = "two_email_notify")
    private boolean twoEmailNotify;

    /**
     * Stored as the constant's name. setLockTmkByZmkid compares this column to the literal
     * 'X9_17', so renaming that constant stops the update from matching any row.
     */
    @Column(name = "lmk_format")
    @Enumerated(EnumType.STRING)
    private LMKKeyFormat lmkFormat;

    /**
     * Stored by name, so renaming an Algorithm constant makes existing rows fail to load.
     */
    @Column(name = "algorithm")
    @Enumerated(EnumType.STRING)
    private Algorithm algorithm;

    @Column(name = "convert_error")
    private String convertError;

    /**
     * Lock flag, which setLockTmkByZmkid sets in bulk for all TMKs of one ZMK.
     */
    @Column(name = "tmk_locked")
    private boolean locked;

    /**
     * Not persisted: on a TMK loaded from the database this list is null until it is set.
     */
    @Transient
    private List<String> serialNumbers;

    @Transient
    private List<String> tids;

    /**
     * Not persisted, so it is false on every loaded row.
     */
    @Transient
    private boolean retry;

    /**
     * Leaves cryptogramm, twoNextAttempt, lmkFormat, algorithm, convertError and locked at their
     * defaults (null or false). The list arguments are stored as given, not copied.
     */
    public TMK(long id, long hostId, String keyId, List<String> serialNumbers, List<String> tids, String kcv, String keyType, ZMK zmk, TMKStatus status, Date createTime, Date expireTime,
               TWOKeyStatus twoStatus, int twoErrorType, String twoErrorDescription, boolean twoEmailNotify, boolean retry) {
        this.id = id;
        this.hostId = hostId;
        this.keyId = keyId;
        this.serialNumbers = serialNumbers;
        this.tids = tids;
        this.kcv = kcv;
        this.keyType = keyType;
        this.zmk = zmk;
        this.status = status;
        this.createTime = createTime;
        this.expireTime = expireTime;
        this.twoStatus = twoStatus;
        this.twoErrorType = twoErrorType;
        this.twoErrorDescription = twoErrorDescription;
        this.twoEmailNotify = twoEmailNotify;
        this.retry = retry;
    }


    /**
     * JPA uses this to create an instance before filling its fields from a row.
     */
    public TMK() {

    }

    public long getId() {
        return id;
    }

    public long getHostId() {
        return hostId;
    }

    public String getKeyId() {
        return keyId;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen by this object.
     */
    public List<String> getSerialNumbers() {
        return serialNumbers;
    }

    public List<String> getTids() {
        return tids;
    }

    public String getKcv() {
        return kcv;
    }

    public String getKeyType() {
        return keyType;
    }

    public ZMK getZmk() {
        return zmk;
    }

    public TMKStatus getStatus() {
        return status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public TWOKeyStatus getTwoStatus() {
        return twoStatus;
    }

    public int getTwoErrorType() {
        return twoErrorType;
    }

    public String getTwoErrorDescription() {
        return twoErrorDescription;
    }

    public boolean isTwoEmailNotify() {
        return twoEmailNotify;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setHostId(long hostId) {
        this.hostId = hostId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKcv(String kcv) {
        this.kcv = kcv;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setZmk(ZMK zmk) {
        this.zmk = zmk;
    }

    public void setStatus(TMKStatus status) {
        this.status = status;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setTwoStatus(TWOKeyStatus twoStatus) {
        this.twoStatus = twoStatus;
    }

    public void setTwoErrorType(int twoErrorType) {
        this.twoErrorType = twoErrorType;
    }

    public void setTwoErrorDescription(String twoErrorDescription) {
        this.twoErrorDescription = twoErrorDescription;
    }

    public void setTwoEmailNotify(boolean twoEmailNotify) {
        this.twoEmailNotify = twoEmailNotify;
    }


    public void setSerialNumbers(List<String> serialNumbers) {
        this.serialNumbers = serialNumbers;
    }

    public void setTids(List<String> tids) {
        this.tids = tids;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getCryptogramm() {
        return cryptogramm;
    }

    public void setCryptogramm(byte[] cryptogramm) {
        this.cryptogramm = cryptogramm;
    }

    public Date getTwoNextAttempt() {
        return twoNextAttempt;
    }

    public void setTwoNextAttempt(Date twoNextAttempt) {
        this.twoNextAttempt = twoNextAttempt;
    }

    public LMKKeyFormat getLmkFormat() {
        return lmkFormat;
    }

    public void setLmkFormat(LMKKeyFormat lmkFormat) {
        this.lmkFormat = lmkFormat;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public String getConvertError() {
        return convertError;
    }

    public void setConvertError(String convertError) {
        this.convertError = convertError;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
