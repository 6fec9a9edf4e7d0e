/*
 * Spring configuration that picks per-client implementations of the key DAOs, file importers and
 * default-value manager, reports client-dependent feature flags, and supplies product version and
 * release date from the manifest. Every bean method and flag switches on the static client field.
 * That field holds mc until afterPropertiesSet replaces it with the client named in the license,
 * or with demo when no license is loaded. Beans built or flags read before that step therefore
 * follow mc. Version and release date are read lazily and cached in instance fields.
 */
package com.alterel.tm.kdh.impl.config;

import com.alterel.tm.common.info.ModuleBundleInfo;
import com.alterel.tm.common.info.ProductInformation;
import com.alterel.tm.common.lic.BaseLicenseCheckerImpl;
import com.alterel.tm.common.lic.CommonLicenseChecker;
import com.alterel.tm.common.lic.LicenseBaseInfo;
import com.alterel.tm.common.lic.LicensePermissions;
import com.alterel.tm.kdh.core.ManifestUtil;
import com.alterel.tm.kdh.core.dao.DefaultValuesDatabaseManager;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl;
import com.alterel.tm.kdh.impl.dao.gpb.DefaultValuesDatabaseManagerImpl;
import com.alterel.tm.kdh.impl.dao.gpb.DeviceDaoImpl;
import com.alterel.tm.kdh.impl.dao.gpb.KeyDAOImpl;
import com.alterel.tm.kdh.impl.importer.gpb.DTSImporter;
import com.alterel.tm.kdh.impl.importer.gpb.TMKKeyImporter;
import com.alterel.tm.kdh.impl.importer.gpb.UCMSImporter;
import com.alterel.tm.kdh.impl.services.BaseKdhServiceImpl;
import com.alterel.tm.kdh.impl.services.var.TempRSARecorderKdhService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("WebAppFeatures")
public class BaseAppFeatureServiceImpl extends BaseLicenseCheckerImpl implements AppFeatureService, CommonLicenseChecker, ProductInformation {

	/**
	 * Static, so one value is shared by this class, IOPAppFeatureServiceImpl and every instance of
	 * either; each bean factory method reads it at the moment it is called.
	 */
	protected static Client client = Client.mc;

	public boolean isHostFiidSupported() {
		// Only mc returns true; every other client, including demo and alterel via default, gets
		// false.
		switch (client) {
			case gpb: return false;
			case mc: return true;
			case tinkoff: return false;
			case crediteurope: return false;
			case psp: return false;
			case ow_dynamic: return false;
			default:
				return false;
		}
	}

	/**
	 * Gives the same answer as isHostFiidSupported: true only while client is mc.
	 */
	@Override
	public boolean isKeyBlockSupported() {
		return client == Client.mc;
	}

	@Override
	public boolean isHostStopRetrySupported() {
		// True only for mc and psp; demo and alterel fall to default and get false.
		switch (client) {
			case gpb: return false;
			case mc: return true;
			case tinkoff: return false;
			case crediteurope: return false;
			case psp: return true;
			case ow_dynamic: return false;
			default:
				return false;
		}
	}

	/**
	 * Not switched on client: every client gets TempRSARecorderKdhService.
	 */
	@Bean(name = "kdhService")
	public BaseKdhServiceImpl getKdhService(){
		return new TempRSARecorderKdhService();
	}

	/**
	 * Only mc gets the mc-package device DAO; every other client, including demo and alterel via
	 * default, gets the gpb-package DeviceDaoImpl imported above.
	 */
	@Bean(name = "deviceDao")
	public DeviceDAO getDeviceDAO() {
		switch (client) {
			case gpb: return new DeviceDaoImpl();
			case mc: return new com.alterel.tm.kdh.impl.dao.mc.DeviceDaoImpl();
			case tinkoff: return new DeviceDaoImpl();
			case crediteurope: return new DeviceDaoImpl();
			case psp: return new DeviceDaoImpl();
			case ow_dynamic: return new DeviceDaoImpl();
			default: return new DeviceDaoImpl();
		}
	}

