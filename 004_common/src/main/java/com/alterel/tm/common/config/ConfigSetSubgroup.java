/*
 * Groups scalar items to be shown together while storing them flat. Reading and saving pass the
 * caller's prefix through unchanged, so each item's key is that prefix plus its own id and the
 * subgroup id never appears in a key. Lookup by id, deep copy and owner assignment all walk the
 * same item list.
 */
package com.alterel.tm.common.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigSetSubgroup extends BaseConfigValue {

    protected List<BaseScalarConfigValue<?>> values;

    public ConfigSetSubgroup(String itemId, String title, List<BaseScalarConfigValue<?>> values) {
        super(itemId, title);
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T getConfigItem(String id) {
        for(BaseScalarConfigValue<?> v : values) {
            if(v.getItemId().equals(id)) {
                return (T)v;
            }
        }
        throw new IllegalArgumentException("Item "+id+" not found in subgroup "+getItemId());
    }

    public List<BaseScalarConfigValue<?>> getValues() {
        // Returns the live list, so changes made through it affect this subgroup.
        return values;
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#readConfigValue(java.lang.String, java.util.Properties)
     */
    @Override
    public void readConfigValue(String prefix, Properties properties) {
        for(BaseScalarConfigValue<?> v : values) {
            v.readConfigValue(prefix, properties);
        }
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#saveConfigValue(java.lang.String, java.util.Properties)
     */
    @Override
    public void saveConfigValue(String prefix, Properties properties) {
        for(BaseScalarConfigValue<?> v : values) {
            v.saveConfigValue(prefix, properties);
        }
    }

    protected List<BaseScalarConfigValue<?>> cloneValues() {
        ArrayList<BaseScalarConfigValue<?>> newValues = new ArrayList<>();
        for(BaseScalarConfigValue<?> v : values) {
            newValues.add(v.clone());
        }
        return newValues;
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#clone()
     */
    @Override
    public ConfigSetSubgroup clone() {
        // Items are cloned one by one and each clone already carries its source's owner, so only
        // the subgroup's own owner is copied here.
        ConfigSetSubgroup r = new ConfigSetSubgroup(getItemId(), getTitle(), cloneValues());
        r.owner = owner;
        return r;
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#setOwner(com.alterel.tm.common.config.ConfigurableModule)
     */
    @Override
    void setOwner(ConfigurableModule owner) {
        super.setOwner(owner);
        for(BaseScalarConfigValue<?> v : values) {
            v.setOwner(owner);
        }
    }
}
