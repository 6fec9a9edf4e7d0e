/*
 * Serves the settings page and its editing actions. The GET handler loads the configuration group
 * tree and also flattens it into a list for the view. Form posts update a group's parameters or
 * add or remove a row, then redirect back to /settings/ with clean=false so the page reloads
 * groups with that flag. The JSON endpoint sets one value and reports any error in the body. Flash
 * attributes carry groupId and errors across a single redirect.
 */
package com.alterel.tm.kdh.web.controllers;

import com.alterel.tm.common.config.ConfigurationException;
import com.alterel.tm.common.info.ProductInformation;
import com.alterel.tm.common.lic.CommonLicenseChecker;
import com.alterel.tm.kdh.web.exceptions.MessageResponse;
import com.alterel.tm.kdh.web.model.config.ConfigError;
import com.alterel.tm.kdh.web.model.config.ConfigSettingsGroupJSON;
import com.alterel.tm.kdh.web.service.ConfigurationService;
import com.alterel.tm.kdh.web.service.JSONService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/settings")
public class ConfigurationController extends BaseController {
  private final JSONService jsonService;
  private ConfigurationService configurationService;

  /**
   * Controller constructor.
   *
   * @param licenseChecker      the KDH license checker to use
   * @param productInformation  information about the product, e.g. version and time stamp of release or build
   * @param jsonService         JSON service
   * @param configurationService configuration service
   */
  @Autowired
  public ConfigurationController(@Qualifier("WebAppFeatures") CommonLicenseChecker licenseChecker,
      @Qualifier("WebAppFeatures") ProductInformation productInformation,
      JSONService jsonService,
      ConfigurationService configurationService) {    
    super(licenseChecker, productInformation);
    this.jsonService = jsonService;
    this.configurationService = configurationService;
  }

  /**
   * Main page.
   *
   * @return Name of JSP Page
   */
  @RequestMapping(value = "/", method = RequestMethod.GET)
  public String index(@RequestParam(value = "clean", required = false, defaultValue = "true") boolean clean,
                      @RequestParam(value = "groupId", required = false) String groupId,
                      final HttpServletRequest request, Model model) {
    // Adds the shared meta attributes (license, version, release date) before the page data.
    processMeta(model);

    // clean is true on a plain GET. The redirecting handlers pass false, except after a successful
    // updateGroup.
    List<ConfigSettingsGroupJSON> groupTree = configurationService.getConfigGroups(clean);
    List<ConfigSettingsGroupJSON> groupList = new ArrayList<>();

    model.addAttribute("groups", groupTree);
    // Pre-order walk: for tree A(B, C(D)), E the list becomes A, B, C, D, E. Both model attributes
    // share the same group objects.
    parseTree(groupTree, groupList);
    model.addAttribute("groupList", groupList);

    // After updateGroup, groupId arrives as a flash attribute instead, already in the model, while
    // this request parameter is null.
    if (StringUtils.isNotBlank(groupId)) {
      model.addAttribute("groupId", groupId);
    }

    return "settings";
  }

  /**
   * allRequestParams holds every submitted parameter, groupId included, and is passed to the
   * service unfiltered.
   */
  @RequestMapping(value = "/", method = RequestMethod.POST)
  public String updateGroup(
      @RequestParam  Map<String,String> allRequestParams,
      @RequestParam(value = "groupId", required = false) String groupId,
      HttpServletRequest request, HttpServletResponse response, Model model,
      RedirectAttributes redirectAttributes) {

    // A null map means the update succeeded. Otherwise it maps identifiers to their errors.
    Map<String, ConfigError> errors = configurationService
        .updateGroupParameters(allRequestParams);

    // As a flash attribute, groupId stays out of the URL and survives only the one redirect.
    if (StringUtils.isNotBlank(groupId)) {
      redirectAttributes.addFlashAttribute("groupId", groupId);
    }

    // On success the redirect has no clean parameter, so index uses its default of true.
    if (errors == null) {
      return "redirect:/settings/";
    }

    // clean goes on the query string (giving /settings/?clean=false), while the error map travels
    // as a flash attribute.
    redirectAttributes.addAttribute("clean", false);
    redirectAttributes.addFlashAttribute("errors", errors);

    return "redirect:/settings/";
  }

  @RequestMapping(value = "/component", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
  @ResponseBody
  public ResponseEntity<String> setConfigValue(@RequestParam("componentId") String componentId,
      @RequestParam("newValue") String newValue,
      HttpServletRequest request) {

    // A null result means the value was accepted.
    ConfigError configError = 
        configurationService.setConfigValue(componentId, newValue);
    
    // The status is always 200. The client tells success from failure by the body: a
    // MessageResponse with empty text, or the serialized ConfigError.
    return new ResponseEntity<>(
        jsonService.toJSON(configError == null ? new MessageResponse("")
            : configError), HttpStatus.OK);
  }
  
  @RequestMapping(value = "/addRow/", method = RequestMethod.POST)
  public String addRow(
      @RequestParam("itemId") String itemId,
      @RequestParam(value = "groupId", required = false) String groupId,
      HttpServletRequest request, 
      RedirectAttributes redirectAttributes) throws ConfigurationException {
    
    // A ConfigurationException from the service propagates out of the handler, and no redirect is
    // sent.
    configurationService.addRow(itemId);
    
    // Unlike updateGroup, this handler puts groupId on the query string, so index reads it as a
    // request parameter.
    redirectAttributes.addAttribute("clean", false);
    
    if (StringUtils.isNotBlank(groupId)) {
      redirectAttributes.addAttribute("groupId", groupId);
    }
    
    return "redirect:/settings/";
  }
  
  @RequestMapping(value = "/removeRow/", method = RequestMethod.POST)
  public String removeRow(
      @RequestParam("itemId") String itemId,
      @RequestParam(value = "groupId", required = false) String groupId,
      @RequestParam("itemIndex") int itemIndex,
      HttpServletRequest request, 
      RedirectAttributes redirectAttributes) throws ConfigurationException {
    
    // itemIndex is bound as an int, so a missing or non-numeric value fails binding before this
    // call.
    configurationService.removeRow(itemId, itemIndex);
    
    redirectAttributes.addAttribute("clean", false);
    
    if (StringUtils.isNotBlank(groupId)) {
      redirectAttributes.addAttribute("groupId", groupId);
    }
    
    return "redirect:/settings/";
  }

  /**
   * Recursion depth equals the tree depth. Null child lists are skipped, but groupTree itself must
   * not be null.
   */
  private void parseTree(List<ConfigSettingsGroupJSON> groupTree,
                                 List<ConfigSettingsGroupJSON> groupList) {
    for (ConfigSettingsGroupJSON group : groupTree) {
      groupList.add(group);
      if (group.getChildGroups() != null) {
        parseTree(group.getChildGroups(), groupList);
      }
    }
  }
}
