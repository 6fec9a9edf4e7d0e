/*
 * Spring component that binds, under the "cnf" prefix, a map from settings class names to
 * property-file URLs. At startup it loads each URL into a fresh instance of its class and keeps
 * one shared instance per class. Modules fetch their instance through getSettings, which also
 * records the module as owner. save re-reads the file, lays the settings' values over it and
 * stores it back to the URL's file path. Both getSettings and save are synchronized on the holder.
 */
package com.alterel.tm.common.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
@ConfigurationProperties(prefix = "cnf")
public class ConfigPropertyHolder implements InitializingBean {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigPropertyHolder.class);

	private Map<String, String> configFiles;
	private Map<Class<? extends ConfigSettings>, String> configs = new HashMap<>();
	private Map<Class<? extends ConfigSettings>, ConfigSettings> instances = new HashMap<>();

	@Bean
	Map<Class<? extends ConfigSettings>, String> getAppConfigs() throws ClassNotFoundException {
		// Each key must name a class that is a ConfigSettings subtype, or forName or asSubclass
		// throws and startup fails.
		Map<Class<? extends ConfigSettings>, String> result = new HashMap<>(configFiles.size());
		for (Map.Entry<String, String> e : configFiles.entrySet()) {
			result.put(Class.forName(e.getKey().toString()).asSubclass(ConfigSettings.class), e.getValue().toString());
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		for (Map.Entry<Class<? extends ConfigSettings>, String> e : getAppConfigs().entrySet()) {
			configs.put(e.getKey(), e.getValue());
			Properties props = new Properties();
			try (InputStream is = new URL(e.getValue()).openStream()) {
				props.load(is);
			} catch (IOException ioException) {
				// A file that cannot be read is logged and left empty, so every item of that
				// instance starts at its default.
				LOG.warn("Error read config " + e.getValue());
			}
			// The class needs a public no-arg constructor that fills items, since
			// readPropertyValues runs on the new instance right away.
			ConfigSettings s = e.getKey().newInstance();
			s.readPropertyValues(props);
			instances.put(e.getKey(), s);
		}

	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends ConfigSettings> T getSettings(Class<T> clazz, ConfigurableModule ownerModule) {
		ConfigSettings r = instances.get(clazz);
		if (r == null || r.getClass() != clazz) {
			throw new IllegalArgumentException("Config associated with class " + clazz.getName() + " not found");
		}
		// The same instance goes to every caller, and the last owner passed wins.
		r.setOwner(ownerModule);
		return (T) r;
	}

	public void setConfigFiles(Map<String, String> configFiles) {
		this.configFiles = configFiles;
	}

	public synchronized void save(ConfigSettings settings) throws IOException {
		if (!instances.containsKey(settings.getClass()) || !configs.containsKey(settings.getClass())) {
			throw new IllegalArgumentException("Config associated with class " + settings.getClass().getName() + " not found");
		}
		URL url = new URL(configs.get(settings.getClass()));
		Properties props = new Properties();
		// Loading the current file first keeps the keys that the settings do not manage.
		try (InputStream is = url.openStream()) {
			props.load(is);
		}
		settings.savePropertyValues(props);
		try (FileOutputStream os = new FileOutputStream(new File(url.getFile()))) {
			props.store(os, null);
		}
	}
}
