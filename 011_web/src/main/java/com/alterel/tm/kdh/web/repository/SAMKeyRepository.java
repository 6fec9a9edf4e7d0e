package com.alterel.tm.kdh.web.repository;

import com.alterel.tm.kdh.web.model.SAMKey;

import java.sql.SQLException;

/**
 * Repository for SAM key.
 */
public interface SAMKeyRepository {
	/**
	 * Saves sam key to DB.
	 */
	int save(SAMKey samKey) throws SQLException;

	/**
	 * Deletes SAM key row from DB.
	 */
	void delete(String samkvn) throws SQLException;
}
