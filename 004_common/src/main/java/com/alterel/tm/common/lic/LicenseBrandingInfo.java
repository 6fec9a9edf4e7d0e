/*
 * Read-only view of a trade name and logo bytes, implemented by Branding.
 */
package com.alterel.tm.common.lic;

public interface LicenseBrandingInfo {
    String getTradeName();
    byte[] getLogo();
}
