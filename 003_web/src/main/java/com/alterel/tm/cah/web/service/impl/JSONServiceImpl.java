/*
 * Turns objects into JSON with one shared Gson instance that writes Date values as day.month.year
 * hours:minutes:seconds.
 */
package com.alterel.tm.cah.web.service.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alterel.tm.cah.web.service.JSONService;

import org.springframework.stereotype.Service;

@Service
public class JSONServiceImpl implements JSONService {

    private Gson gson = new GsonBuilder().setDateFormat("dd.MM.yyyy HH:mm:ss").create();

    @Override
    public String toJSON(Object obj) {
        return gson.toJson(obj);
    }
}
