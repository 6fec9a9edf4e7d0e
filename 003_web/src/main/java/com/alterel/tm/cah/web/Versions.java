package com.alterel.tm.cah.web;

/**
 * Версии js и css ресурсов
 */
public interface Versions {

    String JS_VERSION = "1.0.0";
    String CSS_VERSION = "1.0.0";
}
