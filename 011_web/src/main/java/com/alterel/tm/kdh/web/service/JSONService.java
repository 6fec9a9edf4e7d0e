package com.alterel.tm.kdh.web.service;

/**
 * Declares conversion between JSON strings and objects of a requested class.
 */
public interface JSONService {

    <T> T fromJson(String json, Class<T> clazz);

    String toJSON(Object object);
}