	/**
	 * mc and psp each get their own package's KeyDAOImpl; every other client falls back to the
	 * gpb-package class.
	 */
	@Bean(name = "keyDao")
	public BaseKeyDAOImpl getKeyDAO() {
		switch (client) {
			case gpb: return new KeyDAOImpl();
			case mc: return new com.alterel.tm.kdh.impl.dao.mc.KeyDAOImpl();
			case tinkoff: return new KeyDAOImpl();
			case crediteurope: return new KeyDAOImpl();
			case psp: return new com.alterel.tm.kdh.impl.dao.psp.KeyDAOImpl();
			case ow_dynamic: return new KeyDAOImpl();
			default: return new KeyDAOImpl();
		}
	}

	/**
	 * Only mc has its own DTS importer; the rest share the gpb-package DTSImporter.
	 */
	@Bean(name = "dtsImporter")
	public OnlineFileImporter getDTSImporter() {
		switch (client) {
			case gpb: return new DTSImporter();
			case mc: return new com.alterel.tm.kdh.impl.importer.mc.DTSImporter();
			case tinkoff: return new DTSImporter();
			case crediteurope: return new DTSImporter();
			case psp: return new DTSImporter();
			case ow_dynamic: return new DTSImporter();
			default: return new DTSImporter();
		}
	}

	/**
	 * Same split as getDTSImporter: mc-package importer for mc, gpb-package UCMSImporter for
	 * everyone else.
	 */
	@Bean(name = "ucmsImporter")
	public OnlineFileImporter getUCMSImporter() {
		switch (client) {
			case mc: return new com.alterel.tm.kdh.impl.importer.mc.UCMSImporter();
			case gpb: return new UCMSImporter();
			case tinkoff: return new UCMSImporter();
			case crediteurope: return new UCMSImporter();
			case psp: return new UCMSImporter();
			case ow_dynamic: return new UCMSImporter();
			default: return new UCMSImporter();
		}
	}

	/**
	 * mc and psp get their own TMK importers; the remaining clients get the gpb-package one.
	 */
	@Bean(name = "tmkKeyImporter")
	public OnlineFileImporter getTMKKeyImporter() {
		switch (client) {
			case mc: return new com.alterel.tm.kdh.impl.importer.mc.TMKKeyImporter();
			case gpb: return new TMKKeyImporter();
			case tinkoff: return new TMKKeyImporter();
			case psp: return new com.alterel.tm.kdh.impl.importer.psp.TMKKeyImporter();
			case crediteurope: return new TMKKeyImporter();
			case ow_dynamic: return new TMKKeyImporter();
			default: return new TMKKeyImporter();
		}
	}

	@Bean(name = "defaultValuesDatabaseManager")
	public DefaultValuesDatabaseManager getDefaultValuesDatabaseManager() {
		// Each client passes its own pair of constructor strings; demo and alterel reach default and
		// get the "Host"/"FIID" pair.
		switch (client) {
			case gpb: return new DefaultValuesDatabaseManagerImpl("Alpha Host", "ALPHA");
			// The mc implementation is the only one built without constructor strings.
			case mc: return new com.alterel.tm.kdh.impl.dao.mc.DefaultValuesDatabaseManagerImpl();
			case tinkoff: return new DefaultValuesDatabaseManagerImpl("Beta", "Beta");
			case crediteurope: return new DefaultValuesDatabaseManagerImpl("Gamma", "Gamma");
			case psp: return new com.alterel.tm.kdh.impl.dao.psp.DefaultValuesDatabaseManagerImpl("PSP", "PSP");
			// ow_dynamic reuses the psp-package class and differs from psp only in the strings it
			// passes.
			case ow_dynamic: return new com.alterel.tm.kdh.impl.dao.psp.DefaultValuesDatabaseManagerImpl("OW", "OW");
			default: return new DefaultValuesDatabaseManagerImpl("Host", "FIID");
		}
	}


