/*
 * Builds a GameContext for tests out of dynamic proxies. create wires a stubbed GameListener and a
 * screen-sized layer manager, sender records sent packets, and stub answers any interface call
 * with a default value. Because stub returns another stub for interface return types, chained
 * calls on the context's services do not hit null. create also replaces the global
 * ClientGS.settings, so each test that calls it starts from default settings.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * A 1280x720 GameContext outside a running game. Its services do nothing except note the
 * notifications they are asked to show.
 */
public final class TestGameContext {

    public static GameContext create(List<Object> notifications) {
        ClientGS.settings = new ClientSettings();
        GameContext ctx = new GameContext(stub(GameListener.class, notifications));
        new LayerManager(ctx).setScreenSize(new V2d(1280, 720));
        // Every entity number maps to the same FRAME texture, so views built for any entity need
        // no real art.
        ctx.setEntityViewMaker(number -> new TextureInfo(CommonPack.FRAME));
        return ctx;
    }

    /**
     * An EntityViewListener that notes each packet it is asked to send.
     */
    public static EntityViewListener sender(List<Object> sent) {
        return (EntityViewListener) Proxy.newProxyInstance(TestGameContext.class.getClassLoader(), new Class<?>[]{EntityViewListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendPacket")) {
                        sent.add(args[0]);
                    }
                    return null;
                });
    }

    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, List<Object> notifications) {
        return (T) Proxy.newProxyInstance(TestGameContext.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("showNotification")) {
                notifications.add(args[0]);
            }
            Class<?> r = method.getReturnType();
            // A primitive return type needs a non-null value from the handler, so the common ones
            // get zero or false, and strings get an empty string.
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == String.class) return "";
            // An interface return type gets another stub that shares the same notification list,
            // so notifications raised through nested services are recorded too.
            return r.isInterface() ? stub(r, notifications) : null;
        });
    }
}
