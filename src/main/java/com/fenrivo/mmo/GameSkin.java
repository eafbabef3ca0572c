/*
 * Loads a scene2d skin whose fonts are generated from TrueType files at load time rather than read
 * as bitmap fonts. The static characters string is read while the skin loads, so it must be set
 * before construction. The value RTL selects an Arabic font with right-to-left glyphs. Any other
 * non-empty value selects the fallback font, limited to those characters. An empty value selects
 * the default font with the full character set from the settings.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SerializationException;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.rtl.RtlController;
import com.fenrivo.mmo.rtl.RtlFreeTypeFontGenerator;

public class GameSkin extends Skin {
    /**
     * needed to load BitmapFont with only selected chars
     */
    public static String characters = "";

    public GameSkin(FileHandle skinFile) {
        super(skinFile);
    }

    /**
     * Replaces the stock BitmapFont reader, so every font entry in the skin JSON is generated from
     * a TTF. The entry's own fields are not read.
     */
    @Override
    protected Json getJsonLoader(final FileHandle skinFile) {
        Json json = super.getJsonLoader(skinFile);

        json.setSerializer(BitmapFont.class, new Json.ReadOnlySerializer<BitmapFont>() {
            @Override
            public BitmapFont read(Json json, JsonValue jsonData, Class type) {
                String path;
                if (characters.equals("RTL")) {
                    path = "fonts/Arabic.ttf";
                } else if (!characters.equals("")) {
                    path = "fonts/" + ClientGS.settings.FALLBACK_FONT + ".ttf";
                } else {
                    path = "fonts/" + ClientGS.settings.DEFAULT_FONT + ".ttf";
                }
                // The font is looked up next to the skin file first and then among internal
                // assets. If neither exists, loading fails with a SerializationException.
                FileHandle fontFile = skinFile.parent().child(path);
                if (!fontFile.exists())
                    fontFile = Gdx.files.internal(path);
                if (!fontFile.exists())
                    throw new SerializationException("Font file not found: " + fontFile);

                if (characters.equals("RTL")) {
                    // The maximum texture size is set to 4096 before generating. The generator is
                    // disposed as soon as the font is built, since the returned font does not
                    // depend on it.
                    FreeTypeFontGenerator.setMaxTextureSize(4096);
                    RtlFreeTypeFontGenerator generator = new RtlFreeTypeFontGenerator(fontFile);
                    FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
                    // RTL glyphs are generated at size 24 and appended to the parameter's default
                    // character set. The other branch replaces that set instead.
                    parameter.size = 24;
                    parameter.magFilter = Texture.TextureFilter.Linear;
                    parameter.minFilter = Texture.TextureFilter.Linear;
                    parameter.characters += RtlController.getInstance().getAllRtlChars();
                    BitmapFont font = generator.generateRtlFont(parameter);
                    generator.dispose();
                    return font;
                } else {

                    FreeTypeFontGenerator.setMaxTextureSize(4096);
                    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
                    FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
                    parameter.size = 28;
                    parameter.magFilter = Texture.TextureFilter.Linear;
                    parameter.minFilter = Texture.TextureFilter.Linear;
                    // This branch uses size 28. A non-empty characters string limits the glyphs to
                    // exactly those; otherwise the settings' full character list is used.
                    if (characters.length() > 0) {
                        parameter.characters = characters;
                    } else {
                        parameter.characters = ClientGS.settings.ALL_CHARACTERS;
                    }
                    BitmapFont font = generator.generateFont(parameter);
                    generator.dispose();
                    return font;
                }
            }
        });

        return json;
    }

}
