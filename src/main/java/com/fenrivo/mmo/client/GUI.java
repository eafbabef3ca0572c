/*
 * Declares what the client's HUD must offer: relayout on resize, access to the minimap, fire and
 * zoom buttons, gravepack, chat manager and toolbox, notices when windows open or close, and
 * updates for hero and follower life, ammo count and weapon changes, plus opening player and
 * building views.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public interface GUI {
    void resize(V2d screenSize);
    MiniMap getMiniMap();
    com.fenrivo.mmo.client.ui.Button getFireButton();
    void updateMessagesCount(int count, boolean windowOpened);
    void onWindowClosed();
    int getMiniMapBorder();
    boolean close();
    Gravepack getGravepack();

    ChatManager getChatManager();
    Toolbox getToolbox();
    ArrayList<V2d> getJoystickParameters();
    void onChangeWeapon(Item weapon, int pos);
    void setAmmoCount(int count);
    void openPlayerView(EntityView entity, ArrayList<Integer> items, String info);

    int getMargin();
    void openWindow(String windowTag);
    void hideTextInput();
    void updatePlayerLife(int life);
    void onWindowOpened();
    Button getZoomIn();
    Button getZoomOut();
    void showZoomButtons(boolean visible);
    void setHero(EntityView view);
    void fling(V2d direction, V2d position);
    void updateFollowerLife(int idx, int life);
    void openBuildingView(String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials);
    void showEditButton(boolean show);
    void updateSettings(EntityView hero);
}
