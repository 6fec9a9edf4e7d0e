package com.alterel.tm.kdh.impl.daemons;

/**
 * Маркерный интерфейс.
 */
public interface UCMSDaemon {
}
