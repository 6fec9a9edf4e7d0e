/*
 * Declares sending a coded text notification to one recipient, or to several with optional email
 * formatting.
 */
package com.alterel.tm.common.notify;

import java.util.Collection;

public interface AlarmsNotifier {
    void sendSimpleNotification(Collection<String> recipients, String code, String text, boolean emailFormat);

    void sendSimpleNotification(String recipient, String code, String text);

}
