/*
 * Contract for reporting the product's version and release date, and the module bundles and
 * database drivers it includes, each as a ModuleBundleInfo.
 */
package com.alterel.tm.common.info;

import java.util.Collection;
import java.util.Date;

public interface ProductInformation {
	
	public String getProductVersion();
	
	public Date getReleaseDate();
	
	public Collection<ModuleBundleInfo> getProductBundles();

	public Collection<ModuleBundleInfo> getDatabaseDrivers();

}
