package com.alterel.tm.kdh.web;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public final class I18n {
  final private static Logger logger = LoggerFactory.getLogger(I18n.class);

  private I18n() {
    //empty
  }

  /**
   * Get the translation for the given key (message is expected to be in the properties bundle under key
   * "messages/messages")
   *
   * @param key Key to desired message
   * @return The value for the key, if no text was found the key itself is returned.
   */
  public static String getString(final String key) {
    try {
      // The bundle is looked up per call with the locale bound to the current request thread, so
      // the same key yields different text per user.
      return ResourceBundle.getBundle("messages/messages", LocaleContextHolder.getLocale()).getString(key);
    } catch (MissingResourceException e) {
      logger.warn(e.getMessage(), e);
      // A missing key falls back to the key itself, so the page shows the raw key rather than
      // failing.
      return key;
    }
  }

  /**
   * Get the translation for the given key (message is expected to be in the properties bundle under key
   * "messages/messages").
   *
   * The associated message has (optional) placeholders which are replaced by the given arguments, e.g.
   *
   * s = I18n.getFormattedString("error_something", "paramForErrorString");
   *
   * @param key Key to desired message
   * @param arguments Arguments to replace place holders
   * @return The value for the key, if no text was found the key itself is returned.
   */
  public static String getFormattedString(final String key, final Object... arguments) {
    try {
      // MessageFormat treats single quotes as escapes, so a message with a literal apostrophe must
      // double it in the bundle.
      return MessageFormat.format(ResourceBundle.getBundle("messages/messages", LocaleContextHolder.getLocale())
          .getString(key), arguments);
    } catch (MissingResourceException e) {
      // A missing key returns the key unformatted; the arguments are dropped.
      logger.warn(e.getMessage(), e);
      return key;
    }
  }
}
