/*
 * Two version string constants, labelled JS and CSS, both currently 1.2.5.
 */
package com.alterel.tm.kdh.web;

public interface Versions {
  String JS_VERSION = "1.2.5";
  String CSS_VERSION = "1.2.5";
}
