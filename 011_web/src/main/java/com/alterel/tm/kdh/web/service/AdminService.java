/*
 * Declares an empty service contract with no methods.
 */
package com.alterel.tm.kdh.web.service;

public interface AdminService {
}
