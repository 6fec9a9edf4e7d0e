/*
 * Plain CRUD access to KeyTypesEntity rows by Long id, with no custom queries.
 */
package com.alterel.tm.kdh.core.entity.keyTypes;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface KeyTypesRepository extends CrudRepository<KeyTypesEntity, Long> {

}
