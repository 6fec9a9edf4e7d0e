/*
 * Returns TMK entries, each wrapped in the nested TMKResponse, together with filtered and total
 * counts stored as given. TMKResponse copies a core TMK's values through the superclass
 * constructor and adds four action flags. It also adds two display names, taken from the key's LMK
 * format and its algorithm.
 */
package com.alterel.tm.kdh.web.model;

import com.alterel.tm.kdh.core.mc.TMK;

import java.util.List;

public class GetTMKResponse {
    private List<TMKResponse> tmks;
    private int filtered;
    private int total;

    public GetTMKResponse(List<TMKResponse> tmks, int filtered, int total) {
        this.tmks = tmks;
        this.filtered = filtered;
        this.total = total;
    }

    public List<TMKResponse> getTmks() {
        return tmks;
    }

    public int getFiltered() {
        return filtered;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Adds stop and retry flags, email-notify flags and readable names to a core TMK; only the
     * five-argument constructor fills in the names and the notify flags.
     */
    public static class TMKResponse extends TMK {
        private boolean stopEnabled;
        private boolean retryEnabled;
        private boolean stopEmailNotifyEnabled;
        private boolean retryEmailNotifyEnabled;
        private String lmk_format_name;
        private String algorithmName;

        public TMKResponse(TMK tmk, boolean stopEnabled, boolean retryEnabled, boolean stopEmailNotifyEnabled, boolean retryEmailNotifyEnabled) {
            super(tmk.getId(), tmk.getHostId(), tmk.getKeyId(), tmk.getSerialNumbers(), tmk.getTids(), tmk.getKcv(),
                    tmk.getKeyType(), tmk.getZmkId(), tmk.getStatus(), tmk.getCreateTime(), tmk.getExpireTime(),
                    tmk.getTwoStatus(), tmk.getTwoErrorType(), tmk.getTwoErrorDescription(), tmk.isTwoEmailNotify(),
                    tmk.isRetry(), tmk.getLmk_format(), tmk.getAlgorithm(), tmk.getConvertError());
            this.stopEnabled = stopEnabled;
            this.retryEnabled = retryEnabled;
            this.stopEmailNotifyEnabled = stopEmailNotifyEnabled;
            this.retryEmailNotifyEnabled = retryEmailNotifyEnabled;
            // getLmk_format() and getAlgorithm() must both be non-null here, or this constructor
            // throws NullPointerException.
            this.lmk_format_name = tmk.getLmk_format().getName();
            this.algorithmName = tmk.getAlgorithm().getAlgorithm();
        }

        /**
         * Leaves both email-notify flags false and leaves lmk_format_name and algorithmName null,
         * because only the other constructor sets them.
         */
        public TMKResponse(TMK tmk) {
            super(tmk.getId(), tmk.getHostId(), tmk.getKeyId(), tmk.getSerialNumbers(), tmk.getTids(), tmk.getKcv(),
                    tmk.getKeyType(), tmk.getZmkId(), tmk.getStatus(), tmk.getCreateTime(), tmk.getExpireTime(),
                    tmk.getTwoStatus(), tmk.getTwoErrorType(), tmk.getTwoErrorDescription(), tmk.isTwoEmailNotify(),
                    tmk.isRetry(), tmk.getLmk_format(), tmk.getAlgorithm(), tmk.getConvertError());
            // These assignments match a boolean field's default of false, so the result shows
            // neither stop nor retry as enabled.
            this.stopEnabled = false;
            this.retryEnabled = false;
        }

        public boolean isStopEnabled() {
            return stopEnabled;
        }

        public boolean isRetryEnabled() {
            return retryEnabled;
        }

        public boolean isStopEmailNotifyEnabled() {
            return stopEmailNotifyEnabled;
        }

        public boolean isRetryEmailNotifyEnabled() {
            return retryEmailNotifyEnabled;
        }

        public String getLmk_format_name() {
            return lmk_format_name;
        }

        public String getAlgorithmName() {
            return algorithmName;
        }
    }
}
