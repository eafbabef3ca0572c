/*
 * Builds the credits screen on the game's shared stage. The layout is a full-screen background
 * table holding a framed table of close button, title, version and role labels with their names, a
 * wrapped help text and a question button. Which title, background and names appear depends on the
 * GS game-mode checks. All work happens in show, and the other lifecycle methods are empty. Close
 * swaps in a new main menu screen, and the question button opens the credits URL from the client
 * settings.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.GS;

/**
 * Overrides both resize ratios from CustomSizeScreen with fixed values.
 */
class CreditsScreen extends CustomSizeScreen {
    private final MMOGame game;

    public CreditsScreen(MMOGame game) {
        this.game = game;
    }

    @Override
    public void show() {
        // Adds actors to the game's stage but does not clear it first.
        Skin skin = game.getSkin();

        Table outerTable = new Table(skin);
        outerTable.setFillParent(true);

        outerTable.setBackground("background");
        game.getStage().addActor(outerTable);

        Table table = new Table(skin);
        // The inner frame's drawable name depends on whether the game is in MMORTS mode.
        table.setBackground(GS.isMMORTS() ? "frame" : "edittext");
        outerTable.add(table);

        ImageButton closeButton = new ImageButton(skin);
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Each close builds a fresh MainMenuScreen instead of reusing one.
                game.setScreen(new MainMenuScreen(game));
            }
        });
        table.add(closeButton).align(Align.right);
        // Padding order is top, left, bottom, right, so the rows after the close button get 5
        // left, 5 bottom and 10 right.
        table.row().pad(0, 5, 5, 10);

        // Omega mode shows the logo drawable stretched across the row. Other modes show a large
        // text title, whose wording depends on MMORTS mode.
        if (GS.isOmega()) {
            Drawable drawable = skin.getDrawable("screen_logo");
            ImageButton logoButton = new ImageButton(drawable);
            table.add(logoButton).fillX().uniformX();
        } else {

            Label gameNameLabel = new Label(GS.isMMORTS() ? "MMO RTS" : "Forgotten Tales", skin);
            gameNameLabel.setFontScale(2.4f);
            table.add(gameNameLabel).align(Align.center);
        }

        Label versionLabel = new Label(ClientGS.VERSION, skin);
        versionLabel.setFontScale(.9f);

        Label createdByLabel = new Label(game.getString("credits_developed_by"), skin);
        createdByLabel.setFontScale(1f);
        Label authorLabel = new Label("Alex Sample", skin);
        authorLabel.setFontScale(1.6f);

        Label graphicByLabel = new Label(game.getString("credits_graphic_by"), skin);
        graphicByLabel.setFontScale(1f);
        // The first graphics credit depends on FT mode.
        Label graphicsAuthor1 = new Label(!GS.isFT() ? "Robin Example" : "Sam 'Pixels' Placeholder", skin);
        Label graphicsAuthor2 = new Label("Chris Demo", skin);
        graphicsAuthor1.setFontScale(1.3f);
        graphicsAuthor2.setFontScale(1.3f);

        Label musicByLabel = new Label(game.getString("credits_music_by"), skin);
        musicByLabel.setFontScale(1f);
        // In Omega mode the music credit adds a second, indented licence line.
        Label musicAuthor = new Label(GS.isOmega() ? "Dana Composer\n     CC BY 3.0" : "Lee Melody", skin);
        musicAuthor.setFontScale(1.3f);

        String creditsTxt = game.getString("credits_help_by");
        Label creditsHelpBy = new Label(creditsTxt, skin);
        creditsHelpBy.setAlignment(Align.center);
        // Wrapping needs a fixed cell width, which the 420 below supplies.
        creditsHelpBy.setWrap(true);

        ImageButton linkButton = new ImageButton(skin, ("question"));

        table.row();
        table.add(versionLabel).align(Align.center);
        table.row();
        table.add(createdByLabel).align(Align.center);
        table.row();
        table.add(authorLabel).align(Align.center);
        table.row().padTop(20);
        table.add(graphicByLabel).align(Align.center);
        table.row();
        table.add(graphicsAuthor1).align(Align.center);

        // The second graphics credit appears only outside MMORTS mode.
        if (!GS.isMMORTS()) {
            table.row();
            table.add(graphicsAuthor2).align(Align.center);
        }
        table.row().padTop(20);
        table.add(musicByLabel).align(Align.center);
        table.row();
        table.add(musicAuthor).align(Align.center);
        table.row().padTop(20);
        table.add(creditsHelpBy).align(Align.center).width(420);
        table.row();
        table.add(linkButton).align(Align.center);
        linkButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Opens the link through the platform's network module, using the address in the
                // client settings.
                Gdx.net.openURI(ClientGS.settings.CREDITS_URL);
            }
        });
    }

    /**
     * Nothing is drawn or updated per frame here.
     */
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

    /**
     * Horizontal factor for this screen, above the 1 set in CustomSizeScreen.
     */
    @Override
    public float getHorizontalResizeRatio() {
        return 1.4f;
    }

    /**
     * Vertical factor, set slightly larger than the horizontal one.
     */
    @Override
    public float getVerticalResizeRatio() {
        return 1.6f;
    }
}
