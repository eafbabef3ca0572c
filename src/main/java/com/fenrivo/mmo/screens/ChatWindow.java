/*
 * Shows a scrollable chat log on the game's shared stage. The constructor replaces the stage
 * viewport and the global input processor, then adds a top-aligned table holding the scroll pane.
 * addMessage appends one label per row and scrolls to it. close hands input back to the game
 * screen and empties the stage.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.MyGestureDetector;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.L;

/**
 * Окно чата с прокручиваемым списком сообщений
 */
public class ChatWindow implements GdxWindow {
    final ScrollPane scrollPane;
    private GameScreen gameScreen;
    private MMOGame game;


    final Table chatTable;

    public ChatWindow(GameScreen gamescreen, MMOGame game, MyGestureDetector gd) {
        L.d("ChatWindow");
        this.gameScreen = gamescreen;
        this.game = game;

        int viewportWidth = 1000;
        // Keeps the screen's aspect ratio at a fixed width of 1000 units. For example, an 800x1200
        // screen gives 1000 * 1200 / 800 = 1500. This is integer arithmetic, so fractions are
        // dropped.
        int viewportHeight = viewportWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
        game.getStage().setViewport(new FitViewport(viewportWidth, viewportHeight));
        game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        // Order matters: InputMultiplexer stops at the first processor that handles an event.
        // Stage widgets therefore get touches before the game screen and the gesture detector do.
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(game.getStage());
        inputMultiplexer.addProcessor(gamescreen);
        inputMultiplexer.addProcessor(gd);
        Gdx.input.setInputProcessor(inputMultiplexer);
        final Table table = new Table(game.getSkin());
        table.setFillParent(true);
        game.getStage().addActor(table);

        table.top();

        chatTable = new Table(game.getSkin());
        scrollPane = new ScrollPane(chatTable);
        scrollPane.setVariableSizeKnobs(false);
        scrollPane.setScrollbarsVisible(true);
        scrollPane.setFadeScrollBars(false);
        // The log area is fixed at 800x80 viewport units. Rows beyond that height are reached by
        // scrolling.
        table.add(scrollPane).height(80).width(800);
    }


    /**
     * Clears every actor on the stage, not only this window's table. Replacing the multiplexer
     * also stops the stage and the gesture detector from getting input.
     */
    void close() {

        Gdx.input.setInputProcessor(gameScreen);
        game.getStage().clear();
    }


    public void addMessage(String message) {
        // The bold font is size 12 when GS.isOmega() is true and 15 otherwise. The message text is
        // also handed to getFont.
        BitmapFont font = gameScreen.getFont(ClientGS.settings.DEFAULT_BOLD_FONT, GS.isOmega() ? 12 : 15, Color.WHITE, Color.CLEAR, 0, message, null);
        Label textLabel2 = new Label(message, new Label.LabelStyle(font, Color.WHITE));
        chatTable.add(textLabel2);
        chatTable.row();
        // Layout must run first so the new row's height is counted. scene2d's y axis points up, so
        // scrolling to y = 0 shows the bottom of the content, where the newest message sits.
        scrollPane.layout();
        scrollPane.scrollTo(0, 0, 0, 0);
    }
}
