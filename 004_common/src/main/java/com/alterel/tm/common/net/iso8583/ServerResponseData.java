/*
 * Holds an endpoint's reply for ServerIso8583IoHandler: the payload, the ISO field number that
 * carries it, and extra ISO fields that the handler copies into every message it builds for this
 * reply.
 */
package com.alterel.tm.common.net.iso8583;

import java.util.HashMap;
import java.util.Map;

public class ServerResponseData {
    private byte[] data;
    private int dataField;
    private boolean includeDateTime;

    private Map<Integer, Object> extraIsoFields = new HashMap<Integer, Object>();

    public ServerResponseData(int dataField, byte[] data) {
        this.data = data;
        this.dataField = dataField;
    }

    /**
     * Setting the same field again replaces the earlier value, and these fields are applied after
     * the handler's own fields.
     */
    public void setField(int field, Object value){
        extraIsoFields.put(field, value);
    }



    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getDataField() {
        return dataField;
    }

    public void setDataField(int dataField) {
        this.dataField = dataField;
    }

    public boolean isIncludeDateTime() {
        return includeDateTime;
    }

    public void setIncludeDateTime(boolean includeDateTime) {
        this.includeDateTime = includeDateTime;
    }

    public Map<Integer, Object> getExtraIsoFields() {
        return extraIsoFields;
    }
}
