/*
 * Callbacks for building and running entity context menus and for checking whether a pixel is near
 * the hero.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

interface ContextMenuListener {

    void getContextMenu(EntityView sprite);

    void execute(EntityView sprite, int option);

    boolean isNearHero(V2d pixel);
}
