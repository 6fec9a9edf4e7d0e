/*
 * Shows and updates two configuration values, queue_size and minimum_days_exparied, which are
 * stored through ConfigurationService. A GET on /settings/ reads both values into the model along
 * with version and release-date metadata, then renders the settings view. A POST checks that both
 * values are non-empty integers, saves them, and redirects back to the GET. Format problems raise
 * WrongRequestFormatException, which the local handler turns into a 400 JSON message; SQLException
 * from the service is declared and not handled here.
 */
package com.alterel.tm.cah.web.controller;

import com.alterel.tm.cah.core.interfaces.ConfigurationService;
import com.alterel.tm.cah.web.exception.MessageResponse;
import com.alterel.tm.cah.web.exception.WrongRequestFormatException;
import com.alterel.tm.cah.web.service.JSONService;
import com.alterel.tm.cah.web.utils.ProcessMetaHelper;
import com.alterel.tm.common.info.ProductInformation;

import java.sql.SQLException;
import java.text.DateFormat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/settings")
public class ConfigurationController {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationController.class);
	
	private final ProductInformation productInformation;
	private final JSONService jsonService;
	private final ConfigurationService configurationService;
	private final ProcessMetaHelper processMetaHelper;
	
	@Autowired
	public ConfigurationController(JSONService jsonService, ConfigurationService configurationService,
			ProductInformation productInformation, ProcessMetaHelper processMetaHelper) {
		this.jsonService = jsonService;
		this.configurationService = configurationService;
		this.productInformation = productInformation;
		this.processMetaHelper = processMetaHelper;
	}
	
	@RequestMapping(value = "/", method = RequestMethod.GET)
    public String index(Model model) throws SQLException {
		// The local version and release-date attributes are added before the two values, and
		// ProcessMetaHelper runs last, after both values are in the model.
		processMeta(model);
		String queueSize = configurationService.loadConfigValueByName("queue_size");
		model.addAttribute("queue_size", queueSize);
		String minimumDaysExparied = configurationService.loadConfigValueByName("minimum_days_exparied");
		model.addAttribute("minimum_days_exparied", minimumDaysExparied);
		processMetaHelper.processMeta(model);
		return "settings";
	}
	
	@RequestMapping(value = "/", method = RequestMethod.POST)
    public String updateConfigParam(@RequestParam("queue_size") String queueSize, @RequestParam("minimum_days_exparied") String minimumDaysExparied) throws WrongRequestFormatException, SQLException{

		// Both fields are checked for emptiness before any parsing, so an empty value gets its own
		// message rather than a NumberFormatException text.
		if (StringUtils.isEmpty(queueSize)) {
			throw new WrongRequestFormatException("Parameter queue size empty");
		}
		if (StringUtils.isEmpty(minimumDaysExparied)) {
			throw new WrongRequestFormatException("Parameter minimum days Exparied empty");
		}
		try {
			// The parsed values are discarded; parsing only proves that each string is a whole
			// number in int range with no surrounding spaces. For example, "12" and "-3" pass,
			// while "1.5", " 12" and "3000000000" fail.
			Integer.valueOf(queueSize);
			Integer.valueOf(minimumDaysExparied);
		} catch (NumberFormatException e) {
			throw new WrongRequestFormatException(e.getMessage(), e);
		}

		// Nothing is saved unless both values pass, and the original strings are stored, not the
		// parsed numbers.
		configurationService.saveOrUpdateConfigValue("queue_size",queueSize);
		configurationService.saveOrUpdateConfigValue("minimum_days_exparied", minimumDaysExparied);
		return "redirect:/settings/";
	}
	
	protected void processMeta(Model model) {
		// The release date is formatted in SHORT style for the current request locale taken from
		// LocaleContextHolder.
		model.addAttribute("version", productInformation.getProductVersion());
		model.addAttribute("releaseDate", DateFormat.getDateInstance(DateFormat.SHORT, LocaleContextHolder.getLocale()).format(productInformation.getReleaseDate()));
	}
	
	/* handling exceptions*/
	@ExceptionHandler(WrongRequestFormatException.class)
	public ResponseEntity<String> wrongRequestFormatExceptionHandler(WrongRequestFormatException exception) {
		logger.warn(exception.getMessage(), exception);
		return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage())), HttpStatus.BAD_REQUEST);	
	}
}
