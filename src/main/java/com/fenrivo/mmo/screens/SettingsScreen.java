/*
 * Builds the settings screen: each widget is filled from a value read through FilesManager, and
 * each widget's listener writes its change straight back with saveSetting, so no separate save
 * step happens on exit. show() puts the controls into a table nested in a full-screen table on the
 * game stage, and uses a two-column or one-column layout depending on screen orientation. Picking
 * a language or server opens a scrollable dialog that saves the choice and replaces this screen
 * with a new SettingsScreen, so every text is built again. Changing the password validates the
 * form, then changePassword opens a short-lived kryonet connection on its own thread and reports
 * the server's answer through notifications posted back to the render thread.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.fenrivo.mmo.GdxEffectsManager;
import com.fenrivo.mmo.GdxTextsManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;

/**
 * Screen with one dependency, the game, which supplies the skin, stage, texts, settings storage
 * and effects; every widget and listener is created in show(), and the other lifecycle methods do
 * nothing.
 */
class SettingsScreen extends CustomSizeScreen {

    private final MMOGame game;

    SettingsScreen(MMOGame game) {
        this.game = game;
    }

    @Override
    public void show() {
        // The outer table fills the stage and draws the background; its single cell centres the
        // inner table, which holds every control.
        final Skin skin = game.getSkin();
        Table outerTable = new Table(skin);
        outerTable.setFillParent(true);
        outerTable.setBackground("background");
        game.getStage().addActor(outerTable);

        final Table table = new Table(skin);
        table.setBackground("edittext");
        outerTable.add(table);
        final GdxTextsManager texts = game.getNotificationManager();

        final FilesManager filesManager = game.getFileManager();
        // The stored language is a code, while each SUPPORTED_LANGUAGES entry is "code;display
        // name" (the listener below saves the part before ';'). The loop swaps the code for the
        // first entry's display name whose text starts with it. An empty stored value matches
        // every entry, so the first language's name is shown. If nothing matches, the raw code
        // stays as the button text.
        String currentLang = filesManager.readSetting("language", "");
        for(String language : ClientGS.settings.SUPPORTED_LANGUAGES) {
            if(language.startsWith(currentLang)) {
                currentLang = language.split(";")[1];
                break;
            }
        }

        // Volumes run from 0 to 1 in steps of 0.01; the icon-size slider runs from 32 to 300 in
        // steps of 2.
        final Slider musicVolume = new Slider(0f, 1f, 0.01f, false, skin);
        final Slider soundsVolume = new Slider(0f, 1f, 0.01f, false, skin);
        final Slider iconSizeSlider = new Slider(32, 300, 2f, false, skin);

        final CheckBox vibration = new CheckBox(texts.getString("settings_vibrate"), skin);
        // Longer captions are wrapped at 24 characters so the checkbox columns stay narrow.
        final CheckBox tapToMove = new CheckBox(TextUtil.wrapText(texts.getString("settings_tap_to_move"), 24), skin);
        final CheckBox joystick = new CheckBox(texts.getString("settings_joystick"), skin);
        final CheckBox fullscreen = new CheckBox(TextUtil.wrapText(texts.getString("fullscreen"), 24), skin);
        final CheckBox showFps = new CheckBox(texts.getString("show_fps"), skin);
        final Label iconSizeLabel = new Label(texts.getString("icon_size"), skin);
        final Label musicLabel = new Label(texts.getString("settings_music"), skin);
        final Label soundsLabel = new Label(texts.getString("settings_sounds"), skin);
        final TextButton changePassword = new TextButton(texts.getString("change_password"), skin);
        final TextButton languageButton = new TextButton(currentLang, skin);
        // Shows the saved server name after the caption; with nothing saved, only "server: "
        // appears.
        final TextButton serverButton = new TextButton(texts.getString("server") + ": " + filesManager.readSetting("server", ""), skin);

        // Initial values are set here, before any listener is attached below, so setValue and
        // setChecked cannot trigger a save. A stored volume that is not a number makes
        // Float.parseFloat throw.
        soundsVolume.setValue(Float.parseFloat(filesManager.readSetting("sound_volume", "0.7")));
        musicVolume.setValue(Float.parseFloat(filesManager.readSetting("music_volume", "0.7")));

        // Boolean.parseBoolean returns true only for "true", ignoring case; any other stored text
        // reads as false.
        showFps.setChecked(Boolean.parseBoolean(filesManager.readSetting("show_fps", "false")));
        joystick.setChecked(Boolean.parseBoolean(filesManager.readSetting("joystick", "false")));
        vibration.setChecked(Boolean.parseBoolean(filesManager.readSetting("vibrate", "true")));
        tapToMove.setChecked(Boolean.parseBoolean(filesManager.readSetting("tap_to_move", "true")));
        fullscreen.setChecked(Boolean.parseBoolean(filesManager.readSetting("fullscreen", "false")));


        final V2d iconSize;
        final String iconSizeStr = filesManager.readSetting("icon_size", "");
        L.d("read icon size " + iconSizeStr);
        // With no saved icon size, the default comes from UIHelper after initialising it with the
        // current screen size. Otherwise the saved string is parsed, in the form the icon-size
        // slider listener writes.
        if (iconSizeStr.equals("")) {
            UIHelper.init(filesManager, new V2d(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()), null);
            iconSize = UIHelper.getIconSize();
        } else {
            iconSize = V2d.fromString(iconSizeStr);
        }

        // Slider.setValue clamps to the 32–300 range, so a stored size outside it shows at the
        // nearest end.
        iconSizeSlider.setValue( iconSize.getX());

        // No separator is added between the caption and the number; the slider listener builds the
        // same text.
        final String txt = texts.getString("icon_size") + iconSize.getX();
        iconSizeLabel.setText(txt);
        // The cast truncates toward zero, so a stored 0.7 shows as "70%".
        musicLabel.setText(texts.getString("settings_music") + ": " + (int) (musicVolume.getValue() * 100) + "%");
        soundsLabel.setText(texts.getString("settings_sounds") + ": " + (int) (soundsVolume.getValue() * 100) + "%");

        languageButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The close button sits alone in the first row at the right; the scrolling list of
                // languages goes in the next row, with a height of 400 and a preferred width of
                // 450.
                final Dialog dialog = new Dialog("", skin);
                final ImageButton closeButton = new ImageButton(skin);
                dialog.getContentTable().add(closeButton).align(Align.right);
                dialog.getContentTable().row();

                final Table stable = new Table();
                final ScrollPane scrollPane = new ScrollPane(stable, skin);
                // Scrollbars are kept visible and not faded, so it is clear that the list scrolls.
                scrollPane.setVariableSizeKnobs(false);
                scrollPane.setScrollbarsVisible(true);
                scrollPane.setFadeScrollBars(false);
                dialog.getContentTable().add(scrollPane).height(400f).prefWidth(450);

                for (final String language : ClientGS.settings.SUPPORTED_LANGUAGES) {
                    final TextButton langB = new TextButton(language, skin);
                    stable.add(langB).expandX().fillX();
                    stable.row();
                    langB.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // Only the code part of the entry is saved. Texts and skin are
                            // reloaded before the new SettingsScreen is created because its show()
                            // reads both. Replacing the screen rebuilds every label in the new
                            // language.
                            final String[] ll = language.split(";");
                            final String langCode = ll[0];

                            filesManager.saveSetting("language", langCode);
                            game.getNotificationManager().loadTexts();
                            game.reloadSkin();
                            languageButton.setText(ll[1]);
                            dialog.hide();
                            game.setScreen(new SettingsScreen(game));
                        }
                    });
                }

                dialog.getContentTable().row();
                // Adding the close listener after show() still works, because it only fires on a
                // later tap.
                dialog.show(game.getStage());
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
        });

        serverButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final Dialog dialog = new Dialog("", skin);
                final ImageButton closeButton = new ImageButton(skin);
                dialog.getContentTable().add(closeButton).align(Align.right);
                dialog.getContentTable().row();

                final Table stable = new Table();
                final ScrollPane scrollPane = new ScrollPane(stable, skin);
                scrollPane.setVariableSizeKnobs(false);
                scrollPane.setScrollbarsVisible(true);
                scrollPane.setFadeScrollBars(false);
                dialog.getContentTable().add(scrollPane).height(400f).prefWidth(450);

                // A general description heads the list, wrapped at 32 characters and scaled to 80%
                // so it stays below the buttons in weight.
                String mainDescriptionTxt = TextUtil.wrapText(game.getString("server_description"), 32);
                Label mainDescription = new Label(mainDescriptionTxt, skin);
                mainDescription.setAlignment(Align.center);
                mainDescription.setFontScale(0.8f);
                stable.add(mainDescription).expandX().fillX();
                stable.row();

                // Each SERVERS key is split on ':' and only the first part is used as the name,
                // both for the button and for the text key. For a key "eu:x", the name is "eu" and
                // the description key is "server_description_eu". A key without ':' is used whole.
                for (final String server : ClientGS.settings.SERVERS.keySet()) {
                    final String[] serverParams = server.split(":");
                    final String name = serverParams[0];
                    final TextButton serverName = new TextButton(name, skin);
                    stable.add(serverName).expandX().fillX();
                    stable.row();


                    String descriptionTxt = TextUtil.wrapText(game.getString("server_description_" + name), 32);
                    Label description = new Label(descriptionTxt, skin);
                    description.setAlignment(Align.center);
                    description.setFontScale(0.8f);
                    stable.add(description).expandX().fillX();
                    stable.row();

                    serverName.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // Only the name is saved. updateCurrentServer is called after the
                            // save, with the same FilesManager, and the screen is then rebuilt so
                            // the server button shows the new value.
                            filesManager.saveSetting("server", name);
                            ClientGS.updateCurrentServer(filesManager);
                            serverButton.setText(name);
                            dialog.hide();
                            game.setScreen(new SettingsScreen(game));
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




        // Leaves the settings screen by creating a new MainMenuScreen each time.
        final ImageButton closeButton = new ImageButton(skin);
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new MainMenuScreen(game));
            }
        });

        // A square screen counts as vertical and gets the single-column layout.
        final boolean horizontal = Gdx.graphics.getWidth() > Gdx.graphics.getHeight();
        final int pad = 10;
        // The empty first cell pushes the close button into the second column, at the top right of
        // a two-column grid.
        table.add();
        table.add(closeButton).align(Align.right);
        // row() returns the row's default cell, so this pad applies to the cells added in that
        // row.
        table.row().pad(pad, pad, pad, pad);
        // Landscape puts both volume captions on one row and both sliders under them; portrait
        // stacks caption, slider, caption, slider in one column.
        if(horizontal) {
            table.add(soundsLabel).align(Align.left);
            table.add(musicLabel).align(Align.left);
            table.row().pad(pad, pad, pad, pad);
            table.add(soundsVolume).align(Align.left);
            table.add(musicVolume).align(Align.left);
        } else {
            table.add(soundsLabel).align(Align.left);
            table.row().pad(pad, pad, pad, pad);
            table.add(soundsVolume).align(Align.left);
            table.row().pad(pad, pad, pad, pad);
            table.add(musicLabel).align(Align.left);
            table.row().pad(pad, pad, pad, pad);
            table.add(musicVolume).align(Align.left);
        }

        table.row().pad(pad, pad, pad, pad);
        table.add(iconSizeLabel).align(Align.left);
        table.row().pad(pad, pad, pad, pad);
        table.add(iconSizeSlider).align(Align.left);

        // In landscape the row breaks are skipped, so the checkboxes come in pairs: vibration with
        // tap-to-move, then joystick with FPS.
        table.row().pad(pad, pad, pad, pad);
        table.add(vibration).align(Align.left).pad(4f);
        if(!horizontal) {
            table.row().pad(pad, pad, pad, pad);
        }
        table.add(tapToMove).align(Align.left).pad(4f);
        table.row().pad(pad, pad, pad, pad);
        table.add(joystick).align(Align.left).pad(4f);
        if (!horizontal) {
            table.row().pad(pad, pad, pad, pad);
        }
        table.add(showFps).align(Align.left).pad(4f);
        table.row().pad(pad, pad, pad, pad);
        // Exactly one of two extra checkboxes is shown, chosen by GS.isAlphaOrOmega(). Each is
        // created, filled and wired here, and like the others it is set before its listener is
        // added.
        if(GS.isAlphaOrOmega()) {
            final CheckBox smallChatFont = new CheckBox(TextUtil.wrapText(texts.getString("settings_small_chat_font"), 24), skin);
            smallChatFont.setChecked(Boolean.parseBoolean(filesManager.readSetting("small_chat_font", "false")));
            smallChatFont.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    filesManager.saveSetting("small_chat_font", Boolean.toString(smallChatFont.isChecked()));
                }
            });
            table.add(smallChatFont).align(Align.left).pad(4f);
        } else {
            final CheckBox showHpOverHero = new CheckBox(TextUtil.wrapText(texts.getString("settings_show_hp_over_hero"), 24), skin);
            showHpOverHero.setChecked(Boolean.parseBoolean(filesManager.readSetting("show_hp_over_hero", "false")));
            showHpOverHero.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    filesManager.saveSetting("show_hp_over_hero", Boolean.toString(showHpOverHero.isChecked()));
                }
            });
            table.add(showHpOverHero).align(Align.left).pad(4f);
        }
        // The fullscreen checkbox is only placed on Android when GS.isFT() holds. In landscape it
        // shares a row with the extra checkbox above.
        if (Gdx.app.getType() == Application.ApplicationType.Android && GS.isFT()) {
            if (!horizontal) {
                table.row().pad(pad, pad, pad, pad);
            }
            table.add(fullscreen).align(Align.left).pad(4f);
        }
        table.row().pad(pad, pad, pad, pad);
        table.add(changePassword).fillX();

        table.row().pad(pad, pad, pad, pad);
        table.add(serverButton).fillX();

        table.row().pad(pad, pad, pad, pad);
        table.add(languageButton).fillX();

        // Change events fire for every step while the slider is dragged, so each step saves the
        // setting, updates the label and applies the volume at once. The cast requires the effects
        // manager to be a GdxEffectsManager; otherwise a ClassCastException is thrown.
        soundsVolume.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                filesManager.saveSetting("sound_volume", Float.toString(soundsVolume.getValue()));
                soundsLabel.setText(texts.getString("settings_sounds") + ": " + (int) (soundsVolume.getValue() * 100) + "%");
                ((GdxEffectsManager) game.getEffectsManager()).setSounds(soundsVolume.getValue());
            }
        });

        musicVolume.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                filesManager.saveSetting("music_volume", Float.toString(musicVolume.getValue()));
                musicLabel.setText(texts.getString("settings_music") + ": " + (int) (musicVolume.getValue() * 100) + "%");
                ((GdxEffectsManager) game.getEffectsManager()).setMusic(musicVolume.getValue());
            }
        });

        showFps.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                filesManager.saveSetting("show_fps", Boolean.toString(showFps.isChecked()));
            }
        });

        joystick.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                filesManager.saveSetting("joystick", Boolean.toString(joystick.isChecked()));
            }
        });

        vibration.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                filesManager.saveSetting("vibrate", Boolean.toString(vibration.isChecked()));
            }
        });

        tapToMove.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                filesManager.saveSetting("tap_to_move", Boolean.toString(tapToMove.isChecked()));
            }
        });

        fullscreen.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The cut-out mode is applied through the platform functions before the choice is
                // saved.
                game.getSystemFunctions().setCutOut(fullscreen.isChecked());
                filesManager.saveSetting("fullscreen", Boolean.toString(fullscreen.isChecked()));
            }
        });

        iconSizeSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The slider value is cast to int before building the V2d. It is saved as x, a
                // dot, then y, which is the string V2d.fromString parses when the screen opens.
                V2d iconSize = new V2d((int)iconSizeSlider.getValue());
                String value = iconSize.getX() + "." + iconSize.getY();
                filesManager.saveSetting("icon_size", value);
                String txt = texts.getString("icon_size") + iconSize.getX();
                iconSizeLabel.setText(txt);
            }
        });


        changePassword.addListener(new ChangeListener(){
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The login is read once, when the dialog opens, and is empty if none was ever
                // saved.
                final TextField currentPassword = new TextField("", skin);
                final TextField newPassword = new TextField("", skin);
                final TextField confirmPassword = new TextField("", skin);
                final String login = filesManager.readSetting("login", "");

                final Dialog dialog = new Dialog("", skin) {
                    @Override
                    public void result(Object obj) {
                        if (obj.equals(true)) {
                            if (newPassword.getText().equals(confirmPassword.getText())) {
                                changePassword(login, currentPassword.getText(), newPassword.getText());
                            } else {
                                game.getNotificationManager().showNotification(game.getStage(), "passwords_dont_match");
                            }
                        }
                    }
                };

                final ImageButton closeButton = new ImageButton(skin);
                dialog.getContentTable().pad(6);
                dialog.getContentTable().add(closeButton).align(Align.right);
                dialog.getContentTable().row();
                // dialog.text adds the caption and login as a label in a new content cell.
                dialog.text(texts.getString("username") + login);

                dialog.getContentTable().row();
                dialog.getContentTable().add(new Label(texts.getString("current_password"), skin));

                dialog.getContentTable().row();
                dialog.getContentTable().add(currentPassword).fillX();

                dialog.getContentTable().row();
                dialog.getContentTable().add(new Label(texts.getString("password"), skin));

                dialog.getContentTable().row();
                dialog.getContentTable().add(newPassword).fillX();

                dialog.getContentTable().row();
                dialog.getContentTable().add(new Label(texts.getString("password_confirm"), skin));

                dialog.getContentTable().row();
                dialog.getContentTable().add(confirmPassword).fillX();

                dialog.button(texts.getString("change_password"), true);
                dialog.show(game.getStage());
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
        });
    }

    private void changePassword(final String login, final String oldPassword, final String password) {
        // A separate client, with an 8192-byte write buffer and a 2048-byte object buffer,
        // serialises only the InitialNetwork packet types. It is used for this one request and
        // never for the game connection.
        final Client clientInitial = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));
        clientInitial.addListener(new Listener() {
            // Only the register-user response is handled, and it is taken as the answer to the
            // change request; any other packet is ignored. Kryonet calls this on its update
            // thread, so UI work is posted to the render thread with postRunnable.
            public void received (Connection connection, Object object) {
                if (object instanceof InitialNetwork.PacketRegisterUserResponse) {
                    L.d("on register response");
                    InitialNetwork.PacketRegisterUserResponse packet = (InitialNetwork.PacketRegisterUserResponse)object;
                    if(packet.status == InitialNetwork.RegisterStatus.OK) {
                        L.d("password changed!");
                        // On success the new password replaces the stored one, so the settings
                        // stay in step with the server.
                        game.getFileManager().saveSetting("password", password);
                        Gdx.app.postRunnable(new Runnable() {
                            public void run() {
                                game.getNotificationManager().showNotification(game.getStage(), "password_changed");
                            }
                        });
                    } else {
                        Gdx.app.postRunnable(new Runnable() {
                            public void run() {
                                game.getNotificationManager().showNotification(game.getStage(), "password_change_failed");
                            }
                        });
                    }
                    // Stopping after either answer closes the connection and ends the update
                    // thread started below.
                    clientInitial.stop();
                }
            }
        });
        // start() runs the update thread that delivers the connect handshake and the listener
        // callbacks. It must run before connect, which blocks until that handshake completes.
        clientInitial.start();
        // connect can block for up to 10 seconds, so it runs off the render thread to keep the
        // screen responsive.
        Thread thread = new Thread() {
            public void run() {
                try {
                    clientInitial.connect(10000, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                    L.d("send change password " + login);
                    clientInitial.sendTCP(new InitialNetwork.PacketChangePassword(login, oldPassword, password));
                } catch (IOException e) {
                    clientInitial.stop();
                    Gdx.app.postRunnable(new Runnable() {
                        public void run() {
                            game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem");
                        }
                    });
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * No per-frame work happens here; every widget was added to the game's stage in show().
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
     * Constant ratios passed to CustomSizeScreen; they do not depend on orientation.
     */
    @Override
    public float getHorizontalResizeRatio() {
        return 1.2f;
    }

    @Override
    public float getVerticalResizeRatio() {
        return 1.4f;
    }
}
