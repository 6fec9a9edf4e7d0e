/*
 * Turns a CadDTO from the web layer into a Cad entity, parsing its string fields.
 */
package com.alterel.tm.cah.web.service;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.entity.CadStatus;
import com.alterel.tm.cah.web.model.dto.CadDTO;

import org.apache.commons.lang3.StringUtils;

public class CadConverter {

    public static Cad convertFromDTO(CadDTO cadDto) {
        // A null or empty id becomes null. A non-numeric id or port throws NumberFormatException,
        // and an unknown status name throws IllegalArgumentException.
        Long id = StringUtils.isEmpty(cadDto.getId()) ? null : Long.valueOf(cadDto.getId());
        Cad cad = new Cad(cadDto.getIp(), Long.valueOf(cadDto.getPort()));
        cad.setId(id);
        cad.setStatus(CadStatus.valueOf(cadDto.getStatus()));
        cad.setDefaultCad(cadDto.isDefaultCad());
        return cad;
    }
}
