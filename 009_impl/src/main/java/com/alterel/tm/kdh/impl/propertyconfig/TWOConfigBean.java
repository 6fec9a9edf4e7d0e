/*
 * Owns the TWO retry settings as a configurable module and lets callers stop or restart TWO
 * processing and e-mail notification for each key. Settings come from the holder once the bean is
 * initialised, and the getters delegate to the TwoRetryGroup inside TwoSettings.
 * applyConfigSettings swaps in a clone and saves it. Each of the four per-key methods opens a
 * database connection, sets one column for that key in tmks, commits, and logs SQL errors rather
 * than rethrowing them.
 */
package com.alterel.tm.kdh.impl.propertyconfig;

import com.alterel.tm.common.config.BaseScalarConfigValue;
import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.config.ConfigSetSubgroup;
import com.alterel.tm.common.config.ConfigSettings;
import com.alterel.tm.common.config.ConfigurableModule;
import com.alterel.tm.common.config.EnumStringConfigValue;
import com.alterel.tm.common.config.IntConfigValue;
import com.alterel.tm.common.config.StringConfigValue;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.services.HostIntegrationService;
import com.alterel.tm.kdh.impl.dao.KDHDatabaseManager;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "twoConfigBean")
public class TWOConfigBean implements ConfigurableModule, InitializingBean,HostIntegrationService {

    /**
     * Holds four values read by position: 0 retry switch, 1 retry period, 2 notify e-mails, 3
     * e-mail retry period. The getters below cast by these indexes, so the add order must stay
     * fixed.
     */
    public static class TwoRetryGroup extends ConfigSetSubgroup {
        public  TwoRetryGroup() {
            super("config.group.two", "config.group.two", new ArrayList<>());
            // Stored as the string false or true rather than as a boolean; isRetriesEnabled
            // compares against "true".
            this.values.add(new EnumStringConfigValue("two.retry.enabled", "config.two.retryEnable",
                    null, "false", Arrays.asList(new EnumStringConfigValue.Value("false", "config.common.no"),
                            new EnumStringConfigValue.Value("true", "config.common.yes"))));
            this.values.add(new IntConfigValue("two.retry.period", "config.two.retryPeriod", 
                    "config.units.seconds", 15, 5, 10 * 60));
            this.values.add(new StringConfigValue("two.retry.notifyEmail", "config.two.notifyEmail",
                    null, null, 128, "^$|([\\w\\d_\\-\\.]+@[\\w\\d_\\-\\.]+;?)+"));
            this.values.add(new IntConfigValue("two.email.retry.period", "config.two.emailRetryPeriod",
                    "config.units.minutes", 60, 1, 24 * 60));
        }
        
        public boolean isRetriesEnabled() {
            // Any stored string other than exactly true counts as disabled.
            return ((String) ((EnumStringConfigValue) this.values.get(0)).getValue()).equals("true");
        }
        
        public int getRetryPeriod() {
            return (Integer) ((IntConfigValue) this.values.get(1)).getValue();
        }
        
        public int getEMailRetryPeriod() {
            return (Integer) ((IntConfigValue) this.values.get(3)).getValue();
        }

        /**
         * Returns an empty list when no addresses are set. Otherwise it splits on semicolons and
         * trims each part, so "one ; two" gives one and two.
         */
        public Collection<String> getNotifyEmails() {
            List<String> r = new ArrayList<String>();
            if (((BaseScalarConfigValue<?>) this.values.get(2)).getValue() == null) {
                return r;
            }
            String[] emails = ((String) ((StringConfigValue) this.values.get(2)).getValue()).split(";");
            if (emails == null || emails.length == 0) {
                return r;
            }
            for (String s : emails) {
                r.add(s.trim());
            }
            return r;
        }

        /**
         * Starts from a fresh group holding default values, then replaces them with cloneValues()
         * and carries the same owner across.
         */
        @Override
        public TwoRetryGroup clone() {
            TwoRetryGroup r = new TwoRetryGroup();
            r.values = cloneValues();
            r.owner = this.owner;
            return r;
        }
    }
    
    /**
     * Settings root with a single item, the TwoRetryGroup, which getRetrySettings reads from
     * position 0.
     */
    public static class TwoSettings extends ConfigSettings {
        
        public  TwoSettings() {
            super("config.group.two", null, new ArrayList<>());
            this.items.add(new TwoRetryGroup());
        }
        
        public TwoRetryGroup getRetrySettings() {
            return (TwoRetryGroup) this.items.get(0);
        }
    }
    
    /**
     * Null until afterPropertiesSet runs; applyConfigSettings replaces it later.
     */
    private TwoSettings twoSettings;

    @Autowired
    private KDHDatabaseManager dbManager;
    
    private Logger logger = LoggerFactory.getLogger(getClass());

    public TWOConfigBean() {
    }

