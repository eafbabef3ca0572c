package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.TextUtil;

/**
 * Small helpers shared by the client windows: default fonts, short numbers and text wrapping.
 */
public class ClientHelper {

    /**
     * The path of a config file such as skills.list. The files manager opens it, a local copy
     * (e.g. one the remote configuration downloaded) before the bundled one.
     */
    public static String getConfigFile(FilesManager filesManager, String name) {
        return name;
    }

    public static String getDefaultFont() {
        return ClientGS.settings.DEFAULT_FONT;
    }

    public static String getDefaultBoldFont() {
        return ClientGS.settings.DEFAULT_BOLD_FONT;
    }

    public static int getDefaultFontColor() {
        return ClientGS.settings.DEFAULT_FONT_COLOR;
    }

    /**
     * Shortens a value for a label, cut (not rounded up) to one decimal: 950 stays "950", 1500
     * gives "1.5k", 2000 "2k", 1250000 "1.2M".
     */
    public static String roundValue(int value) {
        if (Math.abs(value) < 1000) {
            return String.valueOf(value);
        }
        boolean millions = Math.abs(value) >= 1000000;
        int tenths = value / (millions ? 100000 : 100);
        String number = tenths % 10 == 0 ? String.valueOf(tenths / 10) : tenths / 10 + "." + Math.abs(tenths % 10);
        return number + (millions ? "M" : "k");
    }

    /**
     * True when the text holds characters drawn about twice as wide as Latin ones (Chinese,
     * Japanese, Korean), which callers wrap at half the line length.
     */
    public static boolean wideCharacters(String text) {
        return text.codePoints().anyMatch(c -> {
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
        });
    }

    /**
     * Wraps at count characters a line.
     */
    public static String wrapText(int count, String text) {
        return TextUtil.wrapText(text, count);
    }

    /**
     * Wraps a translated text. A language with its own character set (language_characters is set)
     * may write words without spaces, so words longer than a line are cut too.
     */
    public static String wrapText(GameContext ctx, int count, String text) {
        if (ctx.getNotificationsManager().getString("language_characters").isEmpty()) {
            return wrapText(count, text);
        }
        return TextUtil.wrapTextCuttingWords(text, count);
    }
}
