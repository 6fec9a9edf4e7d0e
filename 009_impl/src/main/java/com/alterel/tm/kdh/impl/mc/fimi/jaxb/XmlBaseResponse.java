/*
 * Base for FIMI replies: each subclass binds its own Response element and returns it from
 * getPayload, and the getters here read the shared attributes from it.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Base class for all XML responses
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class XmlBaseResponse {

    protected abstract XmlBaseResponsePayload getPayload();

    /**
     * Every getter needs the reply to have carried a Response element; without one the payload is
     * null.
     */
    public int getResponseCode() {
        return getPayload().responseCode;
    }

    public String getNextChallenge() {
        return getPayload().nextChallenge;
    }

    public long getTranId() {
        return getPayload().tranId;
    }
}
