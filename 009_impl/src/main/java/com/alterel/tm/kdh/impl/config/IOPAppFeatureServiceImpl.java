/*
 * Extends the base feature configuration with background daemon beans, picking each daemon class
 * from the same static client field the base class switches on. Most daemons are constructed
 * around the importer from the matching inherited bean method. Because the class is a proxied
 * @Configuration, those calls return the container's existing importer bean rather than a new
 * instance. A daemon and the importer bean it wraps therefore share one importer.
 */
package com.alterel.tm.kdh.impl.config;

import com.alterel.tm.kdh.impl.daemons.DTSDaemon;
import com.alterel.tm.kdh.impl.daemons.DTSImportDaemon;
import com.alterel.tm.kdh.impl.daemons.TMKKeyDaemon;
import com.alterel.tm.kdh.impl.daemons.UCMSDaemon;
import com.alterel.tm.kdh.impl.daemons.mc.TMKKeyImportDaemon;
import com.alterel.tm.kdh.impl.daemons.mc.TwoAssignKeyDaemon;
import com.alterel.tm.kdh.impl.daemons.mc.TwoExpirationDaemon;
import com.alterel.tm.kdh.impl.daemons.mc.UCMSImportDaemon;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("IOPAppFeatures")
public class IOPAppFeatureServiceImpl extends BaseAppFeatureServiceImpl {

	/**
	 * Every client gets DTSImportDaemon; only the importer it wraps varies by client.
	 */
	@Bean(name = "dtsDaemon")
	public DTSDaemon getDTSImportDaemon() {
		return new DTSImportDaemon(getDTSImporter());
	}

	/**
	 * mc uses the imported mc-package UCMSImportDaemon; every other client, including the default
	 * branch, uses the gpb-package one.
	 */
	@Bean(name = "ucmsDaemon")
	public UCMSDaemon getUCMSIMportDaemon() {
		switch (client) {
			case mc: return new UCMSImportDaemon(getUCMSImporter());
			case gpb: return new com.alterel.tm.kdh.impl.daemons.gpb.UCMSImportDaemon(getUCMSImporter());
			case tinkoff: return new com.alterel.tm.kdh.impl.daemons.gpb.UCMSImportDaemon(getUCMSImporter());
			case crediteurope: return new com.alterel.tm.kdh.impl.daemons.gpb.UCMSImportDaemon(getUCMSImporter());
			case psp: return new com.alterel.tm.kdh.impl.daemons.gpb.UCMSImportDaemon(getUCMSImporter());
			case ow_dynamic: return new com.alterel.tm.kdh.impl.daemons.gpb.UCMSImportDaemon(getUCMSImporter());
			default: return new com.alterel.tm.kdh.impl.daemons.gpb.UCMSImportDaemon(getUCMSImporter());
		}
	}

	/**
	 * mc and psp have their own daemon classes; the others fall back to the gpb-package
	 * TMKKeyImportDaemon.
	 */
	@Bean(name = "tmkKeyDaemon")
	public TMKKeyDaemon getTMKKeyImportDaemon() {
		switch (client) {
			case mc: return new TMKKeyImportDaemon(getTMKKeyImporter());
			case gpb: return new com.alterel.tm.kdh.impl.daemons.gpb.TMKKeyImportDaemon(getTMKKeyImporter());
			case tinkoff: return new com.alterel.tm.kdh.impl.daemons.gpb.TMKKeyImportDaemon(getTMKKeyImporter());
			case psp: return new com.alterel.tm.kdh.impl.daemons.psp.TMKKeyImportDaemon(getTMKKeyImporter());
			case crediteurope: return new com.alterel.tm.kdh.impl.daemons.gpb.TMKKeyImportDaemon(getTMKKeyImporter());
			case ow_dynamic: return new com.alterel.tm.kdh.impl.daemons.gpb.TMKKeyImportDaemon(getTMKKeyImporter());
			default: return new com.alterel.tm.kdh.impl.daemons.gpb.TMKKeyImportDaemon(getTMKKeyImporter());
		}
	}

	/**
	 * Returned as InitializingBean. The gpb-package class takes a boolean that is true for two
	 * clients and false for gpb, ow_dynamic and the default branch.
	 */
	@Bean(name = "twoAssignDaemon")
	public InitializingBean getTwoASsignKeyDaemon() {
		switch (client) {
			case mc: return new TwoAssignKeyDaemon();
			case gpb: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoAssignKeyDaemon(false);
			case tinkoff: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoAssignKeyDaemon(true);
			case psp: return new com.alterel.tm.kdh.impl.daemons.psp.TwoAssignKeyDaemon();
			case crediteurope: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoAssignKeyDaemon(true);
			case ow_dynamic: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoAssignKeyDaemon(false);
			default: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoAssignKeyDaemon(false);
		}
	}

	/**
	 * mc and psp get their own expiration daemons, and all remaining clients get the gpb-package
	 * class; none of these constructors take arguments.
	 */
	@Bean(name = "twoExpireDaemon")
	public InitializingBean getTwoExpirationDaemon() {
		switch (client) {
			case mc: return new TwoExpirationDaemon();
			case gpb: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoExpirationDaemon();
			case tinkoff: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoExpirationDaemon();
			case psp: return new com.alterel.tm.kdh.impl.daemons.psp.TwoExpirationDaemon();
			case crediteurope: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoExpirationDaemon();
			case ow_dynamic: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoExpirationDaemon();
			default: return new com.alterel.tm.kdh.impl.daemons.gpb.TwoExpirationDaemon();
		}
	}

}
