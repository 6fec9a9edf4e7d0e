/*
 * Holds the items of one configuration file, identified by a group id and by a parent group id
 * used for tree display. Reading and saving hand every top-level item the whole Properties object
 * with no prefix. Assigning an owner or cloning cascades through the items, and subgroups and
 * arrays pass it on to their own children.
 */
package com.alterel.tm.common.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class ConfigSettings implements Cloneable {
    
    /**
     * Internal group id
     */
    protected String groupId;
    
    /**
     * Parent group id. Used to draw groups and subgroups as a tree
     */
    protected String parentGroupId;
    
    /**
     * Config items
     */
    protected List<BaseConfigValue> items;
    
    /**
     * Module that owns this configuration file
     */
    protected ConfigurableModule owner;

    /**
     * Default no-arg constructor to allow to perform reflection creation
     */
    public ConfigSettings() {
	// Used by reflection in ConfigPropertyHolder and in clone; a subclass must fill items here, or
	// reading and cloning fail on the null list.
	super();
    }

    public ConfigSettings(String groupId, String parentGroupId, List<BaseConfigValue> items) {
        super();
        this.groupId = groupId;
        this.parentGroupId = parentGroupId;
        this.items = items;
    }
    
    void setOwner(ConfigurableModule owner) {
        this.owner = owner;
        for(BaseConfigValue i : items) {
            i.setOwner(owner);
        }
    }
    
    public String getParentGroupId() {
        return parentGroupId;
    }
    
    public ConfigurableModule getOwner() {
        return owner;
    }
    
    public String getGroupId() {
        return groupId;
    }
    
    public List<BaseConfigValue> getItems() {
        return items;
    }
    
    public void readPropertyValues(Properties properties) {
        for(BaseConfigValue v : items) {
            v.readConfigValue(null, properties);
        }
    }

    public void savePropertyValues(Properties properties) {
        for(BaseConfigValue v : items) {
            v.saveConfigValue(null, properties);
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public ConfigSettings clone() {
        List<BaseConfigValue> newItems = new ArrayList<>();
        for(BaseConfigValue v : items) {
            newItems.add(v.clone());
        }
        try {
			// The fresh instance comes from the subclass's no-arg constructor, and the fields set
			// next replace whatever it set; a class without an accessible no-arg constructor ends
			// in IllegalStateException.
			ConfigSettings result = getClass().newInstance();
	        result.items = newItems;
	        result.groupId = groupId;
	        result.parentGroupId = parentGroupId;
	        result.owner = owner;
	        return result;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
			throw new IllegalStateException("Clone implementation is unappropriate", e);
		}
    }
    
    public boolean requiresRestart() {
        return false;
    }
    
    @SuppressWarnings("unchecked")
    public <T extends BaseConfigValue> T getConfigItem(String id) {
        // Only top-level items are searched; items inside subgroups or arrays are reached through
        // those items.
        for(BaseConfigValue v : items) {
            if(v.itemId.equals(id)) {
                return (T)v;
            }
        }
        throw new IllegalArgumentException("Config "+id+" not found in "+groupId);
    }
}
