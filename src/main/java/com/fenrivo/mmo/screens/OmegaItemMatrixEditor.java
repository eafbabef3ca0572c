/*
 * Builds a full-screen editor where the player picks one of the given items, turns a hue slider to
 * tint an enlarged copy of its icon, and sends the result to the server as a chat command.
 * Clicking an item button stores its id and preview drawable in fields that the slider, undo and
 * accept handlers all read. Each slider change runs updateHero, which turns an identity matrix
 * into a hue rotation through adjustHue, applies it to the preview and, in Omega mode, sends a
 * /previewitem command. Accept sends /upgradeitem only once a matrix exists, then clears the stage
 * and closes the window; close does the same without sending.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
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

/**
 * Editor for the hue color matrix of an item
 */
public class OmegaItemMatrixEditor implements GdxWindow
{
  /**
   * Last matrix built by updateHero, a 5x5 flattened row by row; null until updateHero runs with
   * an item selected, and accept sends nothing while it is null.
   */
  private float[] matrix;
  /**
   * Slider angle in degrees, shifted into the range -180..180.
   */
  private float hueValue;
  /**
   * Preview drawable of the selected item; null until an item button is clicked, and updateHero
   * does nothing while it is null.
   */
  private NpcDrawable currentNpcDrawable;
  /**
   * Id of the selected item, put into both chat commands; stays 0 until an item is clicked.
   */
  private int currentItemId;
  private final Scenario scenario;

