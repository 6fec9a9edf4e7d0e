/*
 * Base type for every configuration item: it carries the property key, display title and owning
 * module, and leaves to subclasses reading from and writing to a Properties object under an
 * optional key prefix, and deep copying.
 */
package com.alterel.tm.common.config;

import java.util.Properties;

public abstract class BaseConfigValue implements Cloneable {
    
    /**
     * Must be set to module that loaded configuration
     */
    protected ConfigurableModule owner;
    /**
     * Property name in config file
     */
    protected String itemId;
    /**
     * Human-readable config item name
     */
    protected String title;
    
    protected BaseConfigValue(String itemId, String title) {
        super();
        this.itemId = itemId;
        this.title = title;
    }

    /**
     * Package-private so that only the settings and composite items of this package assign the
     * owner, which they cascade down the item tree.
     */
    void setOwner(ConfigurableModule owner) {
        this.owner = owner;
    }
    
    public ConfigurableModule getOwner() {
        return owner;
    }

    public String getItemId() {
        return itemId;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public abstract void readConfigValue(String prefix, Properties properties);
    
    public abstract void saveConfigValue(String prefix, Properties properties);
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public abstract BaseConfigValue clone();
}
