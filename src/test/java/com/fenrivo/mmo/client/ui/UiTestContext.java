package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientSettings;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GameListener;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.client.view.layer.LayerManager;

import java.lang.reflect.Proxy;

/**
 * A GameContext with a layer manager and silent effects, for widgets outside a running game.
 */
final class UiTestContext {

    static GameContext create() {
        ClientGS.settings = new ClientSettings();
        Object effects = Proxy.newProxyInstance(EffectsManager.class.getClassLoader(), new Class<?>[]{EffectsManager.class},
                (proxy, method, args) -> null);
        GameListener listener = (GameListener) Proxy.newProxyInstance(GameListener.class.getClassLoader(), new Class<?>[]{GameListener.class},
                (proxy, method, args) -> method.getName().equals("getEffectsManager") ? effects : null);
        GameContext ctx = new GameContext(listener);
        new LayerManager(ctx);
        return ctx;
    }
}
