/*
 * Mutable holder for one outbound request: message type, base processing code, the number of the
 * field that carries the payload, the payload itself, a date/time flag and extra ISO fields. The
 * client handler splits the payload across packets in that field and builds every message header
 * from the remaining values.
 */
package com.alterel.tm.common.net.iso8583;

import java.util.HashMap;
import java.util.Map;

public class ClientRequestData {
    /**
     * Данные исходящего сообщения
     */
    private byte[] data;
    /**
     * Номер поля данных исходящего сообщения
     */
    private int dataField;
    /**
     * The handler overwrites the last digit for each packet, so only the higher digits identify
     * the operation; replies are matched on processingCode / 10.
     */
    private int processingCode;
    /**
     * When true, every message built from this request carries the send time in both the date and
     * time fields.
     */
    private boolean includeDateTime;
    /**
     * Дополнительные поля, формирующие ISO сообщение
     */
    private Map<Integer, Object> extraIsoFields = new HashMap<Integer, Object>();
    /**
     * Тип исходящего сообщения
     */
    private int msgType;

    /**
     * includeDateTime starts false and the extra fields start empty.
     */
    public ClientRequestData(int msgType, int processingCode, int dataField, byte[] data) {
        this.msgType = msgType;
        this.processingCode = processingCode;
        this.dataField = dataField;
        this.data = data;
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

    public int getProcessingCode() {
        return processingCode;
    }

    public void setProcessingCode(int processingCode) {
        this.processingCode = processingCode;
    }

    public boolean isIncludeDateTime() {
        return includeDateTime;
    }

    public void setIncludeDateTime(boolean includeDateTime) {
        this.includeDateTime = includeDateTime;
    }

    /**
     * Returns the live map, so changes made through it show up in later messages.
     */
    public Map<Integer, Object> getExtraIsoFields() {
        return extraIsoFields;
    }

    /**
     * A repeated field number replaces the earlier value.
     */
    public void setField(int field, Object value) {
        extraIsoFields.put(field, value);
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

}
