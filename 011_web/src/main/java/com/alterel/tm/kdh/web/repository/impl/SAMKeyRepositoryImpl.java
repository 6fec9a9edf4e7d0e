/*
 * Implements SAMKeyRepository as a Spring @Repository whose save always reports -1 without storing
 * anything and whose delete ignores its key.
 */
package com.alterel.tm.kdh.web.repository.impl;

import com.alterel.tm.kdh.web.model.SAMKey;
import com.alterel.tm.kdh.web.repository.SAMKeyRepository;

import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class SAMKeyRepositoryImpl implements SAMKeyRepository {
	@Override
	public int save(SAMKey samKey) throws SQLException {
		return -1;
	}

	@Override
	public void delete(String samKvn) throws SQLException {
	}
}
