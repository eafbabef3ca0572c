/*
 * Builds the main menu, whose buttons switch to the login, register or credits screen, open the
 * help URL, or open a language dialog. The layout depends on GS mode flags. MMORTS places a framed
 * table inside a full-screen background; other modes use one full-screen table. Omega adds a logo
 * and gives each button a fixed minimum width. The language dialog lists the supported languages
 * and saves the chosen code. It then reloads the texts and skin and replaces itself with a new
 * MainMenuScreen, so every label is rebuilt.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.fenrivo.mmo.GdxTextsManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.TextUtil;

import java.text.Normalizer;

class MainMenuScreen extends CustomSizeScreen {

    private final MMOGame game;

    public MainMenuScreen(MMOGame game) {
        this.game = game;
    }

    @Override
    public void show() {
        final Skin skin = game.getSkin();
        final Table table = new Table(skin);
        // In MMORTS mode the buttons sit in a framed table centred on a full-screen background
        // table. Otherwise a single table fills the stage and carries the background.
        if (GS.isMMORTS()) {
            table.setBackground("frame");
            final Table outerTable = new Table(skin);
            outerTable.setFillParent(true);
            outerTable.setBackground("background");
            game.getStage().addActor(outerTable);
            outerTable.add(table);
        } else {
            table.setBackground("background");
            table.setFillParent(true);
            game.getStage().addActor(table);
        }

        final GdxTextsManager texts = game.getNotificationManager();
        final TextButton loginButton = new TextButton(texts.getString("login_button"), skin);
        final TextButton registerButton = new TextButton(texts.getString("register_button"), skin);
        final TextButton languageButton = new TextButton(texts.getString("settings_language"), skin);
        final TextButton manualButton = new TextButton(texts.getString("help"), skin);
        final TextButton creditsButton = new TextButton(texts.getString("credits"), skin);

        // Omega only: a logo image sits above the buttons.
        if (GS.isOmega()) {
            Drawable drawable = skin.getDrawable("screen_logo");
            final ImageButton logoButton = new ImageButton(drawable);
            table.add(logoButton).fillX().uniformX();
            table.row().pad(5, 0, 5, 0);
        }

        // Omega gives every button a minimum width of 260. Other modes use uniformX with fillX,
        // which stretches all buttons to the width of the widest one.
        if (GS.isOmega()) {
            table.add(loginButton).minWidth(260f);
            table.row().pad(5, 0, 5, 0);
            table.add(registerButton).minWidth(260f);
            table.row().pad(5, 0, 5, 0);
            table.add(languageButton).minWidth(260f);
            table.row().pad(5, 0, 5, 0);
            table.add(manualButton).minWidth(260f);
            table.row().pad(5, 0, 5, 0);
            table.add(creditsButton).minWidth(260f);
        } else {
            table.add(loginButton).uniformX().fillX();
            table.row().pad(5, 0, 5, 0);
            table.add(registerButton).uniformX().fillX();
            table.row().pad(5, 0, 5, 0);
            table.add(languageButton).uniformX().fillX();
            table.row().pad(5, 0, 5, 0);
            table.add(manualButton).uniformX().fillX();
            table.row().pad(5, 0, 5, 0);
            table.add(creditsButton).uniformX().fillX();
        }

        registerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The registration screen depends on the mode: MMORTSRegisterScreen for MMORTS,
                // RegisterScreen otherwise.
                game.setScreen(GS.isMMORTS() ? new MMORTSRegisterScreen(game) : new RegisterScreen(game));
            }
        });

        loginButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new LoginScreen(game, null));
            }
        });

        languageButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final Dialog dialog = new Dialog("", skin);
                ImageButton closeButton = new ImageButton(skin);
                dialog.getContentTable().add(closeButton).align(Align.right);
                dialog.getContentTable().row();

                Table stable = new Table();
                ScrollPane scrollPane = new ScrollPane(stable, skin);
                scrollPane.setVariableSizeKnobs(false);
                scrollPane.setScrollbarsVisible(true);
                scrollPane.setFadeScrollBars(false);

                dialog.getContentTable().add(scrollPane).height(400).prefWidth(350);

                final FilesManager filesManager = game.getFileManager();
                // The default is the empty string, so when no language has been saved, no entry
                // gets marked as current.
                String currentLang = filesManager.readSetting("language", "");
                // When the current texts define a non-empty "language_characters" string, each
                // language name is simplified. NFD normalization splits accented letters into a
                // base letter plus combining marks, and the regex removes the marks (for example
                // "é" becomes "e"). The result is then passed through TextUtil.convertCyrillic.
                boolean convertCharacters = !game.getString("language_characters").isEmpty();
                for (String language : ClientGS.settings.SUPPORTED_LANGUAGES) {
                    // Each entry has the form "code;name". Spaces in the name become line breaks,
                    // so a multi-word name is stacked inside its button.
                    final String[] ll = language.split(";");
                    final String langCode = ll[0];
                    String lab = ll[1].replace(" ", "\n");
                    if (convertCharacters) {
                        lab = Normalizer.normalize(lab, Normalizer.Form.NFD)
                                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                        lab = TextUtil.convertCyrillic(lab);
                    }
                    // The active language is marked by wrapping its name in ">" and "<".
                    if (langCode.equals(currentLang))
                        lab = ">" + lab + "<";
                    final TextButton langB = new TextButton(lab, skin);
                    stable.add(langB).expandX().fillX();
                    stable.row();
                    langB.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // The code is saved first, then the texts and skin are reloaded. The
                            // menu is rebuilt as a new screen because the current buttons still
                            // hold strings and styles from before the change.
                            filesManager.saveSetting("language", langCode);
                            game.getNotificationManager().loadTexts();
                            game.reloadSkin();
                            dialog.hide();
                            game.setScreen(new MainMenuScreen(game));
                        }
                    });
                }
                dialog.getContentTable().row();
                dialog.show(game.getStage());
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
        });
        manualButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The help URL comes from the localized strings, so each language can point to its
                // own page.
                Gdx.net.openURI(game.getString("help_url"));
            }
        });
        creditsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new CreditsScreen(game));
            }
        });
    }

    @Override
    public void render(float delta) {

    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {

    }
}
