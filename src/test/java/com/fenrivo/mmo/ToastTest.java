/*
 * Checks how long toasts stay visible by rendering two of them in elapsed-time steps. First it
 * swaps libGDX's GL for a proxy, so fonts and shaders can be built with no graphics device.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToastTest {

    @Test
    void aToastIsShownUntilItsLengthIsOver() {
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {
        });
        // A GL that does nothing, but reports shaders as compiled and linked.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[]{GL20.class}, (proxy, method, args) -> {
            if ((method.getName().equals("glGetShaderiv") || method.getName().equals("glGetProgramiv"))
                    && ((int) args[1] == GL20.GL_COMPILE_STATUS || (int) args[1] == GL20.GL_LINK_STATUS)) {
                ((IntBuffer) args[2]).put(0, 1);
            }
            Class<?> type = method.getReturnType();
            // glCreate calls return 1 so created objects get a non-zero id, and other int calls
            // return 0. Booleans return false, strings return empty, and everything else returns
            // null.
            return type == int.class ? (method.getName().startsWith("glCreate") ? 1 : 0) : type == boolean.class ? false : type == String.class ? "" : null;
        });
        Toast.ToastFactory factory = new Toast.ToastFactory.Builder()
                .font(new BitmapFont(new BitmapFont.BitmapFontData(), new TextureRegion(), false))
                .positionY(40)
                .backgroundColor(Color.DARK_GRAY)
                .build();
        Toast shortToast = factory.create("saved", Toast.Length.SHORT);
        Toast longToast = factory.create("a longer message", Toast.Length.LONG);

        // Each render takes elapsed seconds and should return true while the toast is shown. After
        // 2.1 seconds in total the short toast is over. The long one lasts past 2.1 but not to
        // 3.6.
        assertTrue(shortToast.render(1.9f));
        assertTrue(longToast.render(1.9f));
        assertFalse(shortToast.render(0.2f));
        assertTrue(longToast.render(0.2f));
        assertFalse(longToast.render(1.5f));
        // The static GL fields are reset so that later tests do not see the proxy.
        Gdx.gl = Gdx.gl20 = null;
        app.exit();
    }
}
