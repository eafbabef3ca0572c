package com.fenrivo.mmo.rtl;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

import java.text.Bidi;

/**
 * Generates fonts that lay out right-to-left text in the order it is seen: each piece of text
 * between line breaks and colour tags is put in visual order by the Unicode bidirectional
 * algorithm before its glyphs are looked up. Letters are drawn in the forms the text holds (no
 * joining of Arabic letters), and wrapped lines follow the visual order.
 */
public class RtlFreeTypeFontGenerator extends FreeTypeFontGenerator {

    public RtlFreeTypeFontGenerator(FileHandle fontFile) {
        super(fontFile);
    }

    public BitmapFont generateRtlFont(FreeTypeFontParameter parameter) {
        return generateFont(parameter, new FreeTypeBitmapFontData() {
            @Override
            public void getGlyphs(GlyphLayout.GlyphRun run, CharSequence str, int start, int end, BitmapFont.Glyph lastGlyph) {
                // With markup a literal bracket comes escaped as "[[", so it is turned round and
                // mirrored as one character and escaped again.
                CharSequence visual = markupEnabled
                        ? visualOrder(str.subSequence(start, end).toString().replace("[[", "[")).toString().replace("[", "[[")
                        : visualOrder(str.subSequence(start, end));
                super.getGlyphs(run, visual, 0, visual.length(), lastGlyph);
            }
        });
    }

    /**
     * Reorders logical text for drawing from left to right. The first strong character sets the
     * direction of the whole text; right-to-left runs are reversed and their brackets mirrored.
     */
    static CharSequence visualOrder(CharSequence text) {
        Bidi bidi = new Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            return text;
        }
        int runCount = bidi.getRunCount();
        byte[] levels = new byte[runCount];
        Integer[] runs = new Integer[runCount];
        for (int i = 0; i < runCount; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            runs[i] = i;
        }
        Bidi.reorderVisually(levels, 0, runs, 0, runCount);
        StringBuilder visual = new StringBuilder(text.length());
        for (int run : runs) {
            int runStart = bidi.getRunStart(run);
            int runLimit = bidi.getRunLimit(run);
            if ((bidi.getRunLevel(run) & 1) == 0) {
                visual.append(text, runStart, runLimit);
            } else {
                for (int i = runLimit - 1; i >= runStart; i--) {
                    char c = text.charAt(i);
                    int bracket = "()<>{}[]".indexOf(c);
                    visual.append(bracket < 0 ? c : ")(><}{][".charAt(bracket));
                }
            }
        }
        return visual;
    }
}
