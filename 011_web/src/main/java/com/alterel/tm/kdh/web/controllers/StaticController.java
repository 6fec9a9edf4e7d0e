package com.alterel.tm.kdh.web.controllers;

import com.alterel.tm.common.info.ProductInformation;
import com.alterel.tm.common.lic.CommonLicenseChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.util.StringUtils;

@Controller
public class StaticController extends BaseController {


  /**
   * Controller constructor.
   *
   * @param licenseChecker      the KDH license checker to use
   * @param productInformation  information about the product, e.g. version and time stamp of release or build
   */
  @Autowired
  public StaticController(@Qualifier("WebAppFeatures") CommonLicenseChecker licenseChecker,
      @Qualifier("WebAppFeatures") ProductInformation productInformation) {
    super(licenseChecker, productInformation);
  }

  /**
   * Main page.
   *
   * @return Name of JSP Page
   */
  @RequestMapping("/")
  public String index(Model m) {
    processMeta(m);
    return "index";
  }

  /**
   * Login page.
   *
   * @return Name of JSP Page
   */
  @RequestMapping("/login/")
  public String login(Model m) {
    processMeta(m);
    return "login";
  }

  /**
   * References page.
   *
   * @param m the model
   * @return name of the page
   */
  @RequestMapping("/references/")
  public String references(Model m) {
    processMeta(m);
    return "references";
  }

  /**
   * Zone master key page.
   *
   * @param m the model
   * @return name of the page
   */
  @RequestMapping("/zmk/")
  public String zmk(Model m) {
    processMeta(m);
    return "zmk";
  }

  /**
   * Terminal master key page.
   *
   * @param m the model
   * @return name of the page
   */
  @RequestMapping("/tmk/")
  public String tmk(Model m) {
    processMeta(m);
    return "tmk";
  }

  /**
   * Devices page.
   *
   * @param m the model
   * @return name of the page
   */
  @RequestMapping("/devices/")
  public String devices(Model m) {
    processMeta(m);
    return "devices";
  }

  /**
   * Users page.
   *
   * @param m the model
   * @return name of the page
   */
  @RequestMapping("/users/")
  public String users(Model m) {
    processMeta(m);
    return "users";
  }

  /**
   * Certificate page.
   * @param m the model
   * @return name of the page
   */
  @RequestMapping("/certs/")
  public String certs(Model m) {
    processMeta(m);
    return "certs";
  }

  /**
   * For the loading overlays in the AngularJS app.
   *
   * @return name of the page
   */
  @RequestMapping("/kdhAjaxLoader.html")
  public String kdhAjaxLoader() {
    return "kdhAjaxLoader";
  }

  /**
   * Generic handler for partials.
   * @param partialName name of the partial file, without suffix
   * @return name of the page
   */
  @RequestMapping("/partials/{partialName}.html")
  public String getPartial(@PathVariable("partialName") String partialName)
      throws UnsupportedEncodingException {
    // the resolved view name has to stay inside the partials folder
    final String viewName = "partials/" + URLDecoder.decode(partialName, "utf8");
    final String normalized = StringUtils.cleanPath(viewName);
    // cleanPath collapses "a/../" segments. Any leftover ".." or a path outside partials/ yields
    // 404.
    if (!normalized.startsWith("partials/") || normalized.contains("..")) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    }
    // Returns the uncleaned name, which has passed the check above.
    return viewName;
  }

  /**
   * Returns the branding logo if available.
   *
   * @param response the response for setting the HTTP status (404 or whatever status code is needed)
   * @return the logo
   */
  @RequestMapping(value = "/branding/logo/", produces = MediaType.IMAGE_PNG_VALUE)
  @ResponseBody
  public byte[] getBrandingLogo(final HttpServletResponse response) {
    // Branding needs both a license and its branding; either missing gives 404.
    if (licenseChecker.getLicense() != null && licenseChecker.getLicense().getBranding() != null) {
      //cache the result for 1h
      response.setHeader("Cache-Control", "max-age=3600");
      return licenseChecker.getLicense().getBranding().getLogo();
    } else {
      //return 404 if nothing could be found
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      // An empty body is returned with the 404 status.
      return new byte[0];
    }
  }
}
