/*
 * Holds the key-limit settings as one configurable module. The holder supplies the settings after
 * construction, and the getters on FreeKeyLimitSettings read values by list position.
 * applyConfigSettings swaps in a clone, saves it, and wakes threads waiting on this object's
 * monitor when the minimum count changes. Labels are translated through the config resource
 * bundle.
 */
package com.alterel.tm.kdh.impl.propertyconfig;

import com.alterel.tm.common.config.BaseScalarConfigValue;
import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.config.ConfigSetSubgroup;
import com.alterel.tm.common.config.ConfigSettings;
import com.alterel.tm.common.config.ConfigurableModule;
import com.alterel.tm.common.config.IntConfigValue;
import com.alterel.tm.common.config.StringConfigValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "keyCountConfig")
public class KeyCountConfig implements ConfigurableModule {
    
    private Logger logger = LoggerFactory.getLogger(KeyCountConfig.class);

    /**
     * Settings root with one item, the FreeKeyLimitSubgroup. Each getter casts item 0 and reads a
     * fixed index, so all of them depend on the order in which that subgroup adds its values.
     */
    public static class FreeKeyLimitSettings extends ConfigSettings {

        public FreeKeyLimitSettings() {
            super("config.group.keyLimit", null, new ArrayList<>());
            items.add(new FreeKeyLimitSubgroup());
        }
        
        public String getNotifyEmail() {
            return (String) ((BaseScalarConfigValue<?>) ((ConfigSetSubgroup) items.get(0)).getValues().get(2)).getValue();
        }
        
        public int getMinCount() {
            return (Integer) ((BaseScalarConfigValue<?>) ((ConfigSetSubgroup) items.get(0)).getValues().get(0)).getValue();
        }
        
        public int getMoreCount() {
            return (Integer) ((BaseScalarConfigValue<?>) ((ConfigSetSubgroup) items.get(0)).getValues().get(1)).getValue();
        }

        
        public int getChechHours() {
            return (Integer) ((BaseScalarConfigValue<?>) ((ConfigSetSubgroup) items.get(0)).getValues().get(3)).getValue();
        }
        
        public String[] getCheckedKeys() {
            String keys = (String) ((StringConfigValue) ((ConfigSetSubgroup) items.get(0)).getValues().get(4)).getValue();
            // String.split on an empty string would return one empty element, so this case returns
            // an empty array instead.
            if (keys.isEmpty()) {
                return new String[] {};
            }
            // Surrounding blanks are dropped at each comma, so "A , B,C" gives A, B and C.
            return keys.split("\\s*,\\s*");
        }
    }
    
    public static class KeyCountInfo {
        public int available;
        public int awaited;
        
        public KeyCountInfo(int available,
                int awaited) {
            this.available = available;
            this.awaited = awaited;
        }
    }
    
    /**
     * Adds five values in the order the getters index them: 0 per-host minimum, 1 more-count, 2
     * notify e-mail, 3 check hours, 4 checked keys. Inserting or reordering an entry shifts every
     * getter.
     */
    public static class FreeKeyLimitSubgroup extends ConfigSetSubgroup {
        
        public FreeKeyLimitSubgroup() {
            super("config.group.keyLimit", "config.group.keyLimit", new ArrayList<>());
            values.add(new IntConfigValue("keyLimit.perHost", "config.keyLimit.perHost",
                    null, 0, 0, 10000));
            values.add(new IntConfigValue("keyLimit.moreCount", "config.keyLimit.moreCount",
                    null, 100, 0, 10000));
            // The pattern accepts an empty value, or one or more addresses each optionally
            // followed by a semicolon.
            values.add(new StringConfigValue("keyLimit.notifyEmail", "config.keyLimit.notifyEmail", null,
                    null, 128, "^$|([\\w\\d_\\-\\.]+@[\\w\\d_\\-\\.]+;?)+"));
            this.values.add(new IntConfigValue("keyLimit.checkHours", "config.keyLimit.checkHours",
                    "config.units.hours", 24, 1, 24*7));
            this.values.add(new StringConfigValue("keyLimit.keys", "config.keyExpire.keys",
                    null, "", 128, null));

        }
    }
    
    /**
     * Null until afterPropertiesSet runs; afterwards applyConfigSettings replaces it wholesale
     * inside a synchronized block.
     */
    private FreeKeyLimitSettings currentSettings;
    final ConfigPropertyHolder configHolder;
    
    public KeyCountConfig(ConfigPropertyHolder configHolder) {
        this.configHolder = configHolder;
    }
    
    /**
     * Runs after Spring has built the bean. Any getter called before this point would find
     * currentSettings null.
     */
    @PostConstruct
    public void afterPropertiesSet() {
        currentSettings = (FreeKeyLimitSettings) this.configHolder.getSettings(FreeKeyLimitSettings.class, this);
    }

    @Override
    public ConfigSettings getConfigSettings() {
        // Hands out a clone, so callers edit their own object rather than the live settings.
        return (ConfigSettings) currentSettings.clone();
    }

    @Override
    public void applyConfigSettings(ConfigSettings settings) {
        // Settings of any other class are ignored silently.
        if (!(settings instanceof FreeKeyLimitSettings)) {
            return;
        }
        
        // Read before the swap so that it holds the value from the settings being replaced.
        int oldMinCount = currentSettings.getMinCount();
        
        // The swap holds this object's monitor, the same monitor whose waiters are woken below.
        synchronized (this) {
            currentSettings = (FreeKeyLimitSettings) settings.clone();
        }
        
        try {
            configHolder.save(currentSettings);
        } catch (IOException e) {
            logger.error("Error saving key count configuration", e);
        }
        
        // wake up waiters when the minimal key count has changed
        synchronized (this) {
            // For example, a minimum changing from 0 to 5 calls notifyAll, while an unchanged
            // minimum wakes nobody. notifyAll needs the monitor, which is why this runs inside a
            // synchronized block.
            if (oldMinCount != currentSettings.getMinCount()) {
                notifyAll();
            }
        }
    }

    @Override
    public String getTranslation(String id, Locale locale) {
        // Only ids starting with config. are looked up; any other id comes back unchanged.
        if (!id.startsWith("config.")) {
            return id;
        }
        try {
            return ResourceBundle.getBundle("config", locale).getString(id);
        } catch (MissingResourceException ex) {
            return id;
        }
    }

    @Override
    public String getComponentName() {
        return "com.alterel.tm.kdh";
    }
}
