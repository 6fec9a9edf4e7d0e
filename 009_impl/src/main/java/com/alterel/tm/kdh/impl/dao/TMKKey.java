/*
 * Holds one TMK as read from a tmks row: the ids of the key, its host and its ZMK, the cryptogram
 * and KCV, two type strings, TMK and TWO statuses, LMK key format and algorithm.
 * BaseKeyDAOImpl.fetchTMK builds it from a joined query row. Every field is set only by the
 * constructor and exposed through a getter, with no setters.
 */
package com.alterel.tm.kdh.impl.dao;

import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;

public class TMKKey {
    private long id;
    private long hostId;
    private String keyId;
    private byte[] cryptogramm;
    private String kcv;
    private String type;
    private long zmkId;
    private String externalKeyType;
    private TMKStatus status;
    private TWOKeyStatus twoStatus;
    /**
     * The LMK format of the cryptogram. acquireAndBindFreeTMK compares it with the cryptogram
     * columns present on the key's ZMK.
     */
    private LMKKeyFormat lmkKeyFormat;
    private Algorithm algorithm;

    public TMKKey(long id, long hostId, String keyId, byte[] cryptogramm, String kcv, String type, long zmkId,
            String externalKeyType, TMKStatus status, TWOKeyStatus twoStatus, LMKKeyFormat lmkKeyFormat,
            Algorithm algorithm) {
        this.id = id;
        this.hostId = hostId;
        this.keyId = keyId;
        this.cryptogramm = cryptogramm;
        this.kcv = kcv;
        this.type = type;
        this.zmkId = zmkId;
        this.externalKeyType = externalKeyType;
        this.status = status;
        this.twoStatus = twoStatus;
        this.lmkKeyFormat = lmkKeyFormat;
        this.algorithm = algorithm;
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
     * Returns the stored array itself, so any change a caller makes to it is seen by every holder
     * of this object.
     */
    public byte[] getCryptogramm() {
        return cryptogramm;
    }

    public String getKcv() {
        return kcv;
    }

    public String getType() {
        return type;
    }

    public long getZmkId() {
        return zmkId;
    }

    public String getExternalKeyType() {
        return externalKeyType;
    }

    public TMKStatus getStatus() {
        return status;
    }

    public TWOKeyStatus getTwoStatus() {
        return twoStatus;
    }

    public LMKKeyFormat getLmkKeyFormat() {
        return lmkKeyFormat;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }
}
