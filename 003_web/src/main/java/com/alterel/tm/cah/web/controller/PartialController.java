/*
 * Resolves the application's page views: the start page, chosen by the user's authorities; the
 * login page; HTML partials named in the URL; and locale-specific JavaScript files. Partial names
 * are URL-decoded, then checked by isPartialViewName before being returned as view names, with the
 * 404 view as the fallback. The two script endpoints pick a file by the current locale's language
 * and fall back to a default file when the localized one is absent from the classpath.
 */
package com.alterel.tm.cah.web.controller;

import com.alterel.tm.cah.web.utils.ProcessMetaHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.InternalResourceView;

@Controller
public class PartialController {
	private ProcessMetaHelper processMetaHelper;
	
	@Autowired
	public PartialController(ProcessMetaHelper processMetaHelper) {
		this.processMetaHelper = processMetaHelper;
	}
	
	@RequestMapping(value = "/")
    public String index(Model model) {
		processMetaHelper.processMeta(model);

    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    	// The authorities collection's string form is searched for the substring admin, so any
    	// authority whose name contains it sends the user to the users view.
    	String role = auth.getAuthorities().toString();
    	if (role.contains("admin")){
    		return "users";
    	}
    	
        return "index";
    }
	
	/**
	 * The login page that WebSecurityConfig names; the form posts username and password back here.
	 */
	@RequestMapping(value = "/login/", method = RequestMethod.GET)
	public String login(Model model) {
		processMetaHelper.processMeta(model);
		return "login";
	}

	@RequestMapping(value = "/partials/{partialName}.html")
	public String getPartial(@PathVariable("partialName") String partialName ) throws UnsupportedEncodingException {
		// Decoding happens before the check, so encoded forms such as %2F or %2E%2E are judged by
		// what they decode to.
		String viewName = URLDecoder.decode(partialName, "utf8");
		if (!isPartialViewName(viewName)) {
			return "404";
		}
		return viewName;
	}
	
	private static boolean isPartialViewName(String viewName) {
		// A colon is refused so that names such as redirect:x or forward:x never reach the view
		// resolver.
		if (viewName.isEmpty() || viewName.startsWith("/") || viewName.indexOf(':') >= 0
				|| viewName.indexOf('\\') >= 0 || viewName.indexOf('\0') >= 0) {
			return false;
		}
		// The -1 limit keeps trailing empty segments, and a segment is refused only when it is
		// exactly "..": a/../b fails but a..b passes.
		for (String segment : viewName.split("/", -1)) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	@RequestMapping(value = "/resources/js/angular/i18n/index.js", produces = "text/javascript")
    @ResponseBody
    public View getAngularLocaleFile(HttpServletRequest request) {
    	// For a request whose locale language is de, this looks for angular-locale_de.js under
    	// that path on the classpath and otherwise forwards to angular-locale.js.
    	String fileName = "/resources/js/angular/i18n/angular-locale_"+LocaleContextHolder.getLocale().getLanguage()+".js";
    	if(new DefaultResourceLoader().getResource("classpath:"+fileName).exists()) {
	    	return new InternalResourceView(fileName);
    	} else {
    		return new InternalResourceView("/resources/js/angular/i18n/angular-locale.js");
    	}
    }
	
	@RequestMapping(value = "/resources/js/i18n/i18n.js", produces = "text/javascript")
    @ResponseBody
    public View getLocaleFile(HttpServletRequest request) {
    	String fileName = "/resources/js/common/i18n/i18n_"+LocaleContextHolder.getLocale().getLanguage()+".js";
    	if(new DefaultResourceLoader().getResource("classpath:"+fileName).exists()) {
	    	return new InternalResourceView(fileName);
    	} else {
    		return new InternalResourceView("/resources/js/common/i18n/i18n.js");
    	}
    }
}