	/**
	 * Tells the base license checker that KDHPermissions is the permission class this product
	 * requires.
	 */
	protected Class<? extends LicensePermissions.LicensePermission> getBaseProductPermission() {
		return LicensePermissions.KDHPermissions.class;
	}

	/**
	 * Returns null rather than an empty list, so no optional permission classes are declared.
	 */
	protected List<Class<? extends LicensePermissions.LicensePermission>> getOptionalProductPermissions() {
		return null;
	}

	/**
	 * A null argument also fails the instanceof test and yields false; only a
	 * KDHPermissions.Permissions value is consulted, through its isAllow flag.
	 */
	protected <T extends LicensePermissions.LicensePermission.AbstractPermissions> boolean checkBasePermissionExists(T basePermission) {
		if (!(basePermission instanceof LicensePermissions.KDHPermissions.Permissions)) {
			return false;
		}

		return ((LicensePermissions.KDHPermissions.Permissions) basePermission).isAllow();
	}

	/**
	 * super.initialize must run first so that getLicense reflects the loaded license. The client
	 * id from the license's KDH feature is mapped through Client.getClient, so id 4 selects psp.
	 * An id the enum lacks throws IllegalArgumentException out of this method.
	 */
	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		super.initialize();

		if (getLicense() != null) {
			LicensePermissions.KDHPermissions perm = getLicense().getFeaturePermissions(LicenseBaseInfo.LicenseFeature.KDH);
			client = Client.getClient(perm.getPermissions().getClientId());
		} else {
			client = Client.demo;
		}
	}

	/**
	 * Null means not yet read; once set, the cached value is returned without reading the manifest
	 * again.
	 */
	private String productVersion;
	private Date releaseDate;

	public String getProductVersion() {
		if (productVersion != null) {
			return productVersion;
		}

		// The local variable shadows the field, so the null test below checks the manifest value,
		// not the cache.
		String productVersion = ManifestUtil.getManifestInfo("X-ALTEREL-Product-Version");
		String valueBuildVersion = ManifestUtil.getManifestInfo("X-ALTEREL-Build-Version");

		// Product "3.1" with build "45" gives "3.1.45". A missing product entry caches "Unknown".
		// A missing build entry alone is formatted as the text "null".
		return this.productVersion = productVersion == null ? "Unknown" : String.format("%s.%s", productVersion, valueBuildVersion);
	}

	public Date getReleaseDate() {
		if (releaseDate != null) {
			return releaseDate;
		}

		String dateStr = ManifestUtil.getManifestInfo("X-ALTEREL-Product-Release-Date");
		// A missing entry is not cached, so every later call reads the manifest again.
		if (dateStr == null)
			return null;
		try {
			// Expects four-digit year, month and day separated by dashes. A failed parse is logged
			// and returns null without caching, so the next call retries.
			return releaseDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
		} catch (ParseException e) {
			logger.error("error get RELEASE DATE ", e);
			logger.error("run mvn clean install ");
			return null;
		}
	}

	/**
	 * Returns a new empty list on every call; the same holds for getDatabaseDrivers.
	 */
	public Collection<ModuleBundleInfo> getProductBundles() {
		return new ArrayList<>();
	}

	public Collection<ModuleBundleInfo> getDatabaseDrivers() {
		return new ArrayList<>();
	}

	/**
	 * Maps the numeric client id carried in the license to a client; demo is 0, the others run 1
	 * to 6, and alterel is 255.
	 */
	enum Client {

		demo (0),
		mc (1),
		gpb (2),
		tinkoff (3),
		psp (4),
		ow_dynamic (5),
		crediteurope (6),
		alterel (255);

		private int licId;

		Client(int licId) {
			this.licId = licId;
		}

		/**
		 * Linear scan over all constants; an id with no match, such as 7, throws instead of
		 * falling back to demo.
		 */
		public static Client getClient(int licId) {
			for (Client c: Client.values()) {
				if (c.licId == licId) {
					return c;
				}
			}

			throw new IllegalArgumentException("Unknown client id in license: " + licId);
		}
	}
}
