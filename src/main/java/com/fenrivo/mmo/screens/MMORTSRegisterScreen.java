/*
 * Builds a registration form: the player enters a username, picks a character from a list the
 * server sends, accepts the rules and registers. When the screen is shown, it lays out the form
 * and then asks the server for races and character specs on a background thread. The reply is
 * passed to the render thread with postRunnable and stored in characters and racesAvailable. The
 * class-picker dialog reads those fields and sets race and look. The register button needs look,
 * generates an 8-character password and sends it with the login, race and look over a second
 * short-lived connection; on success the credentials are saved and the game moves to GameScreen.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.UnitDrawable;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.PasswordGenerator;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class MMORTSRegisterScreen extends CustomSizeScreen {

    private final MMOGame game;
    /**
     * race and look stay null until a character is picked in the dialog, and both are set together
     * there. look holds the hero spec string that addCharacter stored as the button name. The
     * register button checks only look, which is enough because the two are always set as a pair.
     */
    private String race = null;
    /**
     * Loaded in show and used by addCharacter to find the atlas regions for each texture name in a
     * hero spec.
     */
    private FastTextureAtlas objectsAtlas;
    /**
     * Maps a race key to its hero spec strings. It stays null until the server reply arrives, and
     * the class button ignores clicks while it is null.
     */
    private HashMap<String, ArrayList<String>> characters;
    /**
     * Races the server still accepts. A race that appears in characters but not here gets a red
     * header, and its characters can't be picked.
     */
    private ArrayList<String> racesAvailable;
    private String look = null;

    MMORTSRegisterScreen(MMOGame game) {
        this.game = game;
    }

    @Override
    public void show() {
        objectsAtlas = new FastTextureAtlas("atlases/objects.atlas", ClientGS.settings.ANTIALIASING);
        final Skin skin = game.getSkin();
        final Table table = new Table(skin);
        table.setBackground("frame");
        final Table outerTable = new Table(skin);
        outerTable.setFillParent(true);
        outerTable.setBackground("background");
        game.getStage().addActor(outerTable);
        outerTable.add(table);

        final ImageButton closeButton = new ImageButton(skin);
        final TextField login = new TextField("", skin);
        // The field itself caps usernames at 10 characters.
        login.setMaxLength(10);
        final Label loginLabel = new Label(game.getString("username"), skin);
        final TextButton registerButton = new TextButton(game.getString("register_button"), skin);
        final CheckBox acceptCheckbox = new CheckBox(game.getString("accept_rules_caption"), skin);
        final ImageButton classButton = new ImageButton(skin, "choose_class");
        // Header row: the username label sits at the bottom left and takes the free space, which
        // pushes the close button to the right edge.
        Table tt = new Table(skin);
        tt.add(loginLabel).align(Align.bottomLeft).expand();
        tt.add(closeButton).align(Align.right);
        ImageButton linkButton = new ImageButton(skin, "question");
        // Stacks the accept-rules checkbox above the button that opens the rules link.
        final Table tt2 = new Table(skin);
        tt2.add(acceptCheckbox);
        tt2.row();
        tt2.add(linkButton);
        table.add(tt).fillX().uniformX();
        table.row().pad(2f, 0, 2f, 0);
        table.add(login).fillX().uniformX();
        table.row().pad(2f, 0, 2f, 0);
        classButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Clicks before the server reply arrives do nothing, because there is no list to
                // show yet.
                if (characters == null)
                    return;
                final Dialog dialog = new Dialog("", skin);
                ImageButton closeButton = new ImageButton(skin);
                dialog.getContentTable().add(closeButton).align(Align.right);
                dialog.getContentTable().row();

                Table stable = new Table();
                ScrollPane scrollPane = new ScrollPane(stable, skin);
                scrollPane.setVariableSizeKnobs(false);
                scrollPane.setScrollbarsVisible(true);
                scrollPane.setFadeScrollBars(false);

                // The height is fixed at 400 and the preferred width is 450, so a long race list
                // scrolls inside the dialog instead of growing it.
                dialog.getContentTable().add(scrollPane).height(400).prefWidth(450);

                for (final String race : characters.keySet()) {
                    // The header text is looked up under "race_" plus the race key sent by the
                    // server.
                    final Label label = new Label(game.getString("race_" + race), game.getSkin());
                    stable.row();
                    stable.add(label).align(Align.center);
                    if (!racesAvailable.contains(race))
                        label.setColor(Color.RED);
                    stable.row();
                    Table unitsTable = new Table(game.getSkin());
                    stable.add(unitsTable);
                    int i = 0;
                    // Each spec becomes a button. Its listener checks racesAvailable again at
                    // click time, not at build time.
                    for (String heroName : characters.get(race)) {
                        final ImageButton button = addCharacter(heroName);
                        unitsTable.add(button);
                        button.addListener(new ChangeListener() {
                            @Override
                            public void changed(ChangeEvent event, Actor actor) {
                                if (racesAvailable.contains(race)) {
                                    // The loop variable race shadows the field, so the qualified
                                    // this is needed to store the pick in the screen's field.
                                    MMORTSRegisterScreen.this.race = race;
                                    look = button.getName();
                                    // The class button takes a copy of the chosen button's style,
                                    // so it now shows the picked character. The -20 padding
                                    // matches what addCharacter gives the unit buttons.
                                    classButton.pad(-20);
                                    classButton.setStyle(new ImageButton.ImageButtonStyle(button.getStyle()));
                                    dialog.hide();
                                } else {
                                    game.getNotificationManager().showNotification(game.getStage(), "too_many_of_that_race");
                                }
                            }
                        });
                        // Counts characters within one race and starts a new row after every
                        // second one. For example, 5 characters are laid out in rows of 2, 2 and
                        // 1.
                        i++;
                        if (i % 2 == 0) {
                            unitsTable.row();
                        }
                    }
                }
                dialog.show(game.getStage());
                // This close button only hides the dialog; race and look keep whatever value they
                // had.
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
        });
        table.add(classButton).pad(2f);
        table.row().pad(2f, 0, 2f, 0);
        table.add(tt2).fillX().uniformX();
        table.row().pad(2f, 0, 2f, 0);
        table.add(registerButton).fillX().uniformX();
        table.row().pad(2f, 0, 2f, 0);
        registerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The checks run in order: a class is chosen, then the rules are accepted, then
                // the trimmed login is non-empty. A blank login does nothing and shows no message.
                if (look == null) {
                    game.getNotificationManager().showNotification(game.getStage(), "choose_class");
                } else {
                    if (acceptCheckbox.isChecked()) {
                        final String loginStr = login.getText().trim();
                        // The player never types a password. An 8-character one is built from
                        // digits and upper- and lower-case letters, and it is stored locally only
                        // after the server accepts the registration.
                        PasswordGenerator passwordGenerator = new PasswordGenerator.PasswordGeneratorBuilder().useDigits(true).useLower(true).useUpper(true).build();
                        final String password = passwordGenerator.generate(8);
                        if (loginStr.length() > 0) {
                            registerNewUser(loginStr, password, race, look);
                        }
                    } else {
                        game.getNotificationManager().showNotification(game.getStage(), "please_accept_rules");
                    }
                }
            }
        });

        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new MainMenuScreen(game));
            }
        });

        linkButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI(ClientGS.settings.GAME_RULES);
            }
        });

        // Runs after the UI is built, so the form is usable while the character list is on its
        // way.
        getAvailableCharacters();
    }

    /**
     * Turns a hero spec such as "a&b_hat" into a button. The spec is split on '&'. For each part,
     * the TexturePack is looked up by the name with "_hat" removed, but it gets the atlas regions
     * found under the full part name. All parts are layered into one TextureInfo, drawn by
     * UnitDrawable at a minimum of 240x240. The spec is kept as the button name so the picker can
     * read it back as look.
     */
    private ImageButton addCharacter(String heroSpec) {
        TextureInfo textureInfo = new TextureInfo();
        textureInfo.initTexture(0);
        String[] textures = heroSpec.split("&");
        for (String textureS : textures) {
            TexturePack texture = TexturePack.getTexture(textureS.replace("_hat", ""));
            Array<FastTextureAtlas.FastAtlasRegion> regions = objectsAtlas.findRegions(textureS);
            texture.setPrivateData(regions);
            textureInfo.addTexture(texture);
        }
        Drawable drawable = new UnitDrawable(textureInfo);
        drawable.setMinWidth(240);
        drawable.setMinHeight(240);
        ImageButton unitButton = new ImageButton(drawable);
        unitButton.pad(-20);
        unitButton.setName(heroSpec);
        return unitButton;
    }

    /**
     * Opens a one-shot kryonet client just for this request. The listener runs on the client's own
     * thread, so every UI change is posted to the render thread. The client is stopped after the
     * first register response, whatever its status.
     */
    private void registerNewUser(final String login, final String password, final String race, final String look) {
        // The client is built with a write buffer of 8192 bytes, an object buffer of 2048 bytes,
        // and serialization registered for the initial-network packet types.
        final Client clientInitial = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));

        clientInitial.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof InitialNetwork.PacketRegisterUserResponse) {
                    L.d("on register response");
                    final InitialNetwork.PacketRegisterUserResponse packet = (InitialNetwork.PacketRegisterUserResponse) object;
                    if (packet.status == InitialNetwork.RegisterStatus.OK) {
                        L.d("registered!");
                        Gdx.app.postRunnable(() -> {
                            FilesManager fileManager = game.getFileManager();
                            // The login and password are saved as settings before switching
                            // screens, and GameScreen receives the same pair.
                            fileManager.saveSetting("login", login);
                            fileManager.saveSetting("password", password);
                            game.getNotificationManager().showNotification(game.getStage(), "registration_successful");
                            game.setScreen(new GameScreen(game, login, password));
                        });
                    } else {
                        Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "registration_unsuccessful"));
                    }
                    clientInitial.stop();
                }
            }
        });
        // start() runs the client's update thread, which is needed to receive the response.
        // connect blocks for up to 4500 ms, so connecting and sending happen on a separate thread
        // to keep the UI from freezing.
        clientInitial.start();
        final Thread thread = new Thread(() -> {
            try {
                clientInitial.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                L.d("send register " + login);
                clientInitial.sendTCP(new InitialNetwork.PacketRegisterUserV3(login, password, race, look));
            } catch (IOException e) {
                clientInitial.stop();
                Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
            }
        });
        thread.start();
    }

    /**
     * Uses the same one-shot client pattern as registerNewUser, but fetches the races and
     * character specs that the class picker needs.
     */
    private void getAvailableCharacters() {
        final Client clientInitial = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));
        clientInitial.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof InitialNetwork.PacketListAvailableCharacters) {
                    final InitialNetwork.PacketListAvailableCharacters packet = (InitialNetwork.PacketListAvailableCharacters) object;
                    // Both fields are assigned in one runnable on the render thread, where the
                    // class button's listener also reads them, so the dialog never sees one set
                    // without the other.
                    Gdx.app.postRunnable(() -> {
                        racesAvailable = packet.racesAvailable;
                        characters = packet.characters;
                    });
                    clientInitial.stop();
                }
            }
        });
        clientInitial.start();
        final Thread thread = new Thread(() -> {
            try {
                clientInitial.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                clientInitial.sendTCP(new InitialNetwork.PacketGetAvailableCharacters());
            } catch (IOException e) {
                clientInitial.stop();
                Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
            }
        });
        thread.start();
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

    @Override
    public float getHorizontalResizeRatio() {
        return 1.2f;
    }

    @Override
    public float getVerticalResizeRatio() {
        return 1.4f;
    }
}
