/*
 * Holds a single typed configuration value stored under one property key, made of the prefix plus
 * the item id. Subclasses supply the text conversion and any validation in setValue. This class
 * keeps the stored value apart from the default, so an unset value reads as the default. On save
 * it writes the effective value, and removes the key when neither value nor default is set.
 */
package com.alterel.tm.common.config;

import java.util.Properties;

public abstract class BaseScalarConfigValue<T> extends BaseConfigValue {

    /**
     * Default value for config item
     */
    protected T defaultValue;

    /**
     * Current value
     */
    protected T value;

    /**
     * Physical units designation (meters, seconds and other)
     */
    protected String units;

    /**
     * Privileges required for user to edit this item
     */
    protected String requiredPrivileges;

    protected BaseScalarConfigValue(String itemId, String title, String units, T defaultValue) {
        super(itemId, title);
        this.units = units;
        this.defaultValue = defaultValue;
    }

    protected BaseScalarConfigValue(String itemId, String title, String units, T defaultValue, String requiredPrivileges) {
        super(itemId, title);
        this.units = units;
        this.defaultValue = defaultValue;
        this.requiredPrivileges = requiredPrivileges;
    }

    protected abstract T deserialize(String value);
    protected abstract String serialize(T value);

    protected T getDefaultValue() {
        return defaultValue;
    }
    
    public T getValue() {
        // A null value means unset, so callers see the default until something is read or set.
        return value == null ? defaultValue : value;
    }
    
    public String getUnits() {
        return units;
    }
    
    public String getRequiredPrivileges() {
        return requiredPrivileges;
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#readConfigValue(java.lang.String, java.util.Properties)
     */
    @Override
    public void readConfigValue(String prefix, Properties properties) {
        // With prefix "ports.1." and item id "num" the key is "ports.1.num"; a null prefix uses
        // the id alone.
        String v = properties.getProperty(prefix == null ? getItemId() : prefix + getItemId());
        if(v == null) {
            // A missing key clears any earlier value, so the item falls back to its default.
            value = null;
        } else {
            value = deserialize(v);
        }
    }
    
    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#saveConfigValue(java.lang.String, java.util.Properties)
     */
    @Override
    public void saveConfigValue(String prefix, Properties properties) {
        String keyName = prefix == null ? getItemId() : prefix+getItemId();
        // The default is written when nothing was set, so defaults end up persisted in the file.
        T v = value == null ? defaultValue : value;
        if(v == null) {
            properties.remove(keyName);
        } else {
            properties.setProperty(keyName, serialize(v));
        }
    }
    
    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#clone()
     */
    @Override
    public abstract BaseScalarConfigValue<T> clone();

    /**
     * Sets value
     * @param newValue
     */
    public void setValue(T newValue) throws ConfigurationException {
        // No checks here; subclasses validate first and then call this.
        value = newValue;
    };
}
