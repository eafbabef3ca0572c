/*
 * Holds the services that client objects reach through one shared context. The file, notification,
 * effects and analytics managers are copied from the game listener when the context is built; the
 * task executor, layer manager and entity view maker start as null and must be injected through
 * their setters before code that uses them runs, e.g. Gravepack schedules tasks and adds to the
 * HUD layer through them. release drops the references, after which those getters return null.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.util.FilesManager;

public class GameContext {
    private GameListener gameListener;
    private TaskExecutor taskExecutor;
    private FilesManager filesManager;
    private NotificationsManager notificationsManager;
    private com.fenrivo.mmo.client.effects.EffectsManager effectsManager;
    private Analytics analytics;

    private LayerManager layerManager;
    private EntityViewMaker entityViewMaker;

    /**
     * Each service is read once here, so a manager the listener swaps later is not seen, except
     * the notifications manager, which can be replaced through its setter.
     */
    public GameContext(GameListener gameListener) {
        this.gameListener = gameListener;
        filesManager = gameListener.getFilesManager();
        notificationsManager = gameListener.getNotificationsManager();
        effectsManager = gameListener.getEffectsManager();
        analytics = gameListener.getAnalytics();
    }

    /**
     * Clears the listener and service references but leaves the entity view maker set; call it
     * only once no object will use this context again.
     */
    public void release(){
        gameListener = null;
        taskExecutor = null;
        filesManager = null;
        notificationsManager = null;
        effectsManager = null;
        analytics = null;
        layerManager = null;
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public void setTaskExecutor(final TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public GameListener getGameListener() {
        return gameListener;
    }

    public FilesManager getFilesManager() {
        return filesManager;
    }

    public NotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    public void setNotificationsManager(NotificationsManager notificationsManager) {
        this.notificationsManager = notificationsManager;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public void setLayerManager(LayerManager layerManager) {
        this.layerManager = layerManager;
    }

    public com.fenrivo.mmo.client.effects.EffectsManager getEffectsManager() {
        return effectsManager;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public EntityViewMaker getEntityViewMaker() {
        return entityViewMaker;
    }

    public void setEntityViewMaker(EntityViewMaker entityViewMaker) {
        this.entityViewMaker = entityViewMaker;
    }

    private Playable activeWidget;

    public void setActiveWidget(Playable activeWidget) {
    }

    public Playable getActiveWidget() {
        return activeWidget;
    }
}
