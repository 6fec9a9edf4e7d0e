package com.alterel.tm.kdh.impl.hsm;

import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;
import com.alterel.tm.kdh.impl.hsm.responses.DefaultResponse;

/**
 * This interface manages hsm operations
 */
public interface HsmService {
    /**
     * This method send a Message object to hsm and returns response object
     * @param command Any command implementation
     * @param <T> Any response implementation matches command's response
     * @return Message object
     */
    <T extends DefaultResponse> T sendMessage(DefaultCommand command) throws HsmException;

    /**
     * Returns max available connections count to hsm
     * @return count
     */
    int getMaxConnectionsCount();
}