  public OmegaItemMatrixEditor(final GameScreen gameScreen, final MMOGame game, final Scenario scenario, ArrayList<Integer> items)
  {
    this.scenario = scenario;
    // Fixed virtual width with height scaled to the screen's aspect ratio in integer math, e.g. a
    // 1920x1080 screen is landscape and gives 1200 * 1080 / 1920 = 675.
    int viewportWidth = isHorizontal() ? 1200 : 500;
    final int viewportHeight = viewportWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
    game.getStage().setViewport(new FitViewport(viewportWidth, viewportHeight));
    game.getStage().getViewport().update(
            Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);

    Table table = new Table(game.getSkin());
    table.setFillParent(true);
    game.getStage().addActor(table);
    table.top();

    Table itemsTable = new Table();
    final ScrollPane scrollPane = new ScrollPane(itemsTable, game.getSkin(), GS.isOmega() ? "scroll_with_background" : "default");
    scrollPane.setVariableSizeKnobs(false);
    scrollPane.setScrollbarsVisible(true);
    scrollPane.setFadeScrollBars(false);
    // Only horizontal scrolling, because every item button goes into a single row of itemsTable
    // (no row() call is made in the loop).
    scrollPane.setScrollingDisabled(false, true);

    // One preview button shared by all items; each item click replaces its style with that item's
    // preview drawable.
    final ImageButton currentItemButton = new ImageButton(game.getSkin());
    for (final Integer itemId : items)
    {
      final Item item = scenario.getItemManager().createItemById(itemId);
      TextureInfo textureInfo;
      FastTextureAtlas.FastAtlasRegion reg;
      // The icon must be non-empty, since its first character decides how it is looked up.
      if (Character.isDigit(item.getIcon().charAt(0)))
      {
        // A numeric icon is an index into the regions named "items", used both for the item
        // drawable and to pick the preview region.
        int iconId = Integer.parseInt(item.getIcon());
        textureInfo = new TextureInfo(TexturePack.getTexture("items"), iconId);
        Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = game.getHudAtlas().findRegions("items");
        textureInfo.getPack().setPrivateData(atlasRegion);
        reg = atlasRegion.get(iconId);
      }
      else
      {
        // Otherwise the icon names its own region set "items/<icon>" and the first region of that
        // set is the preview.
        textureInfo = new TextureInfo(TexturePack.getTexture("items/" + item.getIcon()));
        Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = game.getHudAtlas().findRegions("items/" + item.getIcon());
        textureInfo.getPack().setPrivateData(atlasRegion);
        reg = atlasRegion.get(0);
      }
      ItemDrawable drawable = new ItemDrawable(textureInfo);
      drawable.setMinWidth(100);
      drawable.setMinHeight(100);
      final ImageButton unitButton = new ImageButton(drawable);
      itemsTable.add(unitButton);

      // Shadows the field of the same name; the listener copies it into the field. The preview is
      // twice the packed size, e.g. a 32x32 region gives 64x64.
      final NpcDrawable currentNpcDrawable = new NpcDrawable(reg);
      currentNpcDrawable.setMinWidth(reg.packedWidth * 2);
      currentNpcDrawable.setMinHeight(reg.packedHeight * 2);

      unitButton.addListener(new ChangeListener()
      {
        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor)
        {
          // Clicking an item resets neither the slider nor the matrix, so the new preview shows no
          // tint until the slider or undo runs updateHero again.
          currentItemId = itemId;
          OmegaItemMatrixEditor.this.currentNpcDrawable = currentNpcDrawable;
          currentItemButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, currentNpcDrawable, null, null));
        }
      });
    }
    table.add(scrollPane);
    table.row();

    Table previewTable = new Table(game.getSkin());
    previewTable.setBackground("frame");
    Table currentTable = new Table();
    currentTable.add(currentItemButton).size(256, 256);
    previewTable.add(currentTable);
    previewTable.row();
    table.add(previewTable);
    table.row();

    Table sliderTables = new Table();
    table.add(sliderTables);
    final Slider hue = new Slider(0, 360, 1, false, game.getSkin(), "default-horizontal");
    final ImageButton acceptButton = new ImageButton(game.getSkin());
    Drawable buttonDrawable = game.getSkin().getDrawable(GS.isFT() ? "accept_button" : "fill_button");
    acceptButton.setStyle(new ImageButton.ImageButtonStyle(buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable));
    final ImageButton undoButton = new ImageButton(game.getSkin());
    buttonDrawable = game.getSkin().getDrawable("undo_button");
    undoButton.setStyle(new ImageButton.ImageButtonStyle(buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable, buttonDrawable));
    final ImageButton closeButton = new ImageButton(game.getSkin());

    hue.addListener(new ChangeListener()
    {
      @Override
      public void changed(ChangeEvent event, Actor actor)
      {
        // Maps 181..360 to negative angles, e.g. 270 becomes -90 and 360 becomes 0, while 180
        // stays 180.
        hueValue = hue.getValue() > 180 ? hue.getValue() - 360 : hue.getValue();
        updateHero();
      }
    });

    closeButton.addListener(new ChangeListener()
    {
      @Override
      public void changed(ChangeEvent event, Actor actor)
      {
        game.getStage().clear();
        gameScreen.closeWindow();
      }
    });
    undoButton.addListener(new ChangeListener()
    {
      @Override
      public void changed(ChangeEvent event, Actor actor)
      {
        // Resetting the slider fires its change listener when the value actually changes, and
        // updateHero runs again anyway, so with an item selected the matrix ends up as the
        // identity rather than null.
        matrix = null;
        hue.setValue(0);
        updateHero();
      }
    });
    acceptButton.addListener(new ChangeListener()
    {
      @Override
      public void changed(ChangeEvent event, Actor actor)
      {
        if (matrix != null)
        {
          String cmd = "/upgradeitem " + currentItemId + " " + TextUtil.joinFloat(matrix);
          scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
          game.getStage().clear();
          gameScreen.closeWindow();
        }
      }
    });

    sliderTables.add(hue).minWidth(300);
    Table buttonsTable = new Table();
    buttonsTable.add(undoButton);
    buttonsTable.add(closeButton);
    buttonsTable.add(acceptButton);
    // The undo, close and accept buttons sit beside the preview inside currentTable, not in the
    // main table.
    currentTable.add(buttonsTable);
  }

  /**
   * Clamps value to -limit..limit, e.g. 200 with limit 180 gives 180.
   */
  private static float cleanValue(float value, float limit)
  {
    return Math.min(limit, Math.max(-limit, value));
  }

  /**
   * Degrees are clamped to -180..180 and converted to radians. A zero angle returns the passed
   * array itself. Any other angle returns a new 5x5 matrix whose red, green and blue rows each sum
   * to 1 (the cos and sin terms cancel across each row), so greys keep their value while colours
   * rotate. The last two rows and columns stay identity, leaving alpha and the offset column
   * untouched. For example, 180 degrees gives cos -1 and sin 0, so the first entry is 0.213 -
   * 0.787 = -0.574.
   */
  public static float[] adjustHue(float[] matrix, float value)
  {
    value = cleanValue(value, 180f) / 180f * (float) Math.PI;
    if (value == 0) return matrix;
    float cosVal = (float) Math.cos(value);
    float sinVal = (float) Math.sin(value);
    float lumR = 0.213f;
    float lumG = 0.715f;
    float lumB = 0.072f;
    float[] mat = new float[]
            {
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1};
    return mat;
  }

  /**
   * A fresh identity is built on every call, so the tint always reflects the current slider value
   * and never builds up over repeated changes.
   */
  private void updateHero()
  {
    if (currentNpcDrawable != null)
    {
      float[] matrixInitial = new float[]{
              1, 0, 0, 0, 0,
              0, 1, 0, 0, 0,
              0, 0, 1, 0, 0,
              0, 0, 0, 1, 0,
              0, 0, 0, 0, 1};
      this.matrix = adjustHue(matrixInitial, hueValue);
      currentNpcDrawable.setColorMatrix(matrix);
      L.d("matrix=" + TextUtil.joinFloat(matrix));
      // In Omega mode every slider step sends its own preview command with the full matrix.
      if (GS.isOmega())
      {
        String cmd = "/previewitem " + currentItemId + " " + TextUtil.joinFloat(matrix);
        scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
      }
    }
  }

  private boolean isHorizontal()
  {
    // A square screen counts as portrait.
    return Gdx.graphics.getWidth() > Gdx.graphics.getHeight();
  }
}
