/*
 * Lets the player colour each letter of a name and sends the result to the server. The name slider
 * picks a letter. The RGB sliders, copy, paste and delete then change that letter's entry in
 * colors. Every change calls updateNameColors, which joins the tags and letters and shows the
 * result on the hero. Accept sends the joined string as a "/colorname" chat command. Accept and
 * close both clear the stage and close the window.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;

public class ColorNameEditor implements GdxWindow {
    private final Scenario scenario;
    /**
     * Index of the selected letter, shared by every listener. It indexes both name and colors and
     * is set only by the name slider.
     */
    int currentCharPos = 0;
    String name;
    /**
     * One colour markup tag per letter of name. A null entry means that letter gets no tag.
     */
    String[] colors;
    Slider redSlider;
    Slider greenSlider;
    Slider blueSlider;
    /**
     * Tag held by copy. It stays null until the first copy, so pasting before that clears the
     * letter's colour.
     */
    String clipboard;

    public ColorNameEditor(final GameScreen gameScreen, final MMOGame game, final Scenario scenario, String name) {
        this.scenario = scenario;
        this.name = name;
        scenario.getHero().hideLabel(false);
        // Virtual width depends on orientation, and height keeps the screen's aspect ratio. For
        // example, a 1920x1080 screen gives width 1000 and height 1000*1080/1920 = 562 after
        // integer division.
        int width = isHorizontal() ? 1000 : 500;
        int height = width * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();

        game.getStage().setViewport(new FitViewport(width, height));
        // The new viewport must be updated with the real window size, centring the camera, before
        // the stage lays out in these virtual units.
        game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);

        Table table = new Table(game.getSkin());
        table.setFillParent(true);
        game.getStage().addActor(table);

        table.top();
        TextButton copy = new TextButton(game.getString("copy"), game.getSkin());
        TextButton paste = new TextButton(game.getString("paste"), game.getSkin());
        TextButton delete = new TextButton(game.getString("delete"), game.getSkin());

        ImageButton close = new ImageButton(game.getSkin());
        ImageButton acceptButton = new ImageButton(game.getSkin());
        Drawable d = game.getSkin().getDrawable("tiles_button");
        acceptButton.setStyle(new ImageButton.ImageButtonStyle(d, d, d, d, d, d));

        Table t3 = new Table();
        t3.add(acceptButton);
        t3.add(close);

        table.add(t3);
        table.row();
        Table t2 = new Table();
        t2.add(new Label(game.getString("color") + ": ", game.getSkin()));
        t2.add(copy);
        t2.add(paste);
        t2.add(delete);

        table.row();
        table.add(t2);
        table.row();

        // Sized once from the name, so each letter keeps its own slot.
        colors = new String[name.length()];
        // Steps by 1 over the valid letter indices. A one-letter name gives a range of 0 to 0.
        Slider nameSlider = new Slider(0, name.length() - 1, 1, false, game.getSkin());
        Label nameLabel = new Label(name, game.getSkin());
        table.add(nameLabel);
        table.row();
        table.add(nameSlider);

        nameSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {

                // The underscore marks the selected letter by going just before it. For "Bob" at
                // position 1 the label reads "B_ob".
                currentCharPos = (int) nameSlider.getValue();

                StringBuilder currentCharName = new StringBuilder();

                for (int i = 0; i < name.length(); i++) {
                    if (i == currentCharPos) {
                        currentCharName.append("_");
                    }
                    currentCharName.append(name.charAt(i));
                }
                nameLabel.setText(currentCharName.toString());
            }
        });

        redSlider = new Slider(0, 255, 1, false, game.getSkin(), "red_slider");
        greenSlider = new Slider(0, 255, 1, false, game.getSkin(), "green_slider");
        blueSlider = new Slider(0, 255, 1, false, game.getSkin(), "blue_slider");

        table.row();
        Table colorsTable = new Table();
        table.add(colorsTable);


        // Landscape puts the three sliders in one row, 250 wide each. Portrait stacks them in
        // rows, 400 wide each.
        int sliderWidth = isHorizontal() ? 250 : 400;
        colorsTable.add(redSlider).minWidth(sliderWidth);
        if (!isHorizontal()) {
            colorsTable.row();
        }
        colorsTable.add(greenSlider).minWidth(sliderWidth);
        if (!isHorizontal()) {
            colorsTable.row();
        }
        colorsTable.add(blueSlider).minWidth(sliderWidth);


        copy.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Copies only the selected letter's tag, which may be null.
                clipboard = colors[currentCharPos];
            }
        });

        paste.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                colors[currentCharPos] = clipboard;
                updateNameColors();
            }
        });

        delete.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Nulling the slot drops the tag, so updateNameColors adds nothing before that
                // letter.
                colors[currentCharPos] = null;
                updateNameColors();
            }
        });

        close.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {

                // Calls hideLabel(true), reversing the constructor's hideLabel(false), and sends
                // nothing.
                game.getStage().clear();
                gameScreen.closeWindow();
                scenario.getHero().hideLabel(true);
            }
        });

        acceptButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {

                // The joined string is rebuilt here, so the command carries every letter's current
                // tag.
                String cmd = "/colorname " + updateNameColors();
                scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));

                game.getStage().clear();

                gameScreen.closeWindow();
                scenario.getHero().hideLabel(true);
            }
        });

        redSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The tag is written first so that updateNameColors shows the new slider value.
                setSlidersColor();
                updateNameColors();
            }
        });
        greenSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setSlidersColor();
                updateNameColors();
            }
        });
        blueSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setSlidersColor();
                updateNameColors();
            }
        });
    }

    /**
     * Builds a markup tag from the three sliders, two uppercase hex digits each, and stores it for
     * the selected letter only. For example, 255, 128, 0 gives "[#FF8000]".
     */
    void setSlidersColor() {
        colors[currentCharPos] = "[#" + String.format("%02X", (int) redSlider.getValue()) + String.format("%02X", (int) greenSlider.getValue())
                + String.format("%02X", (int) blueSlider.getValue()) + "]";
    }

    /**
     * Puts each letter's tag, if any, in front of that letter. For "Bob" with only the first tag
     * "[#FF0000]" the result is "[#FF0000]Bob". It also sets this string on the hero, logs it and
     * returns it.
     */
    String updateNameColors() {
        StringBuilder colorName = new StringBuilder();

        for (int i = 0; i < name.length(); i++) {
            colorName.append(colors[i] != null ? colors[i] : "").append(name.charAt(i));
        }
        L.d("color=" + colorName);

        scenario.getHero().setSpecialCharacters(colorName.toString());

        return colorName.toString();
    }

    /**
     * A square window counts as portrait.
     */
    private boolean isHorizontal() {
        return Gdx.graphics.getWidth() > Gdx.graphics.getHeight();
    }
}
