/*
 * Declares a public class with no members besides its implicit constructor.
 */
package com.alterel.tm.kdh.web.repository.impl;

public class DeviceRepositoryImpl {
}
