/*
 * Callback through which ItemView reports a click inside its bounds.
 */
package com.fenrivo.mmo.client;

public interface ItemsContainer {
    void itemClicked(final ItemView itemView);
}
