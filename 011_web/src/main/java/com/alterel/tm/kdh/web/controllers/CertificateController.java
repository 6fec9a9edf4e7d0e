package com.alterel.tm.kdh.web.controllers;

import com.alterel.tm.common.info.ProductInformation;
import com.alterel.tm.common.lic.CommonLicenseChecker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller for the certificate management page.
 */
@RequestMapping("/certs/")
@Controller
public class CertificateController extends BaseController {

  /**
   * Constructor which calls the super constructor for injecting the license checker and product information.
   *
   * @param licenseChecker the license checker
   * @param productInformation product information
   */
  @Autowired
  public CertificateController(@Qualifier("WebAppFeatures")final CommonLicenseChecker licenseChecker,
    @Qualifier("WebAppFeatures")final ProductInformation productInformation) {
    // Both dependencies come from the bean qualified "WebAppFeatures". This controller adds no
    // handlers of its own; "/certs/" is also mapped in StaticController.
    super(licenseChecker, productInformation);
  }

}
