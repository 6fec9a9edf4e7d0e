/*
 * Empty marker interface, implemented by DTSImportDaemon, with no members.
 */
package com.alterel.tm.kdh.impl.daemons;

public interface DTSDaemon {
}
