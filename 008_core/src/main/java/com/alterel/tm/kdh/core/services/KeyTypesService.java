package com.alterel.tm.kdh.core.services;

import com.alterel.tm.kdh.core.entity.keyTypes.KeyTypesEntity;

import java.util.List;

/**
 * Service to get Key Types
 * 
 */
public interface KeyTypesService {

	/**
	 * Returns every key type entity, with no filtering.
	 */
	List<KeyTypesEntity> findKeyTypes();
}
