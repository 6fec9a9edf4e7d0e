/*
 * Carries one page of SAM serial number rows with a caller-supplied integer total. Each SAMSN row
 * holds a serial number, a load time string and a status, all set once in its constructor.
 */
package com.alterel.tm.cah.web.model;

import java.util.List;

public class GetSAMSNResponse {

    private List<SAMSN> serialNumbers;
    private int all;

    public GetSAMSNResponse(List<SAMSN> serialNumbers, int all) {
        this.serialNumbers = serialNumbers;
        this.all = all;
    }

    public List<SAMSN> getSerialNumbers() {
        return serialNumbers;
    }

    public int getAll() {
        return all;
    }

    public static class SAMSN {
        private String serialNumber;
        private String loadTime;
        /**
         * Boxed, so a row may carry a null status.
         */
        private Integer status;

        public SAMSN(String serialNumber, String loadTime, Integer status) {
            this.serialNumber = serialNumber;
            this.loadTime = loadTime;
            this.status = status;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getLoadTime() {
            return loadTime;
        }

        public Integer getStatus() {
            return status;
        }
    }
}
