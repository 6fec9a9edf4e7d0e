/*
 * Read access to a parsed license: per-feature permissions and end dates keyed by LicenseFeature,
 * plus branding. BaseLicenseTag implements it and returns null for anything absent, including
 * TMS_MONITORING.
 */
package com.alterel.tm.common.lic;

import java.util.Date;

public interface LicenseBaseInfo {

    <T extends LicensePermissions.LicensePermission> T getFeaturePermissions(LicenseFeature feature);

    LicenseBrandingInfo getBranding();

    enum LicenseFeature {
        TMS_BASE,
        TMS_SE,
        TMS_MONITORING,
        KDH
    }

    /**
     * @deprecated use {@link #getFeatureLicenseDateEnd(LicenseFeature feature)}
     */
    @Deprecated
    Date getFeatureLicenseDateEnd(Class<? extends LicensePermissions.LicensePermission> feature);

    Date getFeatureLicenseDateEnd(LicenseBaseInfo.LicenseFeature feature);

}
