/*
 * Shows the account registration form and, once its checks pass, registers the account over a
 * short-lived network connection. show builds the fields, an optional email row, a rules checkbox
 * with a link button and a class picker dialog whose hero buttons set currentHeroId, which the
 * register button then requires. registerNewUser connects and sends on a background thread, and
 * the response listener hands every UI change back to the render thread with postRunnable. On
 * success the typed login and password are saved as settings and the game moves to GameScreen;
 * close returns to MainMenuScreen.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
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
import com.fenrivo.mmo.GdxTextsManager;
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

class RegisterScreen extends CustomSizeScreen
{
  private final MMOGame game;
  /**
   * -1 means no class chosen; register accepts only ids above 0, so a hero id of 0 would also
   * count as none.
   */
  private int currentHeroId = -1;

  RegisterScreen(MMOGame game)
  {
    this.game = game;
  }

  @Override
  public void render(float delta)
  {

  }

  @Override
  public void show()
  {
    final Skin skin = game.getSkin();

    Table table = new Table(skin);
    table.setFillParent(true);
    game.getStage().addActor(table);

    final ImageButton closeButton = new ImageButton(skin);
    final TextField login = new TextField("", skin);
    final TextField password = new TextField("", skin);
    final TextField email = new TextField("", skin);
    login.setMaxLength(10);
    password.setPasswordCharacter('*');
    password.setPasswordMode(true);
    final TextField passwordConfirm = new TextField("", skin);
    passwordConfirm.setPasswordCharacter('*');
    passwordConfirm.setPasswordMode(true);
    Label loginLabel = new Label(game.getString("username"), skin);
    Label passwordLabel = new Label(game.getString("password"), skin);
    Label passwordConfirmLabel = new Label(game.getString("password_confirm"), skin);
    Label emailLabel = new Label(game.getString("recovery_email"), skin);
    TextButton unitsButton = new TextButton(game.getString("choose_class"), skin);
    TextButton registerButton = new TextButton(game.getString("register_button"), skin);
    final CheckBox acceptCheckbox = new CheckBox(TextUtil.wrapText(game.getString("accept_rules_caption"), 24), skin);
    Table headerTable = new Table(skin);
    headerTable.add(loginLabel).align(Align.bottomLeft).expand();
    headerTable.add(closeButton).align(Align.right);
    ImageButton linkButton = new ImageButton(skin, "question");
    Table checkboxTable = new Table(skin);
    checkboxTable.add(acceptCheckbox);
    checkboxTable.add(linkButton);
    // uniformX gives these cells the same width, so the header, fields and buttons line up in one
    // column.
    table.add(headerTable).fillX().uniformX();
    table.row().pad(2, 0, 2, 0);
    table.add(login).fillX().uniformX();
    table.row().pad(2, 0, 2, 0);
    table.add(passwordLabel).align(Align.left);
    table.row().pad(2, 0, 2, 0);
    table.add(password).fillX().uniformX();
    table.row().pad(2, 0, 2, 0);
    table.add(passwordConfirmLabel).align(Align.left);
    table.row().pad(2, 0, 2, 0);
    table.add(passwordConfirm).fillX().uniformX();
    table.row().pad(2, 0, 2, 0);
    // The same setting also decides whether the email is validated on register.
    if (ClientGS.settings.EMAIL_ON_REGISTRATION)
    {
      table.add(emailLabel).align(Align.left);
      table.row().pad(2, 0, 2, 0);
      table.add(email).fillX().uniformX();
      table.row().pad(2, 0, 2, 0);
    }
    table.add(checkboxTable).fillX().uniformX();
    table.row().pad(2, 0, 2, 0);
    table.setBackground("background");
    final Table classTable = new Table(skin);
    classTable.add(unitsButton).pad(2);
    final ImageButton classButton = new ImageButton(skin);
    // Hidden until a hero is picked in the dialog, which then shows that hero's drawable here.
    classButton.setVisible(false);
    classTable.add(classButton).pad(2);
    table.add(classTable).fillX().uniformX();
    table.row().pad(2, 0, 2, 0);
    table.add(registerButton).fillX().uniformX();
    table.row().pad(2, 0, 2, 0);
    unitsButton.addListener(new ChangeListener()
    {
      @Override
      public void changed(ChangeListener.ChangeEvent event, Actor actor)
      {
        // A new dialog and hero list are built on every click of the class button.
        final Dialog dialog = new Dialog("", skin);
        final ImageButton closeButton = new ImageButton(skin);
        dialog.getContentTable().add(closeButton).align(Align.right);
        dialog.getContentTable().row();
        Table stable = new Table();
        final ScrollPane scrollPane = new ScrollPane(stable, skin);
        scrollPane.setVariableSizeKnobs(false);
        scrollPane.setScrollbarsVisible(true);
        scrollPane.setFadeScrollBars(false);
        dialog.getContentTable().add(scrollPane).height(400).prefWidth(450);

        int i = 0;
        for (final String heroName : ClientGS.settings.HEROES.keySet())
        {
          // Each value is split on "/", e.g. "3/str:12,agi:5/4,1,7" gives id 3, two attribute
          // pairs and three skill values; Omega mode reads only the id, so its values need nothing
          // after it.
          String[] params = ClientGS.settings.HEROES.get(heroName).split("/");
          final int heroId = Integer.parseInt(params[0]);
          String[] attribs = GS.isOmega() ? null : params[1].split(",");
          String[] skills = GS.isOmega() ? null : params[2].split(",");
          final ImageButton button = addCharacter(heroName, attribs, skills, stable);
          button.addListener(new ChangeListener()
          {
            @Override
            public void changed(ChangeEvent event, Actor actor)
            {
              currentHeroId = heroId;
              Drawable d = skin.getDrawable("hero_" + heroName);
              classButton.setStyle(new ImageButton.ImageButtonStyle(d, d, d, d, d, d));
              classButton.setVisible(true);

              dialog.hide();
            }
          });

          i++;
          // Omega shows heroes as image-only cells, three per row, e.g. 7 heroes give rows of 3, 3
          // and 1; without Omega, addCharacter ends every hero's row itself.
          if (GS.isOmega())
          {
            if (i % 3 == 0)
            {
              stable.row();
            }
          }
        }


        dialog.show(game.getStage());

        closeButton.addListener(new ChangeListener()
        {
          @Override
          public void changed(ChangeEvent event, Actor actor)
          {
            dialog.hide();
          }
        });
      }
    });
    registerButton.addListener(new ChangeListener()
    {
      @Override
      public void changed(ChangeEvent event, Actor actor)
      {
        // Checks run in this order: class chosen, rules accepted, non-empty trimmed login and
        // password, matching confirmation, then a valid email when one is required; each failure
        // shows its own notification.
        if (currentHeroId > 0)
        {
          if (acceptCheckbox.isChecked())
          {
            String loginStr = login.getText().trim();
            String passStr = password.getText().trim();
            // An empty login or password does nothing and shows no notification.
            if (loginStr.length() > 0 && passStr.length() > 0)
            {
              if (passStr.equals(passwordConfirm.getText().trim()))
              {
                if (ClientGS.settings.EMAIL_ON_REGISTRATION && !TextUtil.isValidEmailAddress(email.getText().trim()))
                {
                  game.getNotificationManager().showNotification(game.getStage(), "invalid_email");
                }
                else
                {
                  // The trimmed email is sent even when the form does not show an email field, in
                  // which case it is empty.
                  registerNewUser(loginStr, passStr, currentHeroId, email.getText().trim());
                }
              }
              else
              {
                game.getNotificationManager().showNotification(game.getStage(), "passwords_dont_match");
              }
            }
          }
          else
          {
            game.getNotificationManager().showNotification(game.getStage(), "please_accept_rules");
          }
        }
        else
        {
          game.getNotificationManager().showNotification(game.getStage(), "choose_class");
        }
      }
    });
    closeButton.addListener(new ChangeListener()
    {
      @Override
      public void changed(ChangeEvent event, Actor actor)
      {
        game.setScreen(new MainMenuScreen(game));
      }
    });

    linkButton.addListener(new ChangeListener()
    {
      @Override
      public void changed(ChangeEvent event, Actor actor)
      {
        // Opens the rules address from settings with the platform's URI handler.
        Gdx.net.openURI(ClientGS.settings.GAME_RULES);
      }
    });
  }

  /**
   * Adds the hero's image button to the given table and returns it so the caller can attach the
   * selection listener. Outside Omega it also adds a description table with the hero's name, one
   * icon and label per attribute and a skills grid, then ends the row.
   */
  private ImageButton addCharacter(final String heroName, String[] attribs, String[] skills, Table table)
  {
    Skin skin = game.getSkin();
    GdxTextsManager texts = game.getNotificationManager();
    Drawable drawable = skin.getDrawable("hero_" + heroName);
    if (GS.isOmega())
    {
      drawable.setMinWidth(120);
      drawable.setMinHeight(120);
    }
    ImageButton unitButton = new ImageButton(drawable);
    Label itemLabel = new Label(texts.getString(heroName), game.getSkin());
    itemLabel.setFontScale(1.2f);

    table.add(unitButton).align(Align.left);

    if (!GS.isOmega())
    {
      Table descTable = new Table();
      descTable.add(itemLabel).align(Align.left).colspan(2);
      descTable.row().pad(2, 2, 2, 2);

      for (String attrib : attribs)
      {
        // Each attribute is "name:value", e.g. "str:12" uses the drawable named str and a label
        // made of the translated name plus ": 12".
        String[] parts = attrib.split(":");
        String name = parts[0];
        String value = parts[1];
        ImageButton attribIcon = new ImageButton(skin.getDrawable(name));
        Label attribLabel = new Label(texts.getString(name) + ": " + value, skin);
        descTable.add(attribIcon).align(Align.left);
        descTable.add(attribLabel).align(Align.left);
        descTable.row().pad(2, 2, 2, 2);
      }

      Table skillsTable = new Table();
      for (int i = 0; i < skills.length; i++)
      {
        // Skill icons are chosen by position in the list, so the first value gets skills_icons_0.
        ImageButton skillIcon = new ImageButton(skin.getDrawable("skills_icons_" + i));
        Label skillValue = new Label(skills[i], skin);
        skillValue.setFontScale(0.7f);
        skillsTable.add(skillIcon);
        skillsTable.add(skillValue);
        // Breaks the skills grid after every third pair, e.g. 5 skills give rows of 3 and 2.
        if ((i + 1) % 3 == 0)
        {
          skillsTable.row();
        }
      }
      descTable.add(skillsTable).colspan(2);

      table.add(descTable).align(Align.left);
      table.row().pad(2, 2, 10, 2);
    }

    return unitButton;
  }

  private void registerNewUser(final String login, final String password, final int characterType, final String email)
  {
    // KryoNet client with an 8192-byte write buffer and a 2048-byte object buffer, registered only
    // with the initial packet types.
    final Client clientInitial = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));
    clientInitial.addListener(new Listener()
    {
      @Override
      public void received(Connection connection, Object object)
      {
        if (object instanceof InitialNetwork.PacketRegisterUserResponse)
        {
          L.d("on register response");
          final InitialNetwork.PacketRegisterUserResponse packet = (InitialNetwork.PacketRegisterUserResponse) object;
          if (packet.status == InitialNetwork.RegisterStatus.OK)
          {
            L.d("registered!");
            // UI and screen changes must happen on the render thread, hence postRunnable.
            Gdx.app.postRunnable(() ->
            {
              FilesManager fileManager = game.getFileManager();
              fileManager.saveSetting("login", login);
              fileManager.saveSetting("password", password);
              game.getNotificationManager().showNotification(game.getStage(), "registration_successful");
              game.setScreen(new GameScreen(game, login, password));
            });
          }
          else
          {
            Gdx.app.postRunnable(() ->
                    game.getNotificationManager().showNotification(game.getStage(), "registration_unsuccessful"));
          }
          // The connection is stopped after any register response, whether or not it succeeded.
          clientInitial.stop();
        }
      }
    });
    // The client's update thread is started first so responses are received; connect then blocks
    // for up to 10 seconds, which is why it runs on its own thread.
    clientInitial.start();
    Thread thread = new Thread(() ->
    {
      try
      {
        clientInitial.connect(10000, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
        L.d("send register " + login);
        clientInitial.sendTCP(new InitialNetwork.PacketRegisterUserV2(login, password, characterType, email));
      }
      catch (IOException e)
      {
        // A failed connect or send stops the client and tells the player the server could not be
        // reached.
        clientInitial.stop();
        Gdx.app.postRunnable(() ->
                game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
      }
    });
    thread.start();
  }

  @Override
  public void resize(int width, int height)
  {

  }

  @Override
  public void pause()
  {

  }

  @Override
  public void resume()
  {

  }

  @Override
  public void hide()
  {

  }

  @Override
  public void dispose()
  {

  }

  @Override
  public float getHorizontalResizeRatio()
  {
    return 1.2f;
  }

  @Override
  public float getVerticalResizeRatio()
  {
    return 1.4f;
  }
}
