/*
 * Holds the key lifetime settings as a configurable module and fills in missing TMK expiry times.
 * afterPropertiesSet loads the stored settings from the config holder. getConfigSettings hands out
 * a clone, and applyConfigSettings stores a clone and saves it. updateTMKExpireTime does not read
 * these settings: it runs one joined search of tmks and zmks, updates each matching row, then
 * commits once.
 */
package com.alterel.tm.kdh.impl.keyupdater;

import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.config.ConfigSetSubgroup;
import com.alterel.tm.common.config.ConfigSettings;
import com.alterel.tm.common.config.ConfigurableModule;
import com.alterel.tm.common.config.IntConfigValue;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.impl.dao.KDHDatabaseManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Key lifetime settings (check period of the expiry checker, default ZMK lifetime) and the
 * expiry of TMKs: a TMK with no expiry time of its own expires with the ZMK it was delivered
 * under.
 */
@Component(value = "keyExpireExecutor")
public class KeyExpireExecutor implements ConfigurableModule {

    private Logger logger = LoggerFactory.getLogger(KeyExpireExecutor.class);

    /**
     * Getters read values by position: check period, ZMK lifetime, index 0 and 1.
     */
    public static class KeyExpireConfig extends ConfigSettings {

        public KeyExpireConfig() {
            // The single subgroup is added straight after this call, and both getters read it as
            // items.get(0), so nothing may be inserted before it.
            super("config.group.keyExpire", null, new ArrayList<>());
            items.add(new KeyExpireSubgroup());
        }

        /**
         * @return the pause between two checks, in milliseconds
         */
        public long getCheckPeriod() {
            // The stored value is in seconds, so it is scaled to milliseconds; the default 60
            // gives 60000 and the maximum 86400 gives 86400000.
            return 1000L * (Integer) ((ConfigSetSubgroup) items.get(0)).getValues().get(0).getValue();
        }

        public int getZmkExpireDays() {
            // Unlike getCheckPeriod, this value is returned in days with no conversion.
            return (Integer) ((ConfigSetSubgroup) items.get(0)).getValues().get(1).getValue();
        }
    }

    public static class KeyExpireSubgroup extends ConfigSetSubgroup {

        public KeyExpireSubgroup() {
            super("config.group.keyExpire", "config.group.keyExpire", new ArrayList<>());
            // Check period runs from 1 second to 1 day, default 1 minute.
            values.add(new IntConfigValue("keyExpire.checkPeriod", "config.keyExpire.checkPeriod",
                    "config.units.seconds", 60, 1, 24 * 60 * 60));
            // ZMK lifetime runs from 1 day to 10 years, default 1 year.
            values.add(new IntConfigValue("keyExpire.zmkDays", "config.keyExpire.zmkDays",
                    "config.units.days", 365, 1, 3650));
        }
    }

    /**
     * Replaced as a whole by applyConfigSettings rather than changed in place.
     */
    private KeyExpireConfig currentSettings;
    private final ConfigPropertyHolder configHolder;
    private final KDHDatabaseManager dbManager;

    public KeyExpireExecutor(ConfigPropertyHolder configHolder, KDHDatabaseManager dbManager) {
        this.configHolder = configHolder;
        this.dbManager = dbManager;
    }

    @PostConstruct
    public void afterPropertiesSet() {
        // Loads the saved settings for this module. It must run before getConfigSettings, which
        // would otherwise dereference null.
        currentSettings = this.configHolder.getSettings(KeyExpireConfig.class, this);
    }

    /**
     * Gives every TMK that has no expiry time the expiry time of its ZMK; TMKs whose ZMK has none
     * are left as they are. Errors are logged, not thrown.
     */
    public void updateTMKExpireTime() {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // The inner join keeps only TMKs whose zmk_id matches a ZMK row. The condition then
            // keeps TMKs with no expire_time whose ZMK has one, so rows are never overwritten.
            List<MultiTablesColumnValues> rows = adapter.searchWithOneToManyJoins("tmks",
                    Arrays.asList(new JoinCondition(JoinCondition.Type.inner, "zmks",
                            Restriction.equal(new ColumnRef("tmks", "zmk_id"), new ColumnRef("zmks", "__id__")))),
                    Arrays.asList(new ColumnRef("tmks", "__id__"), new ColumnRef("zmks", "__id__"), new ColumnRef("zmks", "expire_time")),
                    Condition.and(Restriction.isNull(new ColumnRef("tmks", "expire_time")),
                            Restriction.isNotNull(new ColumnRef("zmks", "expire_time"))),
                    null, null);
            for (MultiTablesColumnValues row : rows) {
                // Each result row updates one TMK by its id; three matching TMKs give three
                // updates before the single commit below.
                adapter.update("tmks", row.getId("tmks"), new ColumnValues("expire_time", row.getColumnValue("zmks", "expire_time")));
            }
            // One commit covers all updates. If any update throws SQLException, this line is not
            // reached and the error is only logged.
            adapter.commit();
            // Logs only when something changed, so runs that find nothing stay silent.
            if (!rows.isEmpty()) {
                logger.info("Expiry time set for {} TMK(s)", rows.size());
            }
        } catch (SQLException e) {
            logger.error("Error updating TMK expiry times", e);
        }
    }

    @Override
    public ConfigSettings getConfigSettings() {
        return currentSettings.clone();
    }

    @Override
    public void applyConfigSettings(ConfigSettings settings) {
        // Settings of any other type are ignored, leaving both the current settings and the saved
        // copy unchanged.
        if (!(settings instanceof KeyExpireConfig)) {
            return;
        }
        // Keeps a clone rather than the caller's object. The in-memory settings change even if the
        // save below fails.
        currentSettings = (KeyExpireConfig) settings.clone();
        try {
            configHolder.save(currentSettings);
        } catch (IOException e) {
            logger.error("Error saving key expiry configuration", e);
        }
    }

    @Override
    public String getTranslation(String id, Locale locale) {
        // Only ids with the config. prefix are looked up; any other id is returned as its own
        // text.
        if (!id.startsWith("config.")) {
            return id;
        }
        try {
            // getBundle throws MissingResourceException when no bundle exists for the name, and
            // getString throws it for an absent key; the catch covers both by returning the id.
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
