/*
 * Lists the application protocols, each flagged as configurable; iso8583 and sa are configurable,
 * tnms and maLoad are not.
 */
package com.alterel.tm.common.net;

public enum ApplicationProtocol {
    iso8583(true),
    tnms(false),
    maLoad(false),
    sa(true);

    private boolean configurable;

    private ApplicationProtocol(boolean configurable) {
        this.configurable=configurable;
    }

    public boolean isConfigurable() {
        return configurable;
    }

}
