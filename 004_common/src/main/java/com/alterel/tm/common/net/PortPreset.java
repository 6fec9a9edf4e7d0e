/*
 * Enumerates the four port presets: deflt, ethernet, gprs and dialup.
 */
package com.alterel.tm.common.net;

public enum PortPreset {
    deflt,
    ethernet,
    gprs,
    dialup;
}
