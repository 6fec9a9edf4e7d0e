/*
 * Supplies the product version and release date from manifest attributes read through
 * ManifestUtil, and reports empty bundle and driver collections.
 */
package com.alterel.tm.cah.core.impl;

import com.alterel.tm.cah.core.ManifestUtil;
import com.alterel.tm.common.info.ModuleBundleInfo;
import com.alterel.tm.common.info.ProductInformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProductInformationImpl implements ProductInformation {
    Logger logger = LoggerFactory.getLogger(ProductInformationImpl.class);

    private String productVersion;
    private Date releaseDate;

    public String getProductVersion() {

        if (productVersion != null)
            return productVersion;

        String productVersion = ManifestUtil.getManifestInfo("X-ALTEREL-Product-Version");
        String valueBuildVersion = ManifestUtil.getManifestInfo("X-ALTEREL-Build-Version");

        // A missing product version yields "Unknown"; otherwise the build version is appended, so
        // 2.1 and 345 give "2.1.345". If only the build attribute is missing, String.format
        // renders it as "null".
        productVersion = productVersion == null ? "Unknown" : String.format("%s.%s", productVersion, valueBuildVersion);

        return productVersion;
    }

    public Date getReleaseDate() {

        // The parsed date is kept in releaseDate, so the manifest is read and parsed only until a
        // parse succeeds.
        if (releaseDate != null)
            return releaseDate;

        String dateStr = ManifestUtil.getManifestInfo("X-ALTEREL-Product-Release-Date");
        if (dateStr == null)
            return null;

        try {
            // The attribute must be in yyyy-MM-dd form; on a parse failure the error is logged,
            // releaseDate stays null, and the next call tries again.
            releaseDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
        } catch (ParseException e) {
            logger.error("error parse release date. X-ALTEREL-Product-Release-Date: " + dateStr);
        }

        return releaseDate;
    }

    @Override
    public Collection<ModuleBundleInfo> getProductBundles() {
        // A new empty list is built on every call, so callers can modify it without affecting
        // later calls.
        return new ArrayList<ModuleBundleInfo>();
    }

    @Override
    public Collection<ModuleBundleInfo> getDatabaseDrivers() {
        return new ArrayList<ModuleBundleInfo>();
    }

}
