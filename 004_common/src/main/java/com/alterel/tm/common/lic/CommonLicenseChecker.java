/*
 * Declares access to the trade name, the logo bytes, MESSAGE and the license info.
 */
package com.alterel.tm.common.lic;

public interface CommonLicenseChecker {

    String getTradeName();
    byte[] getTradeLogoBytes();

    String MESSAGE(byte[] data);

    LicenseBaseInfo getLicense();
}
