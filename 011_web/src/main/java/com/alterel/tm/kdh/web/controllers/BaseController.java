package com.alterel.tm.kdh.web.controllers;

import com.alterel.tm.common.info.ProductInformation;
import com.alterel.tm.common.lic.CommonLicenseChecker;

import java.text.DateFormat;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.ui.Model;

/**
 * This is the common base controller class. it provides a constructor which
 * contains common parts of the other constructors and some helper methods for
 * writing meta data into the model.
 */
public class BaseController extends PagedController{
  /**
   * The license checker which contains methods for getting the available functionality, depending on the current
   * license.
   */
  protected final CommonLicenseChecker licenseChecker;

  /**
   * Information about the product, e.g. version and time stamp of the build or release.
   */
  private final ProductInformation productInformation;

  /**
   * Constructor for injecting the license checker and the information about the product.
   *
   * @param licenseChecker the license checker to inject
   * @param productInformation Information about the product, e.g. version and timestamp of release/build
   */
  public BaseController(final CommonLicenseChecker licenseChecker, final ProductInformation productInformation) {
    this.licenseChecker = licenseChecker;
    this.productInformation = productInformation;
  }

  /**
   * Writes some meta data into the model is is needed by all views.
   *
   * @param m the model
   */
  protected void processMeta(final Model m) {
    // The license is read again on each call; a null license means no branding and hasLicense
    // false.
    boolean hasBranding = licenseChecker.getLicense() != null && licenseChecker.getLicense().getBranding() != null;
    m.addAttribute("hasLicense", licenseChecker.getLicense() != null);
    if (hasBranding) {
      // tradeName is only set when branding exists, so views must handle its absence.
      m.addAttribute("tradeName", licenseChecker.getTradeName());
    }
    m.addAttribute("version", productInformation.getProductVersion());
    // The release date is formatted in the request locale's SHORT style, so its appearance varies
    // by user.
    m.addAttribute("releaseDate",
        DateFormat.getDateInstance(DateFormat.SHORT, LocaleContextHolder.getLocale())
          .format(productInformation.getReleaseDate()));
  }
}
