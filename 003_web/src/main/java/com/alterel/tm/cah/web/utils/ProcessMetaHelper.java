/*
 * Adds the product version and release date to a Spring MVC view model so pages can show them. The
 * two overloads put identical attributes, one into a Model and one into a ModelAndView.
 */
package com.alterel.tm.cah.web.utils;

import com.alterel.tm.common.info.ProductInformation;

import java.text.DateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.ui.Model;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ProcessMetaHelper {
    private final Logger                logger = LoggerFactory.getLogger(getClass());
    private final ProductInformation    productInformation;

    @Autowired
    public ProcessMetaHelper(ProductInformation productInformation) {
        this.productInformation = productInformation;
    }
    
    public void processMeta(Model model) {
        model.addAttribute("version", productInformation.getProductVersion());
        // The date uses the short style of the locale bound to the current request thread, so the
        // same release date can render differently for users with different locales.
        model.addAttribute("releaseDate",
                DateFormat.getDateInstance(DateFormat.SHORT, LocaleContextHolder.getLocale())
                        .format(productInformation.getReleaseDate()));
    }

    public void processMeta(ModelAndView model) {
        model.addObject("version", productInformation.getProductVersion());
        model.addObject("releaseDate",
                DateFormat.getDateInstance(DateFormat.SHORT, LocaleContextHolder.getLocale())
                        .format(productInformation.getReleaseDate()));
    }
}
