/*
 * Declares storing a SAM cryptogram by serial number, with duplicates raising
 * DuplicateSAMException, and reading back its id, cryptogram, on state and KCV.
 */
package com.alterel.tm.cah.core.interfaces;

import com.alterel.tm.cah.core.exceptions.DuplicateSAMException;

import java.sql.SQLException;

public interface SAMService {
    public void addNewSAMCryptogramm(String sn, byte[] cryptogramm) throws SQLException, DuplicateSAMException;
    public Long findCryptogramm(String sn) throws SQLException;
    public byte[] getCryptogramm(long samId) throws SQLException;
    public boolean isOn(long samId) throws SQLException;
    public String findKcvBySamId(Long samId);
}
