package com.alterel.tm.kdh.core.mc.services;

import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.StatusLogEntry;
import com.alterel.tm.kdh.core.mc.TMK;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.UpdateZMKAction;
import com.alterel.tm.kdh.core.user.User;

import java.security.KeyException;
import java.sql.SQLException;
import java.util.List;

/**
 * Every filter parameter is a boxed type, so null can be passed to leave that filter out.
 */
public interface TMKService {

	/**
	 * Counts TMKs with the given status, LMK and type that are still free to assign.
	 */
	public abstract int countTMKFreeKeys(TMKStatus status, Long lmkId, String tmkType);

	/**
	 *
	 * @param lmkId
	 * @param tmkName
	 * @param keyCheckValue
	 * @param description
	 * @param tmkType
	 * @param deviceType
	 * @param status
	 * @param twoKeyStatus
	 * @param cells
	 * @param hostId
	 * @param dummyKey
	 * @param lmkKeyFormat
	 * @param algorithm
	 * @param limit
	 * @throws SQLException
	 */
	public abstract List<TMK> getTMKs(Long lmkId, String tmkName, String keyCheckValue,
									  String description, String tmkType, String deviceType, TMKStatus status, TWOKeyStatus twoKeyStatus, Integer cells,
									  Long hostId, Boolean dummyKey, LMKKeyFormat lmkKeyFormat, Algorithm algorithm, Limit limit) throws SQLException;

	/**
	 * Update TMK's status
	 * @param id TMK's id
	 * @throws SQLException
	 */
	public abstract void updateTMK(long id, TMKStatus status, User user) throws SQLException;

	/**
	 * Update TMK status and TWOKey status
	 * @param id TMK's id
	 * @param status TMKStatus
	 * @param keyTwoStatus TWOKeyStatus
	 * @throws SQLException
	 */
	public abstract void updateTMK(long id, TMKStatus status, TWOKeyStatus keyTwoStatus, User user) throws SQLException;

	/**
	 * update TMKs with new status
	 * @param zmkId
	 */
	public abstract void updateStatusTMKByZmkId(long zmkId, TMKStatus status, User user) throws SQLException;

	/**
	 * Translate all key blocks from given ZMK (old) to new TMK
	 * @param zmkId ZMK.ID
	 * @param oldlmk Old LMK
	 * @param newlmk New LMK
	 */
	public abstract void translateVariantTMKToKeyBlockByZmkID(long zmkId,
			byte[] oldlmk, byte[] newlmk, UpdateZMKAction updateZmkAction);

	/**
	 * Lock key parts of all TMKs that belong to ZMK with ID zmkId
	 * @param zmkId ZMK ID
	 */
	public abstract void lockTMKKeysByZmkID(long zmkId) throws KeyException;

	/**
	 * TMK Monitor
	 * Get TMK change history
	 *
	 * @param tmkId
	 */
	public abstract List<StatusLogEntry> getTMKHistory(long tmkId)
			throws SQLException;

	/**
	 * TMK Monitor
	 * Count TMKs matching the given filter
	 *
	 * @param lmkId
	 * @param tmkName
	 * @param keyCheckValue
	 * @param description
	 * @param tmkType
	 * @param deviceType
	 * @param status
	 * @param twoKeyStatus
	 * @param Cell
	 * @param zmkId
	 * @param twoKeyEnabled
	 * @param lmkKeyFormat
     * @param algorithm
	 */
	public abstract int countTMKs(Long lmkId, String tmkName, String keyCheckValue,
			String description, String tmkType, String deviceType, TMKStatus status,
			TWOKeyStatus twoKeyStatus, Integer Cell, Long zmkId,
			Boolean twoKeyEnabled, LMKKeyFormat lmkKeyFormat, Algorithm algorithm) throws SQLException;

	/**
	 * Returns the distinct TMK type strings that can be used as the tmkType filter.
	 */
	List<String> getTmkTypes() throws SQLException;

}
