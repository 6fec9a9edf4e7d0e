/*
 * Implements the empty admin service contract without adding members.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.kdh.web.service.AdminService;

public class AdminServiceImpl implements AdminService {
}
