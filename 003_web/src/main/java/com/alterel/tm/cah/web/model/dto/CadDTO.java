/*
 * An immutable holder whose values are all set once in the constructor. Everything except
 * defaultCad stays a String as received, so a port such as "9399" is still text here and nothing
 * is validated.
 */
package com.alterel.tm.cah.web.model.dto;

/**
 * CAD form data as received from the request, before CadConverter parses it.
 */
public class CadDTO {

    private final String id;
    private final String ip;
    private final String port;
    private final String status;
    private final boolean defaultCad;

    public CadDTO(String id, String ip, String port, String status, boolean defaultCad) {
        this.id = id;
        this.ip = ip;
        this.port = port;
        this.status = status;
        this.defaultCad = defaultCad;
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getStatus() {
        return status;
    }

    public boolean isDefaultCad() {
        return defaultCad;
    }
}
