package com.alterel.tm.kdh.core.mc.services;

import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.ZMK;
import com.alterel.tm.kdh.core.mc.ZMKStatusLogEntry;
import com.alterel.tm.kdh.core.mc.ZmkCryptogramms;
import com.alterel.tm.kdh.core.user.User;

import java.security.KeyException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.lang.NonNull;

/**
 * Two ZMK types are in use: the mc.ZMK view returned by getZMKs and the entity.zmk.ZMK entity used
 * for load and update.
 */
public interface ZMKService {

	void updateZmk(com.alterel.tm.kdh.core.entity.zmk.ZMK newZMK);

	/**
	 * Returns the id of the new ZMK. Cells and zmkSubTypeId are boxed Longs, so they may be null.
	 */
	long addZMK(long lmkId, String name, String kcv, Long cells,
			Long zmkSubTypeId, Date cryptogramsExpireDate, Date keyStartDate,
                LMKKeyFormat lmkKeyFormat) throws SQLException, KeyException;

	List<ZMK> getZMKs(Long lmkId, Long zmkId, Long zmkSubTypeId, String zmkSubTypeName, ZMKStatus zmkStatus, Limit limit)
			throws SQLException;

	void updateZMKStatus(long zmkId, ZMKStatus status, User user)
			throws SQLException;

	/**
	 * Update ZMK with encrypted ZMK components
	 *
	 * @param zmkID
	 *            ZMK ID to update
	 * @param cryptograms
	 *            key parts encrypted or null to leave unchanged
	 * @throws java.sql.SQLException
	 */
	public abstract void updateZmkCryptograms(long zmkID, ZmkCryptogramms cryptograms)
			throws SQLException;

	/**
	 * The filter set differs from getZMKs: there is an extra String id, and neither zmkSubTypeName
	 * nor limit is taken.
	 */
	int count(Long lmkId, Long zmkId, Long zmkSubTypeId, String id,
			ZMKStatus zmkStatus) throws SQLException;

	List<ZMKStatusLogEntry> getZMKHistory(long zmkId) throws SQLException;

	/**
	 * Retrieve the Cryptograms things for the TM
	 * @param zmkID
	 */
	ZmkCryptogramms getZMKCryptogramm(long zmkID);

    /**
     * Unlike a find method, this never returns null, so a missing id has to be handled as a
     * failure.
     */
    @NonNull
	com.alterel.tm.kdh.core.entity.zmk.ZMK loadZmkById(@NonNull Long id);

}
