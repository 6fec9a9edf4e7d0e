package com.alterel.tm.cah.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads attributes of the jar manifests on the class path.
 */
public class ManifestUtil {

    private static final Logger logger = LoggerFactory.getLogger(ManifestUtil.class);

    /**
     * Returns the attribute from the first manifest that has it, or null when none does.
     */
    public static String getManifestInfo(String attribute) {
        try {
            Enumeration<URL> manifests = ManifestUtil.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    String value = new Manifest(in).getMainAttributes().getValue(attribute);
                    if (value != null) {
                        return value;
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Error reading manifest attribute " + attribute, e);
        }
        return null;
    }
}
