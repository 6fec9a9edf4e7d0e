package com.alterel.tm.kdh.web.controllers;

import com.alterel.tm.common.info.ProductInformation;
import com.alterel.tm.common.lic.CommonLicenseChecker;
import com.alterel.tm.kdh.web.service.HistoryService;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for the history page.
 */
@Controller
@RequestMapping("/history/")
public class HistoryController extends BaseController {

  /**
   * Used for both the page links and the page query, so they stay consistent.
   */
  private static final int ITEMS_PER_PAGE = 40;
  private final HistoryService historyService;

  /**
   * Controller constructor. Initialize the service with the injected history
   * service. Injects also the other depending components to the super class.
   * 
   * @param licenseChecker
   *          the injected license checker
   * @param productInformation
   *          information about the product, e.g. version and time stamp of
   *          release or build
   * @param historyService
   *          the injected history service
   */
  @Autowired
  public HistoryController(@Qualifier("WebAppFeatures")
  final CommonLicenseChecker licenseChecker, @Qualifier("WebAppFeatures")
  final ProductInformation productInformation, final HistoryService historyService) {
    super(licenseChecker, productInformation);
    this.historyService = historyService;
  }

  /**
   * Default Controller for GET and POST. The request can contain some
   * parameters for filtering according to device serial number and time range.
   *
   * @param serialNumber
   *          The device serial number to filter the history list,
   *          empty for showing all devices
   * @param timeFrom
   *          Begin time of the time range for filtering in
   *          dd.MM.yyyy format
   * @param timeTo
   *          End time of the time range for filtering in dd.MM.yyyy
   *          format
   * @param page
   *          now page is to be displayed in Table
   * @param m
   *          the model to be updated
   * @return Name of JSP Page
   * @throws SQLException
   *           if an error with the SQL happens while reading the information
   *           from database
   * @throws ParseException
   *           if parameters cannot be parsed (e.g. dates)
   */
  @RequestMapping
  public String index(@RequestParam(required = false)
  final String serialNumber,
      @RequestParam(required = false, value = "timeFrom")
      final String timeFrom,
      @RequestParam(required = false, value = "timeTo")
      final String timeTo,
      @RequestParam(defaultValue = "1")
      final int page, final Model m, HttpServletRequest req)
      throws SQLException, ParseException {
    processMeta(m);
    String sn = serialNumber;
    // If we not have a serial number
    if (StringUtils.isEmpty(sn)) {
      // An empty string becomes null, which the service treats as no serial filter.
      sn = null; // don't filter with serial number
    }

    // Created per request because SimpleDateFormat is not thread-safe. The default lenient parsing
    // accepts out-of-range days.
    final DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    // Covert the parameter timeFrom received from query to data type "Date"
    Date from; // using null for unfiltered date
    if (StringUtils.isBlank(timeFrom)) {
      from = null;
    } else {
      // Parse the string to Date and truncate it to the start of the day
      from = DateUtils.truncate(df.parse(timeFrom), Calendar.DATE);
    }

    // Convert the parameter timeTo received from query to data type "Date"
    Date to; // using null for unfiltered date
    if (StringUtils.isBlank(timeTo)) {
      to = null;
    } else {
      // Parse the string to Date and round it up to the start of the next day
      to = DateUtils.ceiling(df.parse(timeTo), Calendar.DATE);
      // Minus 1 millisecond to get the end of the given day
      to = DateUtils.addMilliseconds(to, -1);
    }

    // Save the pages, entries, numbers of filtered and total entries of log
    // to Model
    m.addAttribute("pages", preparePages(historyService.countEntries(sn, from, to), 
        ITEMS_PER_PAGE, page));
    // The page number goes to the service unchecked, so a page past the end or below 1 depends on
    // its handling.
    m.addAttribute("entries", historyService.getEntries(sn, from, to, page,
        ITEMS_PER_PAGE));
    m.addAttribute("urlWithoutPage", getURLWithoutPage(req));
    m.addAttribute("filtered", historyService.countEntries(sn, from, to));
    // All-null filters count every entry for the unfiltered total.
    m.addAttribute("total", historyService.countEntries(null, null, null));

    // Save the request filter to model for display in the corresponding fields
    // on the page
    m.addAttribute("serialNumber", sn);
    m.addAttribute("timeFrom", timeFrom);
    m.addAttribute("timeTo", timeTo);
    m.addAttribute("pageNum", page);
    return "history";
  }
}
