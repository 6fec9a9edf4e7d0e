/*
 * Supplies fixed branding: a constant trade name, and a logo read from the classpath resource
 * unipos_logo3d.png through the class loader, returning null when reading throws IOException.
 */
package com.alterel.tm.common.lic.unipos;

import com.alterel.tm.common.lic.LicenseBrandingInfo;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class UniposLicenseBranding implements LicenseBrandingInfo {
    @Override
    public String getTradeName() {
        return "UNIPOS";
    }

    public byte[] getLogo() {
        try (
                InputStream inputStream = UniposLicenseBranding.class.getClassLoader().getResourceAsStream("unipos_logo3d.png")
        ) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException ignored) {
            return null;
        }
    }
}
