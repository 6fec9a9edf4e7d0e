/*
 * Empty interface with no members.
 */
package com.alterel.tm.kdh.impl.daemons;

public interface TMKKeyDaemon {
}
