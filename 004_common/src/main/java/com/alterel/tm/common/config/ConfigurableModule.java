package com.alterel.tm.common.config;

import java.util.Locale;

public interface ConfigurableModule {
    
    /**
     * Returns internal name of configurable component
     * @return One-word name
     */
    String getComponentName();
    
    /**
     * Returns configuration settings
     * @return
     */
    ConfigSettings getConfigSettings();
    
    /**
     * Returns a component-specific translation for a key
     * @param key
     * @return Translation string
     */
    String getTranslation(String key, Locale locale);
    
    /**
     * Apply new config values some assign necessary transient params
     * @param newConfig
     */
    void applyConfigSettings(ConfigSettings newConfig);
}
