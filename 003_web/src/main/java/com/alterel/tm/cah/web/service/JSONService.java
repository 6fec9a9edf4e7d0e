/*
 * Declares a single conversion of any object to a JSON string.
 */
package com.alterel.tm.cah.web.service;

public interface JSONService {

    String toJSON(Object object);
}
