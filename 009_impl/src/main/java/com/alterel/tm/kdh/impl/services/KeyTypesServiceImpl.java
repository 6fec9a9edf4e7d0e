/*
 * Returns every key type record straight from its repository, with no filtering or caching.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.kdh.core.entity.keyTypes.KeyTypesEntity;
import com.alterel.tm.kdh.core.entity.keyTypes.KeyTypesRepository;
import com.alterel.tm.kdh.core.services.KeyTypesService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service("keyTypesService")
public class KeyTypesServiceImpl implements KeyTypesService {

    private final KeyTypesRepository keyTypesRepository;

    @Autowired
    public KeyTypesServiceImpl(final KeyTypesRepository keyTypesRepository) {
        this.keyTypesRepository = keyTypesRepository;
    }

    @Override
    @NonNull
    public List<KeyTypesEntity> findKeyTypes() {
        // The cast relies on findAll returning a List. Its order is whatever the repository
        // produces.
        return (List<KeyTypesEntity>) keyTypesRepository.findAll();
    }

}
