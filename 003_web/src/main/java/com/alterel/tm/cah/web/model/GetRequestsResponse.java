/*
 * Carries one page of request records for a response: a list of RequestInfo rows plus a separate
 * integer total. Both classes only hold what their constructors receive and expose it through
 * getters. Nothing is computed or checked here.
 */
package com.alterel.tm.cah.web.model;

import java.util.List;

public class GetRequestsResponse {

    private List<RequestInfo> requests;
    /**
     * Passed in by the caller and returned unchanged. It is not derived from, or checked against,
     * the size of the requests list.
     */
    private int all;

    public GetRequestsResponse(List<RequestInfo> requests, int all) {
        this.requests = requests;
        this.all = all;
    }

    public List<RequestInfo> getRequests() {
        return requests;
    }

    public int getAll() {
        return all;
    }

    public static class RequestInfo {

        private String samSN;
        private String deviceSN;
        private int status;
        /**
         * Kept as an already formatted string, so no date parsing happens in this class.
         */
        private String eventTime;
        private String error;
        private String vendor;
        private String model;
        private String clientIP;
        /**
         * Unlike the primitive status, cadID and deviceType are boxed, so a row can carry null for
         * them.
         */
        private Long cadID;
        private Integer deviceType;

        public RequestInfo(String samSN, String deviceSN, int status, String eventTime, String error, String vendor, String model, String clientIP, Long cadID, Integer deviceType) {
            this.samSN = samSN;
            this.deviceSN = deviceSN;
            this.status = status;
            this.eventTime = eventTime;
            this.error = error;
            this.vendor = vendor;
            this.model = model;
            this.clientIP = clientIP;
            this.cadID = cadID;
            this.deviceType = deviceType;
        }

        public String getSamSN() {
            return samSN;
        }

        public String getDeviceSN() {
            return deviceSN;
        }

        public int getStatus() {
            return status;
        }

        public String getEventTime() {
            return eventTime;
        }

        public String getError() {
            return error;
        }

        public String getVendor() {
            return vendor;
        }

        public String getModel() {
            return model;
        }

        public String getClientIP() {
            return clientIP;
        }

        public Long getCadID() {
            return cadID;
        }

        public Integer getDeviceType() {
            return deviceType;
        }
    }
}
