package com.alterel.tm.kdh.core;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Manifest;

/**
 * Reads attributes of the manifest of the jar that holds this class.
 */
public final class ManifestUtil {

	private ManifestUtil() {
	}

	/**
	 * @return the attribute value, or null when it is absent or the class was not loaded from a jar
	 */
	public static String getManifestInfo(String attribute) {
		URL url = ManifestUtil.class.getResource(ManifestUtil.class.getSimpleName() + ".class");
		if (url == null) {
			return null;
		}
		try {
			URLConnection connection = url.openConnection();
			if (!(connection instanceof JarURLConnection)) {
				return null;
			}
			Manifest manifest = ((JarURLConnection) connection).getManifest();
			return manifest == null ? null : manifest.getMainAttributes().getValue(attribute);
		} catch (IOException e) {
			return null;
		}
	}
}
