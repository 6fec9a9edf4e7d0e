/*
 * Serves the web client's feature flags as one JSON object. On each GET it reads the two host
 * flags from the AppFeatureService bean qualified "WebAppFeatures" and the e-mail retry flag from
 * NotificationService. It packs the three flags into Config and serializes it through the
 * inherited JSONService. Nothing is cached here; the services are asked again on every request.
 * Errors fall through to the handlers in APIBaseController.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.NotificationService;
import com.alterel.tm.kdh.web.service.JSONService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/configs")
public class APIConfigController extends APIBaseController {

    private static final Logger logger = LoggerFactory.getLogger(APIConfigController.class);
    private final AppFeatureService appFeatureService;
    private final NotificationService notificationService;

    @Autowired
    public APIConfigController(JSONService jsonService,
                               @Qualifier("WebAppFeatures") AppFeatureService appFeatureService,
                               NotificationService notificationService) {
        super(jsonService);
        this.appFeatureService = appFeatureService;
        this.notificationService = notificationService;
    }

    @RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    String getAll() {
        // Argument order must match the Config constructor: isHostFiidSupported,
        // isHostStopRetrySupported, then isEMailRetryEnabled. All three are booleans, so a swapped
        // order would still compile and would silently mislabel the flags in the JSON.
        return jsonService.toJSON(new Config(
                appFeatureService.isHostFiidSupported(),
                appFeatureService.isHostStopRetrySupported(),
                notificationService.isEMailRetryEnabled()));
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    // Fields are read only through JSON serialization.
    private static class Config {

        private boolean hostFiidSupported;
        private boolean hostStopRetrySupported;
        private boolean emailRetryEnabled;

        public Config(boolean hostFiidSupported, boolean hostStopRetrySupported, boolean emailRetryEnabled) {
            this.hostFiidSupported = hostFiidSupported;
            this.hostStopRetrySupported = hostStopRetrySupported;
            this.emailRetryEnabled = emailRetryEnabled;
        }

    }

}