    /**
     * Injected by Spring through the field, or set through setConfigHolder. afterPropertiesSet
     * needs it to be present.
     */
    @Autowired
    private ConfigPropertyHolder configHolder;
    
    public boolean isRetriesEnabled() {
        return twoSettings.getRetrySettings().isRetriesEnabled();
    }

    public int getRetryPeriod() {
        return twoSettings.getRetrySettings().getRetryPeriod();
    }
    
    public int getEMailRetryPeriod() {
        return twoSettings.getRetrySettings().getEMailRetryPeriod();
    }

    public TwoSettings getTwoSettings() {
        return twoSettings;
    }

    public Collection<String> getNotifyEmails() {
        return twoSettings.getRetrySettings().getNotifyEmails();
    }
    
    /**
     * Spring calls this after injection; from then on the getters above can read twoSettings.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        this.twoSettings = (TwoSettings) configHolder.getSettings(TwoSettings.class, this);
    }

    @Override
    public ConfigSettings getConfigSettings() {
        // Hands out a clone, so edits go to a separate object rather than the live settings.
        return (ConfigSettings) twoSettings.clone();
    }

    @Override
    public void applyConfigSettings(ConfigSettings settings) {
        // Settings of any other class are ignored.
        if (!(settings instanceof TwoSettings)) {
            return;
        }
        
        isRetriesEnabled();
        // Taken before the swap so it reflects the settings being replaced.
        Integer oldEMailRetryPeriod = getEMailRetryPeriod();
        
        this.twoSettings = (TwoSettings) settings.clone();
        
        try {
            configHolder.save(twoSettings);
        } catch (IOException e) {
            logger.error("Failed to save TWO settings", e);
        }
        
        isRetriesEnabled();
        // Read after the swap from the new settings, for comparison with the old period.
        Integer  newEMailRetryPeriod = getEMailRetryPeriod();
        
        if (!oldEMailRetryPeriod.equals(newEMailRetryPeriod)) {
        }
    }

    /**
     * Clears two_next_attempt for this key in tmks, commits, and lets try-with-resources close the
     * adapter. A SQLException is logged and not rethrown, so the caller cannot tell whether the
     * update happened.
     */
    public void stopKeyTwoProcessing(long id) {
        try (final DatabaseAdapter dbAdapter = dbManager.openConnection()) {
            dbAdapter.update("tmks", id, new ColumnValues(
                    "two_next_attempt", null));
            dbAdapter.commit();
            logger.info("Key {} TWO processing was manually stopped", id);
        } catch (SQLException ex) {
            logger.error("Database error!", ex);
        }
    }
    
    /**
     * Sets two_next_attempt to the current time instead of null; otherwise works like
     * stopKeyTwoProcessing.
     */
    public void retryKeyTwoProcessing(long id) {
        try (final DatabaseAdapter dbAdapter = dbManager.openConnection()) {
            dbAdapter.update("tmks", id, new ColumnValues(
                    "two_next_attempt", new Timestamp(new Date().getTime())));
            dbAdapter.commit();
            logger.info("Key {} TWO processing was manually re-activated", id);
        } catch (SQLException ex) {
            logger.error("Database error!", ex);
        }
    }
    

    /**
     * Sets the two_email_notify flag for this key in tmks to false, with the same commit and error
     * handling as stopKeyTwoProcessing.
     */
    public void stopEMailNotification(long id) {
        try (final DatabaseAdapter dbAdapter = dbManager.openConnection()) {
            dbAdapter.update("tmks", id, new ColumnValues(
                    "two_email_notify", false));
            dbAdapter.commit();
            logger.info("Key {} TWO processing was manually stopped", id);
        } catch (SQLException ex) {
            logger.error("Database error!", ex);
        }
    }
    
    /**
     * Sets two_email_notify back to true; otherwise works the same as stopEMailNotification.
     */
    public void retryEMailNotification(long id) {
        try (final DatabaseAdapter dbAdapter = dbManager.openConnection()) {
            dbAdapter.update("tmks", id, new ColumnValues(
                    "two_email_notify", true));
            dbAdapter.commit();
            logger.info("Key {} TWO processing was manually re-activated", id);
        } catch (SQLException ex) {
            logger.error("Database error!", ex);
        }
    }

    
    /**
     * Returns the same component name as KeyCountConfig.
     */
    @Override
    public String getComponentName() {
        return "com.alterel.tm.kdh";
    }

    @Override
    public String getTranslation(String id, Locale locale) {
        // Only ids starting with config. are translated; a missing bundle or key falls back to the
        // id itself.
        if (!id.startsWith("config.")) {
            return id;
        }
        try {
            return ResourceBundle.getBundle("config", locale).getString(id);
        } catch (MissingResourceException ex) {
            return id;
        }
    }

    /**
     * Alternative to field injection; it must be called before afterPropertiesSet.
     */
    public void setConfigHolder(ConfigPropertyHolder configHolder) {
        this.configHolder = configHolder;
    }
}
