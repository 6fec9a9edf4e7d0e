/*
 * Looks up localized text in the messages/messages resource bundle for the locale of the current
 * request thread, and can fill placeholders in the found pattern using MessageFormat.
 */
package com.alterel.tm.cah.web;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Вспомогательный класс, позволяющий получить текст локализации, а также
 * форматированную строку (аналог MessageFormat.format)
 */
public class I18n {

    public static String getString(String key) {

        return ResourceBundle.getBundle("messages/messages", LocaleContextHolder.getLocale()).getString(key);
    }

    public static

    String getFormattedString(final String key, Object... arguments) {

        final String messagePattern = ResourceBundle.getBundle(
                "messages/messages",
                LocaleContextHolder.getLocale()).getString(key);
        // Placeholders are replaced by the arguments in order, so the pattern "{0} items" with
        // argument 5 gives "5 items".
        return MessageFormat.format(messagePattern, arguments);
    }

}
