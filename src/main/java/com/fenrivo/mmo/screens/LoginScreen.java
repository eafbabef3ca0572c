/*
 * Builds the login UI on the game's shared stage and wires every widget to its action: the
 * username and password fields are prefilled from saved settings, login fades the stage and opens
 * GameScreen, and icon buttons open configured URLs. The server button opens a dialog for picking
 * a server and, when both fields hold text, for deleting the account. show() builds everything
 * once, and resize() then calls showMessage(), which handles the pending message once and clears
 * it. Account deletion and password recovery each open a short-lived kryonet Client on a worker
 * thread and return UI work to the render thread through Gdx.app.postRunnable.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Screen whose instances are created with an optional message key. Picking a server replaces it
 * with a fresh instance rather than updating widgets in place.
 */
class LoginScreen extends CustomSizeScreen {
    /**
     * Supplies the skin, stage, localized strings, file manager, notifications and system
     * functions used throughout.
     */
    private final MMOGame game;

    /**
     * Either a notification key or one of "bad_password" and "no_such_user", which open the
     * recovery dialog instead. It is null when there is nothing to show, and showMessage() sets it
     * back to null.
     */
    private String message;

    /**
     * Kept as a field, unlike the password field, because getCurrentLogin() reads it outside
     * show().
     */
    private TextField login;
    /**
     * Number of accept clicks the deletion confirmation needs before the delete request is sent.
     */
    private static final int STEPS_TO_DELETE = 5;
    /**
     * Countdown shared by every confirmation dialog of this screen instance. Two accepts take it
     * from 5 to 3, and reopening the dialog then shows 3, not 5. Only reaching zero or pressing
     * the close button resets it.
     */
    private int deleteConfirmation = STEPS_TO_DELETE;

    public LoginScreen(MMOGame game, String message) {
        this.game = game;
        this.message = message;
    }

