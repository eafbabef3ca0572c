/*
 * Loads the translation bundle for the saved language, translates message keys, and shows messages
 * either as four-second dialogs on a Stage or as queued toasts drawn by render. The constructor
 * loads texts, but the font, skin and toast factory exist only after initToasts, so toasts,
 * dialogs and dispose depend on that call having been made. resize rebuilds the font for the
 * current screen size and the language's character set, then discards any queued toasts and builds
 * a new toast factory around the new font.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Timer;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.rtl.RtlController;
import com.fenrivo.mmo.rtl.RtlFreeTypeFontGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class GdxTextsManager implements NotificationsManager {
    /**
     * Pending toasts in arrival order; render draws only the first one still showing, so later
     * toasts wait behind it.
     */
    private final List<Toast> toasts = new LinkedList<>();
    /**
     * One entry per queued toast holding its text; showNotification counts copies here, and render
     * removes one entry when its toast finishes.
     */
    private final ArrayList<String> toastMessages = new ArrayList<>();
    private final FilesManager filesManager;
    private I18NBundle textBundle;
    private Toast.ToastFactory toastFactory;
    private BitmapFont font;
    private Skin skin;

    public GdxTextsManager(FilesManager filesManager) {
        this.filesManager = filesManager;

        // The bundle is ready straight after construction, so getString works before initToasts
        // has been called.
        loadTexts();
    }

    public void initToasts(Skin skin) {
        this.skin = skin;
        // resize creates the font and the toast factory, so this call must come before any toast
        // is queued.
        resize();
    }

    public void loadTexts() {
        String path = "translations/TextBundle";
        String lang = filesManager.readSetting("language", "en");
        // For example, "pt_BR" gives "translations/TextBundle_pt_BR.properties", while "en" gives
        // the base file "translations/TextBundle.properties".
        String fileName = path + (lang.equals("en") ? "" : "_" + lang) + ".properties";
        FileHandle baseFileHandle;
        // A copy of the language file in local storage overrides the packaged assets; the bundle
        // then loads every file of the family from that local base path.
        if (Gdx.files.local(fileName).exists()) {
            baseFileHandle = Gdx.files.local(path);
        } else {
            baseFileHandle = Gdx.files.internal(path);
        }
        if (lang.equals("en")) {
            // The root locale makes the bundle resolve to the base file with no language suffix.
            textBundle = I18NBundle.createBundle(baseFileHandle, new Locale(""));
        } else {
            if (lang.contains("_")) {
                // "pt_BR" becomes Locale("pt", "BR"); any parts after the second underscore are
                // ignored.
                String[] ll = lang.split("_");
                textBundle = I18NBundle.createBundle(baseFileHandle, new Locale(ll[0], ll[1]));
            } else {
                textBundle = I18NBundle.createBundle(baseFileHandle, new Locale(lang));
            }
        }
    }

    public void showNotification(Stage stage, String message) {
        final Dialog notifyDialog = new Dialog("", skin) {
            // Do nothing
        };
        // The text is translated first, then passed to wrapText with 32, and the blank lines added
        // next pad it vertically inside the dialog.
        String wrapText = TextUtil.wrapText(getString(message), 32);
        notifyDialog.text("\n\n" + wrapText + "\n\n").pad(20);
        notifyDialog.show(stage);
        // The libGDX Timer hides the dialog after 4 seconds, with no further action from the
        // caller.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                notifyDialog.hide();
            }
        }, 4);
    }

    @Override
    public void showNotification(String message, int duration) {
        // While the SCREENSHOTS flag is set, no toast is queued.
        if (ClientGS.SCREENSHOTS) return;
        String txt = message;
        try {
            // A missing key leaves txt as the raw message; any other failure is printed, and the
            // raw message is still used.
            txt = textBundle.get(message);
        } catch (MissingResourceException e) {
            // untranslated messages are shown as they are
        } catch (Exception e) {
            e.printStackTrace();
        }
        int duplicateCount = 0;
        for (String toastMessage : toastMessages) {
            if (toastMessage.equals(txt)) duplicateCount++;
        }
        // At most three toasts with the same text can wait at once; a fourth identical request is
        // dropped until render retires one of them. Empty text is never queued.
        if (duplicateCount < 3 && txt != null && !txt.isEmpty()) {
            toastMessages.add(txt);
            // Texts longer than 30 characters get LONG: 31 characters gives LONG, 30 gives SHORT.
            toasts.add(toastFactory.create(txt, txt.length() > 30 ? Toast.Length.LONG : Toast.Length.SHORT));
        }
    }

    @Override
    public String getString(String text) {
        try {
            // Any lookup failure, not only a missing key, is logged and returns the key unchanged,
            // so callers always get non-null text when given a non-null key.
            return textBundle.get(text);
        } catch (Exception e) {
            L.d("no translation=" + text);
            return text;
        }
    }

    public void render() {
        Iterator<Toast> it = toasts.iterator();
        while (it.hasNext()) {
            Toast t = it.next();
            // A true result stops the loop, so only the head toast advances each frame and the
            // queue shows one toast at a time.
            if (t.render(Gdx.graphics.getDeltaTime())) {
                break;

            } else {
                it.remove();
                // Removes a single matching text so the duplicate count in showNotification drops
                // by one for each finished toast.
                for (int i = 0; i < toastMessages.size(); i++) {
                    if (toastMessages.get(i).equals(t.getMessage())) {
                        toastMessages.remove(i);
                        break;
                    }
                }
            }
        }
    }

    public void dispose() {
        // Fails if resize has never run, because font is only created there.
        font.dispose();
        Toast.dispose();
    }

    public void resize() {
        // The previous font is disposed before a new one is generated, so nothing may keep using
        // the old BitmapFont after a resize.
        if (font != null) {
            font.dispose();
            font = null;
        }
        boolean RTL = false;
        String fontPath = "fonts/NotoSans-Regular.ttf";
        // "language_characters" chooses the font: "" uses the default font with ALL_CHARACTERS,
        // "RTL" uses the Arabic font, and any other text is taken as the glyph set for the
        // fallback font. A missing key returns the key itself, so it takes the fallback branch.
        String characters = getString("language_characters");
        if (characters.equals("")) {
            characters = ClientGS.settings.ALL_CHARACTERS;
        } else if (characters.equals("RTL")) {
            RTL = true;
            fontPath = "fonts/Arabic.ttf";
        } else {
            fontPath = "fonts/" + ClientGS.settings.FALLBACK_FONT + ".ttf";
        }
        FreeTypeFontGenerator.setMaxTextureSize(4096);
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        FreeTypeFontGenerator generator;
        if (RTL) {
            // A local font file, when present, is used in place of the packaged one.
            generator = new RtlFreeTypeFontGenerator(Gdx.files.local(fontPath).exists() ? Gdx.files.local(fontPath) : Gdx.files.internal(fontPath));
            // The generator's default glyph set is extended with every RTL character, rather than
            // replaced.
            parameter.characters = parameter.characters + RtlController.getInstance().getAllRtlChars();
        } else {
            generator = new FreeTypeFontGenerator(Gdx.files.local(fontPath).exists() ? Gdx.files.local(fontPath) : Gdx.files.internal(fontPath));
            parameter.characters = characters;
        }
        parameter.color = Color.WHITE;
        int size;
        // The size comes from the shorter screen side, divided by 30: a 1920x1080 screen gives 36,
        // and toasts sit at y = 72. A floor of 4 keeps tiny windows from producing a zero-size
        // font.
        if (Gdx.graphics.getWidth() > Gdx.graphics.getHeight()) {
            size = Gdx.graphics.getHeight() / 30;
        } else {
            size = Gdx.graphics.getWidth() / 30;
        }
        parameter.size = Math.max(size, 4);
        parameter.magFilter = Texture.TextureFilter.Linear;
        parameter.minFilter = Texture.TextureFilter.Linear;
        if (RTL) {
            font = ((RtlFreeTypeFontGenerator) generator).generateRtlFont(parameter);
        } else {
            font = generator.generateFont(parameter);
        }
        // The generator is released once the font has been generated; the BitmapFont itself stays
        // owned by this class until the next resize or dispose.
        generator.dispose();
        // Queued toasts and their duplicate counts are dropped together, so the two lists stay in
        // step.
        toasts.clear();
        toastMessages.clear();
        toastFactory = new Toast.ToastFactory.Builder()
                .font(font)
                .positionY(size * 2)
                .backgroundColor(new Color(0.13f, 0.13f, 0.13f, 1))
                .build();
    }
}
