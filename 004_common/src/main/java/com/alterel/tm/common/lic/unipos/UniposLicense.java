/*
 * Adapts a UniposLicenseFile to LicenseBaseInfo. Permissions and end dates looked up by
 * LicenseFeature are delegated to the wrapped file, and branding is a fixed UniposLicenseBranding
 * created with each instance. End dates looked up by permission class always return null.
 */
package com.alterel.tm.common.lic.unipos;

import com.alterel.tm.common.lic.LicenseBaseInfo;
import com.alterel.tm.common.lic.LicenseBrandingInfo;
import com.alterel.tm.common.lic.LicensePermissions;

import java.util.Date;

public class UniposLicense implements LicenseBaseInfo {

    private UniposLicenseFile uniposLicenseFile;
    private UniposLicenseBranding uniposBranding = new UniposLicenseBranding();

    public UniposLicense(UniposLicenseFile uniposLicenseFile) {
        this.uniposLicenseFile = uniposLicenseFile;
    }

    @Override
    public LicenseBrandingInfo getBranding() {
        return uniposBranding;
    }

    @Override
    public <T extends LicensePermissions.LicensePermission> T getFeaturePermissions(LicenseFeature permissionsClass) {
        return uniposLicenseFile.getFeaturePermissions(permissionsClass);
    }

    @Override
    public Date getFeatureLicenseDateEnd(LicenseFeature feature) {
        return uniposLicenseFile.getFeatureLicenseDateEnd(feature);
    }

    @Override
    public Date getFeatureLicenseDateEnd(Class<? extends LicensePermissions.LicensePermission> feature) {
        return null;
    }
}
