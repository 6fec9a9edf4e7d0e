/*
 * Holds one operation id, which is exposed only through the getter named getTaskId.
 */
package com.alterel.tm.kdh.web.model;

public class OperationIdResponse {
    private int operationId;

    public OperationIdResponse(int operationId) {
        this.operationId = operationId;
    }

    public int getTaskId() {
        return operationId;
    }
}
