/*
 * Lists the calls the client core makes into its host: supplying shared managers, text input and
 * text measurement, zoom, lights and particle effects, opening windows, dialogs and links, and
 * reporting device facts such as platform, FPS, emulator and VPN status. Core classes reach it
 * through GameContext.getGameListener, e.g. FactorIcon asks it for numeric text input.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface GameListener  {

    void registerTiledBackground(TiledBackground tiledBackground);

    /**
     * These four getters are read once by the GameContext constructor, so an implementation must
     * return ready managers before the context is built.
     */
    com.fenrivo.mmo.client.effects.EffectsManager getEffectsManager();

    FilesManager getFilesManager();

    NotificationsManager getNotificationsManager();

    Analytics getAnalytics();

    void onEndGame(String reason);

    void setUserInputParameters(List<V2d> params);

    void zoom(float delta);

    void setTextInputParameters(int height, String font, int color);

    /**
     * The entered text comes back through the listener as a string; FactorIcon passes NUMBER yet
     * still parses it inside a try, ignoring text that is not an integer.
     */
    void showTextInput(TextInputType type, TextInputListener listener, String label, String initialText);

    void hideTextInput();

    boolean isJoystickEnabled();

    V2d getTextInputSize();

    V2f measureText(String text, String font, int size);

    String getUniqueId();

    V2d getVisibleGameWorld();

    String getPlatform();

    void loadEntityPack(EntityView entity, Pack pack);

    void showNavigationBar();

    void openEditMode(HashMap<String, ArrayList<Integer>> unitTypes);

    void addLight(GameLight light);

    void removeLight(GameLight light);

    EditMode getEditMode();

    void editParameter(int uniqueId, V2d size, String value);

    /**
     * removeParticleEffect takes only a position, not the id given here, to pick the effect.
     */
    void addParticleEffect(String name,int id, EntityView entity, V2d position, V2f destination, int timeOrSpeed,boolean background, Runnable onFinish);

    void removeParticleEffect(V2d position);


    void openLink(String url);

    void toggleChatWindow();

    int getFPS();

    void editColorMatrix();

    void askForReview();

    boolean showEntity(int id, String name, String description);

    void addChatMessage(String sender, String message, int channel);

    void openShopView(GameContext ctx, EntityViewListener entityViewListener, UIWindowListener uiWindowListener, ClientItemManager itemManager, long gold, ArrayList<Integer> backpackItemIds, ArrayList<Integer> shopItemIds, ArrayList<Integer> backpackPrices, ArrayList<Integer> shopPrices, int backpackFreeSpace);

    int getVPNStatus();

    String getAccessibilityPrograms();

    boolean isEmulator();

    void editItemColors(ArrayList<Integer> itemIds);

    void showShadows(boolean show);

    void confirmDialog(String text, ConversationListener onResult);

    void openPurchaseWindow(ArrayList<Integer> itemIds);

    void openSettingsWindow();

    void translateItem(int type, int id, String name, String description);

    void editNameColors(String nameWithColors);
}
