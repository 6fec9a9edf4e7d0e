/*
 * Converts between JSON text and Java objects with one shared Gson instance, so both directions
 * use the same date pattern.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.kdh.web.service.JSONService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.springframework.stereotype.Service;

@Service
public class JSONServiceImpl implements JSONService {

    /**
     * Dates are written and parsed as day, month and year, then 24-hour time to the second.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("dd.MM.yyyy HH:mm:ss").create();

    @Override
    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    @Override
    public String toJSON(Object object) {
        return gson.toJson(object);
    }
}
