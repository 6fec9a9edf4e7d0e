/*
 * Enumerates three device kinds; their uppercased names label device-queue messages.
 */
package com.alterel.tm.cah.core.cad.integration.devicequeue;

public enum DeviceType {
  ked, cad, pos;
}
