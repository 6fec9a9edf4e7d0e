/*
 * Sends an alarm e-mail listing TMKs with load errors, rendered from a FreeMarker template, to the
 * configured recipients. The template engine is set up once after injection, so `sendNotofication`
 * must not run before `afterPropertiesSet`. A send is skipped when host-stop retries are enabled,
 * when no recipients are configured, or when no error keys are found. Any failure while querying,
 * rendering or sending is logged and not rethrown.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.common.notify.AlarmsNotifier;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.mc.TMK;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.services.TMKService;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.NotificationService;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl;
import com.alterel.tm.kdh.impl.propertyconfig.TWOConfigBean;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "twoEMailNotificationService")
public class TWOEmailNotificationService implements NotificationService {
    private static final Logger LOG = LoggerFactory.getLogger(TWOEmailNotificationService.class);

    /**
     * Built once in afterPropertiesSet and reused for every send; it stays null until that method
     * has run.
     */
    private Configuration templateCfg;

    @Autowired
    protected AppDatabaseManager databaseManager;

    @Autowired
    protected BaseKeyDAOImpl keyDao;

    @Autowired
    protected AppFeatureService appFeatureService;

    @Autowired
    protected TWOConfigBean twoConfigSettings;

    @Autowired
    protected AlarmsNotifier notifier;

    @Autowired
    protected TMKService tmkService;

    /**
     * Template names are resolved relative to this class's package on the classpath.
     * RETHROW_HANDLER makes template errors throw, and sendNotofication then catches and logs
     * them.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        templateCfg = new Configuration(Configuration.VERSION_2_3_28);
        templateCfg.setClassForTemplateLoading(this.getClass(), "email/template/");
        templateCfg.setDefaultEncoding("UTF-8");
        templateCfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    }

    public void sendNotofication() {
        // While retries are active this task sends nothing at all.
        if (isEMailRetryEnabled()) {
            return;
        }
        LOG.debug("Run email notification task.");
        Collection<String> emails = twoConfigSettings.getNotifyEmails();
        if (emails.isEmpty()) {
            return;
        }

        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // Only TKMs whose status is LOAD_ERROR are selected; the other arguments are passed to
            // the TMK service unchanged.
            List<TMK> errorKeys = tmkService.getTMKs(null, null, null, null,
                    null, null, null, TWOKeyStatus.LOAD_ERROR, 2, null, Boolean.TRUE, null, null, null);
            if (errorKeys.isEmpty()) {
                return;
            }
            // The template sees two variables: keyCount, the number of error keys, and tmkList,
            // the keys themselves.
            Map root = new HashMap();
            root.put("keyCount", errorKeys.size());
            root.put("tmkList", errorKeys);
            Template temp = templateCfg.getTemplate("twoErrorTMK.html");
            Writer out = new StringWriter();
            temp.process(root, out);
            notifier.sendSimpleNotification(emails, "Alarm: TWO problem", out.toString(), true);

        } catch (Exception e) {
            // Errors are swallowed here, so a failed send only shows in the log and the caller
            // never sees it.
            LOG.error("Send email notification failed", e);
        }
    }

    public AppDatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public BaseKeyDAOImpl getKeyDao() {
        return keyDao;
    }

    /**
     * Both checks must hold: the host-stop-retry feature must be supported and retries must be
     * enabled in the configuration. If either is false, the method returns false.
     */
    public boolean isEMailRetryEnabled() {
        if (!appFeatureService.isHostStopRetrySupported()) {
            return false;
        }
        return twoConfigSettings.isRetriesEnabled();
    }

}
