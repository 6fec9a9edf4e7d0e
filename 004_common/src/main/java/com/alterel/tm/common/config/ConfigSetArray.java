/*
 * Models a repeating table of configuration rows, where each row holds one clone of every column
 * template. Rows are stored under numbered keys made of item id, row number and column id, such as
 * "ports.1.num" and "ports.2.num". Reading rebuilds the rows from 1 upward. Saving first removes
 * every key under the item id and then renumbers the rows from 1. In between, add, delete and get
 * edit the in-memory rows, and column metadata comes from the templates.
 */
package com.alterel.tm.common.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigSetArray extends BaseConfigValue {

    /**
     * Column templates: they define the column order, ids, titles and units, and the starting
     * values of new rows.
     */
    protected BaseScalarConfigValue<?>[] defaultValues;
    protected List<List<BaseScalarConfigValue<?>>> values;

    public ConfigSetArray(String itemId, String title, BaseScalarConfigValue<?>[] defaultValues) {
        super(itemId, title);
        this.defaultValues = defaultValues;
        values = new ArrayList<>();
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#readConfigValue(java.lang.String, java.util.Properties)
     */
    @Override
    public void readConfigValue(String prefix, Properties properties) {
        // Rows are read from 1 upward until the first row with no stored keys or with a column
        // that has no value, even after a default; any later rows are ignored.
        values = new ArrayList<>();
        // Row numbers start at 1, matching saveConfigValue.
        int i = 1;
        while(true) {
            String pfx = (prefix == null ? "" : prefix) + getItemId() + "." + i + ".";
            List<BaseScalarConfigValue<?>> row = new ArrayList<>();
            boolean rowStored = false;
            // Any key under the row prefix counts, so a row with only some columns stored is still
            // read, with defaults for the rest.
            for(Object key : properties.keySet()) {
                if(key.toString().startsWith(pfx)) {
                    rowStored = true;
                    break;
                }
            }
            if(!rowStored) {
                return;
            }
            for(BaseScalarConfigValue<?> column : defaultValues) {
                // Each row gets its own clones, so reading never changes the templates.
                BaseScalarConfigValue<?> item = column.clone();
                item.readConfigValue(pfx, properties);
                // A column whose template has a non-null default does not end the loop by itself;
                // a row with no stored keys does.
                if(item.getValue() == null) {
                    //Row is not complete, set of subgroups is ended
                    return;
                }
                row.add(item);
            }
            values.add(row);
            i++;
        }
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#saveConfigValue(java.lang.String, java.util.Properties)
     */
    @Override
    public void saveConfigValue(String prefix, Properties properties) {
        String pfx = (prefix == null ? "" : prefix) + getItemId() + ".";
        //Remove old values
        for(Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator(); it.hasNext();) {
            if(it.next().getKey().toString().startsWith(pfx)) {
                it.remove();
            }
        }
        //Write everything
        int i = 1;
        for(List<BaseScalarConfigValue<?>> row : values) {
            pfx = (prefix == null ? "" : prefix) + getItemId() + "." + i + ".";
            for(BaseScalarConfigValue<?> value : row) {
                value.saveConfigValue(pfx, properties);
            }
            i++;
        }
    }

    public int size() {
        return values.size();
    }

    public List<BaseScalarConfigValue<?>> get(int index) {
        return values.get(index);
    }

    public void delete(int index) {
        values.remove(index);
    }

    /**
     * New cells are clones of the templates, so they start with the template values and owner;
     * index follows List.add, so passing values.size() appends.
     */
    public List<BaseScalarConfigValue<?>> add(int index) {
        List<BaseScalarConfigValue<?>> row = new ArrayList<>();
        for(BaseScalarConfigValue<?> column : defaultValues) {
            BaseScalarConfigValue<?> item = column.clone();
            row.add(item);
        }
        values.add(index, row);
        return row;
    }

    /* (non-Javadoc)
     * @see com.alterel.tm.common.config.BaseConfigValue#setOwner(com.alterel.tm.common.config.ConfigurableModule)
     */
    @Override
    void setOwner(ConfigurableModule owner) {
        super.setOwner(owner);
        // Templates get the owner too, so rows added later from their clones carry it.
        for(BaseScalarConfigValue<?> v : defaultValues) {
            v.setOwner(owner);
        }
        for(List<BaseScalarConfigValue<?>> row : values) {
            for(BaseScalarConfigValue<?> v : row) {
                v.setOwner(owner);
            }
        }
    }

    public List<BaseScalarConfigValue<?>> add() {
        return add(values.size());
    }

    @Override
    public ConfigSetArray clone() {
        List<List<BaseScalarConfigValue<?>>> newArray = new ArrayList<>();
        for(List<BaseScalarConfigValue<?>> row : values) {
            List<BaseScalarConfigValue<?>> newRow = new ArrayList<>();
            for(BaseScalarConfigValue<?> v : row) {
                newRow.add(v.clone());
            }
            newArray.add(newRow);
        }
        // The copy shares the template array with this one, while each row cell is cloned.
        ConfigSetArray result = new ConfigSetArray(itemId, title, defaultValues);
        result.values = newArray;
        result.setOwner(owner);
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseScalarConfigValue<?>> T getConfigItem(int n, String id) {
        int i = 0;
        // The column index comes from the template ids and row n is then indexed with it; an
        // unknown id throws IllegalArgumentException, and a row number out of range throws from
        // List.get.
        for(i = 0;i<defaultValues.length && !defaultValues[i].itemId.equals(id);i++) {}
        if(i == defaultValues.length) {
            throw new IllegalArgumentException("Config item "+id+" not found in "+itemId);
        }
        return (T) values.get(n).get(i);
    }

    public int getColumnsCount() {
        return defaultValues.length;
    }

    public String getColumnTitle(int n) {
        return defaultValues[n].getTitle();
    }

    public String getColumnUnits(int n) {
        return defaultValues[n].getUnits();
    }
}
