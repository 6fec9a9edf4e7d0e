/*
 * Maps /error/403/ and /error/404/ to the views named 403 and 404 without adding any model data.
 */
package com.alterel.tm.cah.web.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/error/")
public class ExceptionController {
	
	@RequestMapping(value = "403/")
    public String error403(){
    	return "403";
    }
	
	@RequestMapping(value = "404/")
    public String error404(){
    	return "404";
    }
}