    @Override
    public void show() {
        L.d("show");
        final Skin skin = game.getSkin();
        final Table table = new Table(skin);

        // In the MMORTS variant the framed table sits centred inside a full-stage background
        // table. Otherwise the form table itself fills the stage.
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


        final FilesManager filesManager = game.getFileManager();
        final ImageButton closeButton = new ImageButton(skin);

        login = new TextField("", skin);
        final TextField password = new TextField("", skin);
        password.setPasswordCharacter('*');
        password.setPasswordMode(true);
        final Label loginLabel = new Label(game.getString("username"), skin);
        final Label passwordLabel = new Label(game.getString("password"), skin);
        final TextButton loginButton = new TextButton(game.getString("login_button"), skin);
        final ImageButton shareButton = new ImageButton(skin, "share_button");
        // Created with the share style only so it has a style object; the next lines replace it.
        final ImageButton serverButton = new ImageButton(skin, "share_button");
        final Drawable d = game.getSkin().getDrawable(GS.isOmega() ? "server" : "units_button");
        // The same drawable is passed for all six states, so the button looks the same whether up,
        // down or checked.
        serverButton.setStyle(new ImageButton.ImageButtonStyle(d, d, d, d, d, d));


        final Table titleRow = new Table(skin);
        titleRow.add(loginLabel).align(Align.bottomLeft).expand();
        titleRow.add(closeButton).align(Align.right);

        final ImageButton forumButton = new ImageButton(skin, "forum");
        final ImageButton instagramButton = new ImageButton(skin, "instagram");
        final ImageButton vkButton = new ImageButton(skin, "vk");
        final ImageButton facebookButton = new ImageButton(skin, "facebook");
        final ImageButton discordButton = new ImageButton(skin, GS.isOmega() ? "twitter" : "discord");
        final ImageButton showPasswordButton = new ImageButton(skin, GS.isOmega() ? "question2" : "question");
        // Each press flips masking on the password field, showing or hiding the typed characters.
        showPasswordButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                password.setPasswordMode(!password.isPasswordMode());
            }
        });

        // uniformX keeps every row the same width, so the 300 px minimum on the login field sets
        // the width of the whole column.
        table.add(titleRow).fillX().uniformX();
        table.row().pad(2, 0, 2, 0);
        table.add(login).fillX().uniformX().minWidth(300);
        table.row().pad(10, 0, 2, 0);
        final Table passwordRow = new Table();
        passwordRow.add(passwordLabel).align(Align.left).expand();
        passwordRow.add(showPasswordButton).align(Align.right);
        table.add(passwordRow).fillX().uniformX();
        table.row().pad(2, 0, 2, 0);
        table.add(password).fillX().uniformX();
        table.row().pad(10, 0, 10, 0);
        final Table loginRow = new Table(skin);
        loginRow.add(loginButton).fillX().expandX();
        // The key is the platform type in lower case, for example Android becomes "android".
        // Locale.ENGLISH stops locale rules, such as Turkish dotless i, from producing a key that
        // does not match. The lookup yields null when the platform has no entry.
        String SHARE_URL = ClientGS.settings.SHARE_URL.get(Gdx.app.getType().name().toLowerCase(Locale.ENGLISH));
        if (!GS.isMMORTS())
            loginRow.add(serverButton);

        // The share button is shown only outside MMORTS, only when a share URL exists and only on
        // the OFFICIAL market. Its listener is attached later whenever SHARE_URL is non-null.
        if (!GS.isMMORTS()) {
            if (SHARE_URL != null && ClientGS.MARKET.equals(ClientGS.Market.OFFICIAL))
                loginRow.add(shareButton);
        }

        table.add(loginRow).fillX().uniformX();
        table.row().pad(0, 0, 0, 0);


        final Table iconsTable = new Table(skin);
        iconsTable.add(facebookButton).pad(4);
        iconsTable.add(discordButton).pad(4);
        iconsTable.add(forumButton).pad(4);
        iconsTable.add(instagramButton).pad(4);
        iconsTable.add(vkButton).pad(4);

        table.add(iconsTable).fillX().uniformX();
        table.row().pad(10, 0, 10, 0);


        // Missing settings default to empty text, which leaves the login button inactive until the
        // user types.
        login.setText(filesManager.readSetting("login", ""));
        password.setText(filesManager.readSetting("password", ""));

        // Both trimmed values must be non-empty, or the click does nothing. The trimmed text is
        // written back into the fields. Root alpha is set to 1 first so the 0.5 s fade always
        // starts from fully opaque. The screen switch runs only after the fade ends, because the
        // SequenceAction runs its actions in order.
        loginButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final String loginStr = getCurrentLogin();
                final String passStr = password.getText().trim();
                if (loginStr.length() > 0 && passStr.length() > 0) {
                    login.setText(loginStr);
                    password.setText(passStr);

                    game.getStage().getRoot().getColor().a = 1;
                    final SequenceAction sequenceAction = new SequenceAction();
                    sequenceAction.addAction(Actions.fadeOut(0.5f));
                    sequenceAction.addAction(Actions.run(() -> game.setScreen(new GameScreen(game, loginStr, passStr))));
                    game.getStage().getRoot().addAction(sequenceAction);
                }
            }
        });
        forumButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI(ClientGS.settings.FORUM_URL);
            }
        });
        facebookButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI(ClientGS.settings.FACEBOOK_URL);
            }
        });
        instagramButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI(ClientGS.settings.INSTAGRAM_URL);
            }
        });
        discordButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Matches the icon chosen earlier: the Omega variant shows a Twitter icon and
                // opens the Twitter URL.
                Gdx.net.openURI(GS.isOmega() ? ClientGS.settings.TWITTER_URL : ClientGS.settings.DISCORD_URL);
            }
        });
        vkButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI(ClientGS.settings.VK_URL);
            }
        });
        // Leaves without saving anything that was typed.
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new MainMenuScreen(game));
            }
        });

        // Builds a new dialog on every press. It holds a 400 px high scroll pane listing one
        // button and one description per server, followed by an optional delete button.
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

                final Label mainDescription = new Label(game.getString("server_description"), skin);
                mainDescription.setWrap(true);
                mainDescription.setWidth(400f);
                stable.add(mainDescription).expandX().fillX();
                stable.row();

                final String currentServer = filesManager.readSetting("server", "");

                for (final String server : ClientGS.settings.SERVERS.keySet()) {
                    // Only the part before the first colon is used as the name, so a key "a:b"
                    // lists as "a". Keys whose name is "local" are skipped.
                    final String[] serverParams = server.split(":");
                    final String name = serverParams[0];
                    if (name.equals("local")) continue;
                    final TextButton serverName = new TextButton(name, skin);

                    stable.add(serverName).expandX().fillX();
                    stable.row();

                    // The name is compared with the saved setting to mark the current server
                    // as ">name<".
                    if (name.equals(currentServer)) {
                        serverName.getLabel().setText(">" + name + "<");
                    }

                    // Each server's description comes from a string key built from its name, so a
                    // new server needs a matching "server_description_<name>" string.
                    final String descriptionTxt = game.getString("server_description_" + name);
                    final Label description = new Label(descriptionTxt, skin);
                    description.setWrap(true);
                    description.setWidth(400f);
                    stable.add(description).fillX();
                    stable.row();

                    // Saves the choice, lets ClientGS recompute the current server from the saved
                    // settings and rebuilds the screen with no message, so the arrow markers
                    // reflect the new choice.
                    serverName.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            filesManager.saveSetting("server", name);
                            ClientGS.updateCurrentServer(filesManager);
                            dialog.hide();
                            game.setScreen(new LoginScreen(game, null));
                        }
                    });
                }

                dialog.getContentTable().row();

                // Checks the raw, untrimmed text, so a field holding only spaces still counts as
                // filled here.
                if (!login.getText().isEmpty() && !password.getText().isEmpty()) {
                    final TextButton deleteButton = new TextButton(game.getString("delete_account"), skin);
                    dialog.getContentTable().add(deleteButton);

                    deleteButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // The server dialog is hidden first so only the confirmation dialog is
                            // on screen.
                            dialog.hide();
                            final Dialog confirmationDialog = new Dialog("", skin);
                            final ImageButton closeButton = new ImageButton(skin);

                            confirmationDialog.text(game.getString("remove_confirmation")).pad(20);
                            confirmationDialog.getContentTable().row();

                            final ImageButton acceptButton = new ImageButton(game.getSkin());
                            final Drawable d = game.getSkin().getDrawable(GS.isOmega() ? "erase_button" : "accept_button");
                            acceptButton.setStyle(new ImageButton.ImageButtonStyle(d, d, d, d, d, d));

                            // Shows the current countdown, which may be below 5 if an earlier
                            // dialog was closed without pressing the close button.
                            final Label counterLabel = new Label("   " + deleteConfirmation + "   ", skin);
                            final Table buttonsTable = new Table();

                            confirmationDialog.getContentTable().add(buttonsTable);
                            buttonsTable.add(closeButton).align(Align.left);
                            buttonsTable.add(counterLabel);
                            buttonsTable.add(acceptButton).align(Align.right);
                            confirmationDialog.show(game.getStage());

                            acceptButton.addListener(new ChangeListener() {
                                @Override
                                public void changed(ChangeEvent event, Actor actor) {
                                    // The account is only deleted after several consecutive confirmations
                                    deleteConfirmation--;
                                    // The label is updated before the check, so the user sees each
                                    // remaining step down to the last one.
                                    counterLabel.setText("   " + deleteConfirmation + "   ");
                                    if (deleteConfirmation > 0) return;
                                    // Resetting before sending means the next deletion attempt
                                    // again needs the full count.
                                    deleteConfirmation = STEPS_TO_DELETE;

                                    // A new client is made for each request; kryonet's constructor
                                    // takes the write buffer size, object buffer size and
                                    // serialization. The listener is added before start and
                                    // connect so no response arrives unheard.
                                    final Client clientInitial = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));
                                    clientInitial.addListener(new Listener() {
                                        @Override
                                        public void received(Connection connection, Object object) {
                                            // Only this response type is handled. On status OK the
                                            // fields and the saved credentials are cleared on the
                                            // render thread. The client is stopped for any
                                            // response of this type, whatever its status.
                                            if (object instanceof InitialNetwork.PacketRegisterUserResponse) {
                                                L.d("on register response");
                                                final InitialNetwork.PacketRegisterUserResponse packet = (InitialNetwork.PacketRegisterUserResponse) object;
                                                if (packet.status == InitialNetwork.RegisterStatus.OK) {
                                                    Gdx.app.postRunnable(() -> {
                                                        login.setText("");
                                                        password.setText("");
                                                        final FilesManager fileManager = game.getFileManager();
                                                        fileManager.saveSetting("login", "");
                                                        fileManager.saveSetting("password", "");
                                                        game.getNotificationManager().showNotification(
                                                                game.getStage(), "success");
                                                    });
                                                }
                                                clientInitial.stop();
                                            }
                                        }
                                    });
                                    // start() runs the client's update thread. connect() blocks
                                    // for up to 10 s, so it runs on its own thread to keep the UI
                                    // responsive.
                                    clientInitial.start();
                                    final TextField field = password;

                                    new Thread(() -> {
                                        try {
                                            clientInitial.connect(10000, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                                            // The credentials are read from the fields at send
                                            // time, on the worker thread.
                                            clientInitial.sendTCP(new InitialNetwork.PacketDeleteUser(login.getText(), field.getText()));
                                        } catch (IOException e) {
                                            // A failed connect or send stops the client and
                                            // reports the problem on the render thread.
                                            clientInitial.stop();
                                            Gdx.app.postRunnable(()->game.getNotificationManager().showNotification(
                                                    game.getStage(), "server_connection_problem"));
                                        }
                                    }).start();

                                    // Hidden right away, without waiting for the server's reply.
                                    confirmationDialog.hide();
                                }
                            });
                            closeButton.addListener(new ChangeListener() {
                                @Override
                                public void changed(ChangeEvent event, Actor actor) {
                                    // Cancelling restores the full count, so a later attempt
                                    // starts again from the beginning.
                                    deleteConfirmation = STEPS_TO_DELETE;
                                    confirmationDialog.hide();
                                }
                            });
                        }
                    });
                }
                dialog.getContentTable().row();

                dialog.show(game.getStage());
                // Hides only the server dialog; the countdown is unaffected.
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
        });

        // URLEncoder.encode declares a checked exception, hence the try. The URL is fixed when
        // show() runs and uses the login text at that moment, which is the saved login.
        try {
            if (SHARE_URL != null) {
                // The login is form-encoded, so with a login "a b" the URL ends in "a+b".
                final String url = SHARE_URL + URLEncoder.encode(getCurrentLogin(), "UTF-8");
                shareButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        final ImageButton closeButton = new ImageButton(skin);
                        // The result value is the object given to button(): true copies the URL to
                        // the clipboard, and false hands it to the system share function.
                        final Dialog dialog = new Dialog("", skin) {
                            @Override
                            public void result(Object obj) {
                                if (obj.equals(true)) {
                                    Gdx.app.getClipboard().setContents(url);
                                } else {
                                    game.getSystemFunctions().shareString(url);
                                }
                            }
                        };
                        final Label link_label = new Label(url, skin);
                        link_label.setWrap(true);
                        final Label l = new Label(game.getString("share_text"), skin);
                        l.setWrap(true);
                        dialog.getContentTable().add(closeButton).align(Align.right);
                        dialog.getContentTable().row();
                        dialog.getContentTable().add(link_label).prefWidth(400).pad(6, 6, 6, 6);
                        dialog.getContentTable().row();
                        dialog.getContentTable().add(l).prefWidth(400).pad(6, 6, 6, 6);
                        dialog.getContentTable().row();
                        // The copy label is wrapped at 20 characters so the button stays narrow.
                        dialog.button(TextUtil.wrapTextCuttingWords(game.getString("copy_link_text"), 20), true);
                        // The share option is offered only when system functions exist, so
                        // result(false) cannot be reached without them.
                        if (game.getSystemFunctions() != null)
                            dialog.button(game.getString("share_link_text"), false);
                        dialog.show(game.getStage());
                        closeButton.addListener(new ChangeListener() {
                            @Override
                            public void changed(ChangeEvent event, Actor actor) {
                                dialog.hide();
                            }
                        });
                        // Tapping the link text opens the URL directly.
                        link_label.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                Gdx.net.openURI(url);
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trims surrounding whitespace, so the login button and the share URL both use the trimmed
     * name.
     */
    public String getCurrentLogin() {
        return login.getText().trim();
    }

    /**
     * Any message other than the two login-failure keys is shown as a notification whose key is
     * the message. Those two keys open a recovery dialog asking for an email or login instead.
     */
    private void showMessage() {
        if (message != null) {
            if (!message.equals("bad_password") && !message.equals("no_such_user"))
                game.getNotificationManager().showNotification(game.getStage(), message);
            else {
                final Skin skin = game.getSkin();
                final TextField emailOrLogin = new TextField("", skin);
                final Dialog dialog = new Dialog("", skin) {
                    @Override
                    public void result(Object obj) {
                        if (obj.equals(true)) {
                            // The client has larger buffers than the one used for deletion: 32768
                            // for writing and 8192 for objects.
                            final Client clientInitial = new Client(32768, 8192, ClientGS.getSerialization(InitialNetwork.packetTypes));
                            clientInitial.start();
                            final Thread thread = new Thread(() -> {
                                try {
                                    L.d("connecting");
                                    // Blocks for up to 4.5 s on this worker thread. On failure
                                    // the client is stopped and a notification appears.
                                    clientInitial.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                                    // The saved language, or an empty string, goes with the
                                    // trimmed input so the server can pick the language of the
                                    // recovery message.
                                    final String lang = game.getFileManager().readSetting("language", "");
                                    L.d("send forgotten");
                                    clientInitial.sendTCP(new InitialNetwork.PacketForgotPassword(emailOrLogin.getText().trim(), lang));
                                    // The success notice is posted once the packet is sent, not
                                    // when the server answers; no listener is registered for a
                                    // reply.
                                    Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "password_recovery_sent"));
                                    // Stopping the client after 3 s gives the queued packet time
                                    // to be written before the connection closes.
                                    Timer.schedule(new Timer.Task() {
                                        @Override
                                        public void run() {
                                            clientInitial.stop();
                                        }
                                    }, 3);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    clientInitial.stop();
                                    Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
                                }
                            });
                            thread.start();
                        }
                    }
                };
                final ImageButton closeButton = new ImageButton(skin);
                final Label label = new Label(game.getString("password_recovery_msg"), skin);
                label.setWrap(true);
                dialog.getContentTable().add(closeButton).align(Align.right);
                dialog.getContentTable().row();
                dialog.getContentTable().add(label).prefWidth(300).pad(6, 6, 6, 6);
                dialog.getContentTable().row();
                dialog.getContentTable().add(emailOrLogin).fillX();
                dialog.button(game.getString("password_recover"), true);
                dialog.show(game.getStage());
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
            // Cleared in both branches, so later resizes do not show the message again.
            message = null;
        }
    }

    @Override
    public void render(float delta) {
    }

    @Override
    public void resize(int width, int height) {
        // The message is shown from resize(), so it appears on the first resize after show() has
        // built the stage, and at most once.
        showMessage();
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

    @Override
    public float getHorizontalResizeRatio() {
        return 1.2f;
    }

    @Override
    public float getVerticalResizeRatio() {
        return 1.4f;
    }
}
