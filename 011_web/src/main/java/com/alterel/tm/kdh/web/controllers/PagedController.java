/*
 * Base for paged views. It computes a window of up to five page numbers around the current page
 * and the URL prefix that page links are appended to.
 */
package com.alterel.tm.kdh.web.controllers;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PagedController {
  
  protected List<Long> preparePages(final long number, final int numberPerPage, final Integer page) {
  	// Rounds up, e.g. 85 entries at 40 per page gives 3 pages. 0 entries gives 0 pages and an
  	// empty list.
  	final long maxPage = ((long) Math.ceil((double) number / numberPerPage)); 
  	
  	long from;
  	long to;
  	
  	// show at most five page links around the current page
  	if (maxPage <= 5) {
  		from = 1;
  		to = maxPage;
  	} else if (page <= 3) { 
  		from = 1;
  		to = 5;
  	} else if (page + 2 > maxPage) {
  		from = maxPage - 4;
  		to = maxPage;
  	} else {
  		from = page - 2;
  		to = page + 2;
  	}
  	
  	return prepareList(from, to);
  }
  
  private List<Long> prepareList(final long from, final long to) {
  	List<Long> result = new LinkedList<>();
  	
  	for (long i = from; i <= to; i++) {
  		result.add(i);
  	}
  	
  	return result;
  }
  
  protected String getURLWithoutPage(final HttpServletRequest req) {
    String url = req.getRequestURI() + "?" + (req.getQueryString() == null ? "" : req.getQueryString());
    
    // Removes any page=N parameter together with its leading ampersand.
    url = url.replaceAll("&?page=\\d+",  "");
    
    // Ends the prefix with ? or &, so callers can append page=N directly.
    if (!url.endsWith("?")) {
    	url += "&";
    }
    
    return url; 
  }

}
