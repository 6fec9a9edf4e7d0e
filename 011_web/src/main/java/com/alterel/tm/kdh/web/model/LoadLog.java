/*
 * Log entry for a load operation, with its type, date, message and one of four status values. The
 * id is boxed, so the four-argument constructor can build an entry without one and setId can
 * supply it later. Load types map to and from single byte codes.
 */
package com.alterel.tm.kdh.web.model;

import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

public class LoadLog {
    private Integer id;
    private LoadType loadType;
    /**
     * Spring formatting uses the short style for the date part and the medium style for the time
     * part.
     */
    @DateTimeFormat(style = "SM")
    private Date date;
    private String message;
    private LoadLogStatus status;

    public LoadLog(Integer id, LoadType loadType, Date date, String message, LoadLogStatus status) {
        this.id = id;
        this.loadType = loadType;
        this.date = date;
        this.message = message;
        this.status = status;
    }

    public LoadLog(LoadType loadType, Date date, String message, LoadLogStatus status) {
        this.loadType = loadType;
        this.date = date;
        this.message = message;
        this.status = status;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public LoadType getLoadType() {
        return loadType;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LoadLogStatus getStatus() {
        return status;
    }

    public void setStatus(LoadLogStatus status) {
        this.status = status;
    }

    /**
     * Each constant has its own byte code, 1 for serial_numbers and 2 for sam_keys, so any new
     * constant needs a distinct code.
     */
    public enum LoadType {
        serial_numbers((byte) 1),
        sam_keys((byte) 2);

        private byte loadType;

        private LoadType (byte loadType) {
            this.loadType = loadType;
        }

        public byte toByte () {
            return loadType;
        }

        /**
         * Scans every constant for a matching code, so fromByte((byte) 2) returns sam_keys; any
         * other code, such as 3, throws IllegalArgumentException.
         */
        public static LoadType fromByte (byte loadTypeByte) {
            for (LoadType loadType : LoadType.values()) {
                if (loadType.toByte() == loadTypeByte) {
                    return loadType;
                }
            }
            throw new IllegalArgumentException(String.format("There is no enum constant with %d byte value.", loadTypeByte));
        }
    }

    public enum LoadLogStatus {
        success,
        danger,
        info,
        warning
    }
}
