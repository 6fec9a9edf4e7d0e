/*
 * Holds a TMK key record as a value that is set once: each field is assigned by the single
 * constructor and exposed only through a getter. The record points to other records by numeric id,
 * to a host and to a ZMK, and carries two lists, serial numbers and tids. Two status tracks sit
 * side by side: the key's own TMKStatus, and a TWOKeyStatus with its error type, error description
 * and e-mail flag. Format details come from the LMK key format and the algorithm.
 */
package com.alterel.tm.kdh.core.mc;

import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;

import java.util.Date;
import java.util.List;

/**
 * Представляет ключ TMK
 */
public class TMK {
    private long id;
    private long hostId;
    /**
     * keyId is a String kept apart from the numeric id; the two are not interchangeable.
     */
    private String keyId;
    /**
     * Both lists are stored and returned as the same objects, so changes made by the caller or by
     * a reader of the getter show up in this record.
     */
    private List<String> serialNumbers;
    private List<String> tids;
    private String kcv;
    /**
     * A plain String rather than the KeyType enum, so its value is not checked here.
     */
    private String keyType;
    private long zmkId;
    private TMKStatus status;
    private Date createTime;
    private Date expireTime;
    private TWOKeyStatus twoStatus;
    /**
     * Stored as a raw int; no mapping of its values is done in this class.
     */
    private int twoErrorType;
    private String twoErrorDescription;
    private boolean twoEmailNotify;
    private boolean retry;
    private LMKKeyFormat lmk_format;
    private Algorithm algorithm;

    /**
     * Text of a conversion error, passed through as given; null or empty is not interpreted here.
     */
    private String convertError;

    /**
     * The parameters follow the field order exactly. Because many neighbouring values share a type
     * (long, String, boolean, int), swapped arguments still compile, so callers must keep this
     * order.
     */
    public TMK(
            long id,
            long hostId,
            String keyId,
            List<String> serialNumbers,
            List<String> tids,
            String kcv,
            String keyType,
            long zmkId,
            TMKStatus status,
            Date createTime,
            Date expireTime,
            TWOKeyStatus twoStatus,
            int twoErrorType,
            String twoErrorDescription,
            boolean twoEmailNotify,
            boolean retry,
            LMKKeyFormat lmk_format,
            Algorithm algorithm,
            String convertError) {
        this.id = id;
        this.hostId = hostId;
        this.keyId = keyId;
        this.serialNumbers = serialNumbers;
        this.tids = tids;
        this.kcv = kcv;
        this.keyType = keyType;
        this.zmkId = zmkId;
        this.status = status;
        this.createTime = createTime;
        this.expireTime = expireTime;

        this.twoStatus = twoStatus;
        this.twoErrorType = twoErrorType;
        this.twoErrorDescription = twoErrorDescription;
        this.twoEmailNotify = twoEmailNotify;
        this.retry = retry;
        this.lmk_format = lmk_format;
        this.algorithm = algorithm;
        this.convertError = convertError;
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

    public long getZmkId() {
        return zmkId;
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

    public LMKKeyFormat getLmk_format() {
        return lmk_format;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getConvertError() {
        return convertError;
    }
}
