package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientSettings;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GameListener;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * A 1280x720 GameContext outside a running game. Its services do nothing except note the
 * notifications they are asked to show.
 */
final class WindowTestContext {

    static GameContext create(List<Object> notifications) {
        ClientGS.settings = new ClientSettings();
        GameContext ctx = new GameContext(stub(GameListener.class, notifications));
        new LayerManager(ctx).setScreenSize(new V2d(1280, 720));
        ctx.setEntityViewMaker(number -> new TextureInfo(CommonPack.FRAME));
        return ctx;
    }

    /**
     * An EntityViewListener that notes each packet it is asked to send.
     */
    static EntityViewListener sender(List<Object> sent) {
        return (EntityViewListener) Proxy.newProxyInstance(WindowTestContext.class.getClassLoader(), new Class<?>[]{EntityViewListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendPacket")) {
                        sent.add(args[0]);
                    }
                    return null;
                });
    }

    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, List<Object> notifications) {
        return (T) Proxy.newProxyInstance(WindowTestContext.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("showNotification")) {
                notifications.add(args[0]);
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == String.class) return "";
            return r.isInterface() ? stub(r, notifications) : null;
        });
    }
}
