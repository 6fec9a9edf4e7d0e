/*
 * Holds a ZMK key record as a value set once by its constructor: its id, LMK id, kcv, host and
 * element ids, creation and expiry dates, status, LMK key format and conversion error text. Two
 * flags record whether a key-block form and a variant form of the key are present.
 */
package com.alterel.tm.kdh.core.mc;

import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;

import java.util.Date;

/**
 * Представляет ключ ZMK
 */
public class ZMK {
    private long id;
    /**
     * lmkId is an int, while the record's own id is a long.
     */
    private int lmkId;
    private String kcv;
    //схд - СИСТЕМА
    private Long hostId;
    //схд - ЭЛЕМЕНТ
    private Long fiidId;
    private Date createTime;
    private Date expireTime;
    private ZMKStatus status;
    private LMKKeyFormat lmkKeyFormat;
    /**
     * Conversion error text, kept as given; this class does not interpret null or empty.
     */
    private String convertError;
    /**
     * The two presence flags are independent: both, either or neither may be true, and the
     * constructor does not check one against the other.
     */
    private boolean existKeyBlock;
    private boolean existVariant;

    /**
     * The parameter order matches the field order. hostId and fiidId are boxed and may be passed
     * as null, unlike the primitive id and lmkId.
     */
    public ZMK(long id,
               int lmkId,
               String kcv,
               Long hostId,
               Long fiidId,
               Date createTime,
               Date expireTime,
               ZMKStatus status,
               LMKKeyFormat lmkKeyFormat,
               String convertError,
               boolean existKeyBlock,
               boolean existVariant) {
        this.id = id;
        this.lmkId = lmkId;
        this.kcv = kcv;
        this.hostId = hostId;
        this.fiidId = fiidId;
        this.createTime = createTime;
        this.expireTime = expireTime;
        this.status = status;
        this.lmkKeyFormat = lmkKeyFormat;
        this.convertError = convertError;
        this.existKeyBlock = existKeyBlock;
        this.existVariant = existVariant;

    }

    public long getId() {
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

    public LMKKeyFormat getLmkKeyFormat() {
        return lmkKeyFormat;
    }

    public boolean isExistKeyBlock() {
        return existKeyBlock;
    }

    public boolean isExistVariant() {
        return existVariant;
    }

    public String getConvertError() {
        return convertError;
    }
}
