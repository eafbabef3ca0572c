/*
 * Builds a scene2d window for recoloring an item: a horizontal strip of item buttons, an enlarged
 * preview of the selected item, color sliders, and undo, close and accept buttons. Each slider
 * listener stores its value in a field and calls updateHero, which rebuilds the color matrix from
 * all those fields, applies it to the selected preview drawable and, on Omega builds, sends a
 * preview command. The matrix field stays null until a slider first changes. Accept then sends it
 * as an /upgradeitem chat command. Close and a successful accept clear the whole stage before
 * closing the window.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.ItemDrawable;
import com.fenrivo.mmo.NpcDrawable;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;

import java.util.ArrayList;

public class ItemMatrixEditor implements GdxWindow {

    /**
     * Last composed color matrix, or null while no slider has changed since construction or undo;
     * accept sends nothing while it is null.
     */
    private float[] matrix;
    private float hueRed, hueGreen, hueBlue, brightnessValue, saturationValue;
    /**
     * Channel scales start at 1, matching the value the scale sliders are given before their
     * listeners attach.
     */
    private float scaleRed = 1, scaleGreen = 1, scaleBlue = 1;
    private int contrastValue;
    private NpcDrawable currentNpcDrawable;
    /**
     * Stays 0 when the items list is empty, because only the first loop pass or a click sets it.
     */
    private int currentItemId;
    private TextField name;
    private final Scenario scenario;

    public ItemMatrixEditor(final GameScreen gameScreen, final MMOGame game, final Scenario scenario, ArrayList<Integer> items) {
        this.scenario = scenario;
        final int viewportWidth = isHorizontal() ? 1200 : 500;
        // Keeps the screen's aspect ratio with integer math; for example, a 1920x1080 screen gives
        // width 1200 and height 1200*1080/1920 = 675.
        final int viewportHeight = viewportWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
        game.getStage().setViewport(new FitViewport(viewportWidth, viewportHeight));
        // Applies the new viewport to the real screen size and centers its camera.
        game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        Table table = new Table(game.getSkin());
        table.setFillParent(true);
        game.getStage().addActor(table);
        table.top();

        Table itemsTable = new Table();
        ScrollPane itemsScrollPane = new ScrollPane(itemsTable, game.getSkin(), GS.isOmega() ? "scroll_with_background" : "default");
        itemsScrollPane.setVariableSizeKnobs(false);
        itemsScrollPane.setScrollbarsVisible(true);
        itemsScrollPane.setFadeScrollBars(false);
        // Only vertical scrolling is disabled, so the item buttons form one row that scrolls
        // sideways.
        itemsScrollPane.setScrollingDisabled(false, true);

        final ImageButton currentItemButton = new ImageButton(game.getSkin());
        int index = 0;
        // Each item id gets a list button and its own preview drawable; the click listener and the
        // first-item branch both install that preview.
        for (Integer itemId : items) {
            final int itemId_ = itemId;
            Item item = scenario.getItemManager().createItemById(itemId);
            TextureInfo textureInfo;
            FastTextureAtlas.FastAtlasRegion reg;
            // An icon starting with a digit is parsed as an index into the shared "items" region
            // list; any other icon names its own region, and its first frame is used. The icon
            // must be non-empty, or charAt(0) throws.
            if (Character.isDigit(item.getIcon().charAt(0))) {
                int iconId = Integer.parseInt(item.getIcon());
                textureInfo = new TextureInfo(TexturePack.getTexture("items"), iconId);
                Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = game.getHudAtlas().findRegions("items");
                textureInfo.getPack().setPrivateData(atlasRegion);
                reg = atlasRegion.get(iconId);
            } else {
                textureInfo = new TextureInfo(TexturePack.getTexture("items/" + item.getIcon()));
                Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = game.getHudAtlas().findRegions("items/" + item.getIcon());
                textureInfo.getPack().setPrivateData(atlasRegion);
                reg = atlasRegion.get(0);
            }
            ItemDrawable drawable = new ItemDrawable(textureInfo);
            drawable.setMinWidth(100);
            drawable.setMinHeight(100);
            ImageButton unitButton = new ImageButton(drawable);
            itemsTable.add(unitButton);
            // This drawable, shown at twice the packed region size, is the one that receives the
            // color matrix; the list button keeps its separate, unmodified ItemDrawable.
            final NpcDrawable currentNpcDrawable = new NpcDrawable(reg);
            currentNpcDrawable.setMinWidth(reg.packedWidth * 2);
            currentNpcDrawable.setMinHeight(reg.packedHeight * 2);

            unitButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    currentItemId = itemId_;
                    ItemMatrixEditor.this.currentNpcDrawable = currentNpcDrawable;
                    // The six-argument style is up, down, checked, imageUp, imageDown,
                    // imageChecked, so the preview becomes only the up image.
                    currentItemButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, currentNpcDrawable, null, null));
                    // The matrix is reapplied only once one exists. Switching items before any
                    // slider change therefore sends no preview, and switching afterwards carries
                    // the current settings over to the new item.
                    if (matrix != null) {
                        updateHero();
                    }
                }
            });
            // the first item is selected initially
            if (index == 0) {
                currentItemId = itemId_;
                ItemMatrixEditor.this.currentNpcDrawable = currentNpcDrawable;
                currentItemButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, currentNpcDrawable, null, null));
            }
            index++;
        }

        table.add(itemsScrollPane);
        table.row();
        Table frameTable = new Table(game.getSkin());
        frameTable.setBackground("frame");
        Table currentTable = new Table();
        // The preview cell is 256 square on FT builds and 128 otherwise.
        currentTable.add(currentItemButton).size(GS.isFT() ? 256 : 128, GS.isFT() ? 256 : 128);
        frameTable.add(currentTable);
        frameTable.row();
        if (GS.isFT()) {
            Table nameTable = new Table();
            Label label = new Label(game.getString("name"), game.getSkin());
            // The name field is created only on FT builds and is null elsewhere; accept reads it
            // only under the same FT check.
            name = new TextField("", game.getSkin());
            nameTable.add(label);
            nameTable.add(name).minWidth(viewportWidth * 0.6f);
            frameTable.add(nameTable);
        }
        table.add(frameTable);
        table.row();

        Table sliderTables = new Table();
        table.add(sliderTables);

        final Slider brightness = new Slider(0, 1, 0.1f, false, game.getSkin());
        final Slider saturation = new Slider(0, 100, 1, false, game.getSkin());
        final Slider contrast = new Slider(0, 5, 1, false, game.getSkin());
        final Slider hueR = new Slider(0, 360, 1, false, game.getSkin(), GS.isFT() ? "red" : "default-horizontal");
        final Slider hueG = new Slider(0, 360, 1, false, game.getSkin(), GS.isFT() ? "green" : "default-horizontal");
        final Slider hueB = new Slider(0, 360, 1, false, game.getSkin(), GS.isFT() ? "blue" : "default-horizontal");
        // Scale sliders run from -1 to 2 in steps of 0.1. Values below zero or above one make a
        // negative or amplified factor for that channel.
        final Slider sR = new Slider(-1, 2, 0.1f, false, game.getSkin(), GS.isFT() ? "red" : "default-horizontal");
        final Slider sG = new Slider(-1, 2, 0.1f, false, game.getSkin(), GS.isFT() ? "green" : "default-horizontal");
        final Slider sB = new Slider(-1, 2, 0.1f, false, game.getSkin(), GS.isFT() ? "blue" : "default-horizontal");

        final ImageButton acceptButton = new ImageButton(game.getSkin());
        Drawable buttonDrawable = game.getSkin().getDrawable(GS.isFT() ? "accept_button" : "fill_button");
        acceptButton.setStyle(new ImageButton.ImageButtonStyle(buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable));
        final ImageButton undoButton = new ImageButton(game.getSkin());
        buttonDrawable = game.getSkin().getDrawable("undo_button");
        undoButton.setStyle(new ImageButton.ImageButtonStyle(buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable));
        ImageButton closeButton = new ImageButton(game.getSkin());
        buttonDrawable = game.getSkin().getDrawable(GS.isFT() ? "close" : "close_button");
        closeButton.setStyle(new ImageButton.ImageButtonStyle(buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable));

        // These run before the listeners are attached, so they call no updateHero and the matrix
        // stays null at startup.
        sR.setValue(1);
        sG.setValue(1);
        sB.setValue(1);

        brightness.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                brightnessValue = brightness.getValue();
                updateHero();
            }
        });

        saturation.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                saturationValue = saturation.getValue();
                updateHero();
            }
        });

        contrast.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Contrast is truncated to an int; its slider steps by 1 over 0..5, so no fraction
                // is lost.
                contrastValue = (int) contrast.getValue();
                updateHero();
            }
        });

        hueR.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                hueRed = hueR.getValue();
                updateHero();
            }
        });

        hueG.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                hueGreen = hueG.getValue();
                updateHero();
            }
        });

        hueB.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                hueBlue = hueB.getValue();
                updateHero();
            }
        });

        sR.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                scaleRed = sR.getValue();
                updateHero();
            }
        });

        sG.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                scaleGreen = sG.getValue();
                updateHero();
            }
        });

        sB.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                scaleBlue = sB.getValue();
                updateHero();
            }
        });

        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Clearing the stage removes every actor, this window's and any others, before the
                // screen closes the window.
                game.getStage().clear();
                gameScreen.closeWindow();
            }
        });

        undoButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Each setValue that changes a slider fires its listener, so updateHero may
                // already run several times during this reset. The final explicit call recomputes
                // the matrix from the reset fields when an item is selected.
                matrix = null;
                brightness.setValue(0);
                saturation.setValue(0);
                contrast.setValue(0);
                hueR.setValue(0);
                hueG.setValue(0);
                hueB.setValue(0);

                sR.setValue(1);
                sG.setValue(1);
                sB.setValue(1);
                updateHero();
            }
        });

        acceptButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // On FT builds the name must be at least three characters, or nothing is sent and
                // the window stays open. The name is appended last, after the item id and the
                // joined matrix values, so it may contain spaces.
                if (matrix != null) {
                    String cmd = null;
                    if (GS.isFT()) {
                        if (name.getText().length() > 2) {
                            cmd = "/upgradeitem " + currentItemId + " " + TextUtil.joinFloat(matrix) + " " + name.getText();
                        }
                    } else {
                        cmd = "/upgradeitem " + currentItemId + " " + TextUtil.joinFloat(matrix);
                    }
                    if(cmd != null) {
                        scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                        game.getStage().clear();
                        gameScreen.closeWindow();
                    }
                }
            }
        });

        // Brightness, saturation and contrast sliders appear only on FT builds. Elsewhere they
        // exist but are never shown, so their fields change only through undo resetting them to 0.
        if (GS.isFT()) {
            sliderTables.add(brightness).minWidth(300);
            // In landscape, three sliders share a row; in portrait, each slider gets its own row.
            if (!isHorizontal()) sliderTables.row();
            sliderTables.add(saturation).minWidth(300);
            if (!isHorizontal()) sliderTables.row();
            sliderTables.add(contrast).minWidth(300);
            sliderTables.row();
        }
        sliderTables.add(hueR).minWidth(300);
        if (!isHorizontal()) sliderTables.row();
        sliderTables.add(hueG).minWidth(300);
        if (!isHorizontal()) sliderTables.row();
        sliderTables.add(hueB).minWidth(300);
        sliderTables.row();
        sliderTables.add(sR).minWidth(300);
        if (!isHorizontal()) sliderTables.row();
        sliderTables.add(sG).minWidth(300);
        if (!isHorizontal()) sliderTables.row();
        sliderTables.add(sB).minWidth(300);
        sliderTables.row();

        Table buttonsTable = new Table();
        buttonsTable.add(undoButton);
        buttonsTable.add(closeButton);
        buttonsTable.add(acceptButton);
        // The buttons sit in the same table as the preview, to its right.
        currentTable.add(buttonsTable);
    }

    /**
     * Has no effect when no item is selected, such as with an empty items list. Otherwise it
     * rebuilds the matrix from scratch on every call, so earlier results never accumulate.
     */
    private void updateHero() {
        if (currentNpcDrawable != null) {
            // A 5x5 matrix whose diagonal holds the three channel scales and 1 for alpha; the last
            // row and column are zero. For example, scales 1, 1 and 0.5 give a diagonal of 1, 1,
            // 0.5, 1, 0.
            float[] matrixInitial = new float[]{
                    scaleRed, 0, 0, 0, 0,
                    0, scaleGreen, 0, 0, 0,
                    0, 0, scaleBlue, 0, 0,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 0
            };
            // Each adjustment receives the previous step's output: hue blue, green and red first,
            // then contrast, brightness and saturation.
            matrix = ColorMatrixEditor.adjustHueB(matrixInitial, hueBlue);
            matrix = ColorMatrixEditor.adjustHueG(matrix, hueGreen);
            matrix = ColorMatrixEditor.adjustHueR(matrix, hueRed);
            matrix = ColorMatrixEditor.adjustContrast(matrix, contrastValue);
            matrix = ColorMatrixEditor.adjustBrightness(matrix, brightnessValue);
            matrix = ColorMatrixEditor.adjustSaturation(matrix, saturationValue);
            currentNpcDrawable.setColorMatrix(matrix);
            L.d("matrix=" + TextUtil.joinFloat(matrix));
            // On Omega builds every slider change event sends one preview packet, so a drag sends
            // a packet for each step.
            if (GS.isOmega()) {
                String cmd = "/previewitem " + currentItemId + " " + TextUtil.joinFloat(matrix);
                scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
            }
        }
    }

    /**
     * Reads the current back-buffer size on every call; a square screen counts as not horizontal.
     */
    private boolean isHorizontal() {
        return Gdx.graphics.getWidth() > Gdx.graphics.getHeight();
    }
}
