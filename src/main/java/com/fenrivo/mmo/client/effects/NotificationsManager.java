/*
 * Interface for showing a message for a duration and mapping one string to another.
 */
package com.fenrivo.mmo.client.effects;

public interface NotificationsManager {
    void showNotification(String message, int duration);

    String getString(String s);
}
