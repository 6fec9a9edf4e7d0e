package com.alterel.tm.common.lic;

import com.alterel.tm.common.lic.unipos.UniposLicense;
import com.alterel.tm.common.lic.unipos.UniposLicenseFile;
import com.alterel.tm.common.security.CertUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the product licence at start-up. The file is named by the system property
 * {@value #LICENSE_FILE_PROPERTY} (default {@code license.lic} in the working directory). A licence
 * is accepted only when its signature verifies, its signer is trusted, it is within its dates and
 * it grants the product's base permission. Otherwise {@link #getLicense()} is null and the product
 * runs unlicensed.
 */
public abstract class BaseLicenseCheckerImpl implements CommonLicenseChecker {

    public static final String LICENSE_FILE_PROPERTY = "license.file";

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private LicenseBaseInfo license;

    /** The product's own permission, which a licence must grant. */
    protected abstract Class<? extends LicensePermissions.LicensePermission> getBaseProductPermission();

    /** Further permissions the product uses when granted; may be null. */
    protected abstract List<Class<? extends LicensePermissions.LicensePermission>> getOptionalProductPermissions();

    protected abstract <T extends LicensePermissions.LicensePermission.AbstractPermissions> boolean checkBasePermissionExists(T basePermission);

    public void initialize() throws Exception {
        license = null;
        File file = new File(System.getProperty(LICENSE_FILE_PROPERTY, "license.lic"));
        if (!file.isFile()) {
            logger.warn("No licence file {}; running unlicensed", file.getAbsolutePath());
            return;
        }
        try {
            license = verify(Files.readAllBytes(file.toPath()));
            logger.info("Licence {} accepted", file.getAbsolutePath());
        } catch (Exception e) {
            // whatever makes a licence unreadable or unverifiable leaves the product unlicensed
            logger.warn("Licence file {} refused, running unlicensed: {}", file.getAbsolutePath(), e.getMessage());
        }
    }

    private LicenseBaseInfo verify(byte[] data) throws GeneralSecurityException {
        LicenseBaseInfo info;
        UniposLicenseFile unipos = UniposLicenseFile.parse(data);
        if (unipos != null) {
            // The client key must be signed by the maker before it may vouch for the features.
            checkTrusted(null);
            info = new UniposLicense(unipos);
        } else {
            LicenseFile file = LicenseFile.parse(data);
            LicenseTag tag = file.getLicense();
            if (tag == null || file.getLicenseCertificate() == null || file.getLicenseSignature() == null) {
                throw new GeneralSecurityException("Licence, its certificate or its signature is missing");
            }
            X509Certificate signer = CertUtils.readCertificate(file.getLicenseCertificate());
            Signature signature = Signature.getInstance(signer.getSigAlgName());
            signature.initVerify(signer);
            signature.update(LicenseFile.getRawLicenseTag(data));
            if (!signature.verify(file.getLicenseSignature())) {
                throw new GeneralSecurityException("Licence signature does not verify");
            }
            checkTrusted(signer);
            checkDates(tag.getBaseLicenseStart(), tag.getBaseLicenseEnd());
            info = tag;
        }
        LicensePermissions.LicensePermission base = info.getFeaturePermissions(feature(getBaseProductPermission()));
        if (base == null || !checkBasePermissionExists(base.getPermissions())) {
            throw new GeneralSecurityException("Licence does not grant " + getBaseProductPermission().getSimpleName());
        }
        checkDates(null, base.getTime());
        if (getOptionalProductPermissions() != null) {
            for (Class<? extends LicensePermissions.LicensePermission> c : getOptionalProductPermissions()) {
                logger.info("Licence feature {} ends {}", c.getSimpleName(), info.getFeatureLicenseDateEnd(feature(c)));
            }
        }
        return info;
    }

    /**
     * The maker's licence-issuing certificate is not part of this tree and no other is put in its
     * place, so no signer is trusted and no licence is accepted.
     */
    private void checkTrusted(X509Certificate signer) throws GeneralSecurityException {
        throw new GeneralSecurityException("Licence signer is not trusted: no licence trust anchor is installed");
    }

    private void checkDates(Date start, Date end) throws GeneralSecurityException {
        Date now = new Date();
        if (start != null && now.before(start)) {
            throw new GeneralSecurityException("Licence is not valid before " + start);
        }
        // the end date is the last valid day
        if (end != null && !now.before(DateUtils.addDays(end, 1))) {
            throw new GeneralSecurityException("Licence expired on " + end);
        }
    }

    private static LicenseBaseInfo.LicenseFeature feature(Class<? extends LicensePermissions.LicensePermission> c) {
        if (c == LicensePermissions.TMSPermissions.class) {
            return LicenseBaseInfo.LicenseFeature.TMS_BASE;
        } else if (c == LicensePermissions.TMSSEPermissions.class) {
            return LicenseBaseInfo.LicenseFeature.TMS_SE;
        } else if (c == LicensePermissions.TMSMonitoringPermissions.class) {
            return LicenseBaseInfo.LicenseFeature.TMS_MONITORING;
        }
        return LicenseBaseInfo.LicenseFeature.KDH;
    }

    @Override
    public LicenseBaseInfo getLicense() {
        return license;
    }

    @Override
    public String getTradeName() {
        return license == null || license.getBranding() == null ? null : license.getBranding().getTradeName();
    }

    @Override
    public byte[] getTradeLogoBytes() {
        return license == null || license.getBranding() == null ? null : license.getBranding().getLogo();
    }

    /**
     * Nothing in the tree calls this and its meaning is not known, so it is not provided.
     */
    @Override
    public String MESSAGE(byte[] data) {
        throw new UnsupportedOperationException("MESSAGE is not provided");
    }
}
