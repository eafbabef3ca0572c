/*
 * Runs an in-game map editor on top of the game stage. It replaces the stage contents with a menu
 * and side panels where the user picks tiles, units, items and new entities. Each edit becomes a
 * slash command that the scenario sends to the server as a chat packet. click records the snapped
 * tile position that placement, erase, clear, rotate and fill commands target, so those actions
 * use the position of the most recent click. Undo pops inverse commands from a local stack. The
 * colour sliders share fields that rebuild one colour matrix, which is applied to the last chosen
 * preview drawable and appended to item, NPC and tile commands.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.ItemDrawable;
import com.fenrivo.mmo.NpcDrawable;
import com.fenrivo.mmo.UnitDrawable;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.EditMode;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Holds all editor state for one game screen. openEditMode builds the UI, click feeds it world
 * positions, and disableEditMode tears it down. setTiledBackground must have supplied a background
 * before openEditMode or disableEditMode run, because both call setRefresh on it.
 */
class BuiltInMapEditor implements GdxWindow {
    /**
     * World-pixel position of the last click in Tiles or Units mode, snapped down to a multiple of
     * TILE_SIZE. Commands divide it by TILE_SIZE again to send tile coordinates such as "2.1".
     */
    private final V2d editPosition = new V2d();
    /**
     * Stack of inverse commands used by undo. Erasing a tile pushes the matching "/addt", and
     * dropping a numbered-terrain tile pushes the matching "/delt"; the undo button pops and sends
     * the last entry.
     */
    private final ArrayList<String> editCommandsHistory = new ArrayList<>();
    private final GameScreen gameScreen;
    private final MMOGame game;
    private TiledBackground tiledBackground;
    /**
     * Background tile atlases. They are searched in list order whenever a terrain name must be
     * resolved to regions, and the first atlas that matches wins.
     */
    private final ArrayList<FastTextureAtlas> tilesBackAtlases;
    private final Scenario scenario;
    /**
     * Region excluded from every tile and terrain list by an equals comparison.
     */
    private final TextureRegion markup;
    private Label positionLabel;
    /**
     * Local editor mode. None means the editor is closed, and both disableEditMode and
     * setTiledBackground use that value to decide whether there is anything to tear down.
     */
    private EditMode editMode = EditMode.None;
    private boolean gridMode;
    /**
     * Stage viewport size in world units, recomputed by updateViewPort. These values also drive
     * row wrapping in the tile grids, dialog scroll widths and slider widths.
     */
    private int viewportWidth, viewportHeight;
    private Table subTable;
    /**
     * Every "grounds/..." region from the background atlases, keyed by full region name. It is
     * rebuilt on each editTiles call, and addTilesTable looks entries up as "grounds/0",
     * "grounds/1" and so on up to the map size.
     */
    private final HashMap<String, FastTextureAtlas.FastAtlasRegion> grounds = new HashMap<>();
    private final FastTextureAtlas objectsAtlas;
    /**
     * Zoom value stored in the "editor_viewport_size" setting. Larger values give a larger
     * viewport and therefore smaller-looking UI, and each zoom button changes it by 10000.
     */
    private int viewPortSize;
    /**
     * Index into EDITOR_FILL for a pending fill, or -1 for none. A fill is armed by the fill
     * dialog and consumed by the next click.
     */
    private int currentFill = -1;
    private int fillCount = 10;
    private int fillRange = 10;

    /**
     * Colour matrix last computed by updateHero, or set to matrixInitial by the reset button.
     * While it is null, no matrix is appended to NPC or tile commands, and saving an item requires
     * a MATRIX entry in its params instead.
     */
    private float[] matrix;
    /**
     * Per-channel hue angles in degrees, 0 to 360, copied from the hue sliders.
     */
    private float hr, hg, hb;
    private float brightness;
    /**
     * Per-channel scale factors that form the diagonal of the base matrix in updateHero. They
     * start at 1, so the base matrix is the identity until a scale slider moves.
     */
    private float sr = 1, sg = 1, sb = 1;
    private float saturation;
    private int contrast;

    /**
     * Drawable that slider changes recolour. It is replaced whenever an item icon, unit animation
     * or tile is picked, so the sliders always act on the most recent pick.
     */
    private NpcDrawable npcDrawable;
    /**
     * Icon key of the item being edited. For icons from the indexed "items" region this is the
     * region index as a string; for named "items/<name>" regions it is the name after the prefix.
     */
    private String currentItemIcon;
    /**
     * Id of the item chosen in the item select box. Save and delete act on this id.
     */
    private int currentItemId;

    /**
     * Texture spec for a new NPC or tile, such as "common/unit/anim:2" or "5:3". It is cleared
     * after a successful add, so each add needs a fresh pick.
     */
    private String currentTexture;
    private TextField entityName;
    private TextField entitySize;
    private TextField entityParam;
    /**
     * Original pixel size of the picked texture region. It is shown in the size field and serves
     * as the denominator of the scale sent with FT NPCs.
     */
    private final V2d textureSize = new V2d();
    /**
     * Unit spec sent instead of a texture for walking-style NPC types in the FT branch.
     */
    private String currentUnit;
    /**
     * Item editor panel currently attached under the units panel, or null before the first one is
     * built. Every type, new NPC and new tile button detaches it first.
     */
    private Table itemsTable;
    private final BitmapFont labelFont;

    /**
     * Keeps references to the shared atlases and UI resources; no UI is built until openEditMode
     * runs.
     */
    BuiltInMapEditor(GameScreen gameScreen, MMOGame game, ArrayList<FastTextureAtlas> tilesBackAtlases,
                            Scenario scenario,
                     TextureRegion markup, FastTextureAtlas objectsAtlas, BitmapFont labelFont) {
        this.gameScreen = gameScreen;
        this.game = game;
        this.tilesBackAtlases = tilesBackAtlases;
        this.scenario = scenario;
        this.markup = markup;
        this.objectsAtlas = objectsAtlas;
        this.labelFont = labelFont;
        // The zoom level survives restarts through the settings file, with 160000 as the default.
        // A stored value that is not an integer makes parseInt throw here.
        viewPortSize = Integer.parseInt(gameScreen.getFilesManager().
                readSetting("editor_viewport_size", "160000"));
    }

    /**
     * Landscape test on the real window size, used to halve the viewport width and pick layouts
     * and scroll heights in portrait.
     */
    private boolean isHorizontal() {
        return Gdx.graphics.getWidth() > Gdx.graphics.getHeight();
    }

    /**
     * Builds the editor UI. The top table holds a menu row and, below it, subTable, which each
     * mode button clears and refills. The units button is added only when the units map is not
     * empty. The tiles panel is opened by default, and the background is flagged for refresh at
     * the end.
     */
    void openEditMode(HashMap<String,ArrayList<Integer>> units) {
        // Removes whatever the game was showing. disableEditMode clears the stage again on exit.
        game.getStage().clear();

        // The viewport is set before widgets are laid out, because editTiles wraps its terrain
        // buttons against viewportWidth.
        updateViewPort();

        final Table table = new Table(game.getSkin());
        table.setFillParent(true);
        game.getStage().addActor(table);
        table.top();

        ImageButton closeButton = new ImageButton(game.getSkin());
        ImageButton tilesButton = new ImageButton(game.getSkin());
        ImageButton unitsButton = new ImageButton(game.getSkin());
        ImageButton walkButton = new ImageButton(game.getSkin());
        ImageButton uiMoveButton = new ImageButton(game.getSkin());
        ImageButton zoomInButton = new ImageButton(game.getSkin());
        ImageButton zoomOutButton = new ImageButton(game.getSkin());

        positionLabel = new Label("", game.getSkin());

        Drawable icon = game.getSkin().getDrawable("walk_button");
        walkButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("tiles_button");
        tilesButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("units_button");
        unitsButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("move_button");
        uiMoveButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("minus_button");
        zoomOutButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("plus_button");
        zoomInButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));

        Table menuTable = new Table();
        subTable = new Table();
        menuTable.add(closeButton);
        menuTable.add(tilesButton);
        if (units.size()>0)
            menuTable.add(unitsButton);
        menuTable.add(walkButton);
        menuTable.add(uiMoveButton);
        menuTable.add(zoomInButton);
        menuTable.add(zoomOutButton);
        menuTable.add(positionLabel);
        table.add(menuTable);
        table.row();
        table.add(subTable);

        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                disableEditMode();
            }
        });

        tilesButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                subTable.clearChildren();
                editTiles(subTable);
            }
        });

        walkButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                subTable.clearChildren();
                // Walk mode only changes the local mode and empties the panel. scenario keeps the
                // mode last set by editTiles or editUnits, and click ignores positions in this
                // mode.
                editMode = EditMode.Walk;
            }
        });

        unitsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                subTable.clearChildren();
                editMode = EditMode.Units;
                editUnits(subTable, units);
            }
        });

        uiMoveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Flips the whole editor menu between the top and bottom of the screen. It checks
                // the bottom bit of the current alignment, so the first press moves the menu down
                // from its initial top alignment.
                if ((table.getAlign() & Align.bottom) == 0)
                    table.bottom();
                else
                    table.top();
                table.layout();
            }
        });

        zoomInButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Zooming in stops once the value is 10000 or less, which keeps the viewport width
                // positive. There is no upper bound for zooming out.
                if (viewPortSize>10000) {
                    viewPortSize -= 10000;
                    updateViewPort();
                }
            }
        });

        zoomOutButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                viewPortSize += 10000;
                updateViewPort();
            }
        });

        // The tiles panel is the initial view and puts both the scenario and the local mode into
        // Tiles.
        editTiles(subTable);

        tiledBackground.setRefresh(true);
    }

    /**
     * Derives the stage size from the zoom value. For example, with viewPortSize 160000, an icon
     * size of 100 and a 1920x1080 landscape window, the width is 160000/100 = 1600 and the height
     * is 1600*1080/1920 = 900. In portrait the zoom value is halved first. The viewport is
     * recreated and the camera centred, and the value is saved each time.
     */
    private void updateViewPort() {
        viewportWidth = ((isHorizontal()) ? (viewPortSize) : (viewPortSize/2)) / UIHelper.getIconSize().getX();
        viewportHeight = viewportWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
        game.getStage().setViewport(new FitViewport(viewportWidth, viewportHeight));
        game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        gameScreen.getFilesManager().saveSetting("editor_viewport_size", String.valueOf(viewPortSize));
    }

    /**
     * Builds a horizontally scrolling strip with a fixed-size, always visible scrollbar. Flick
     * scrolling is off so that drags on the buttons inside are not taken as scrolls.
     */
    private ScrollPane createScroll(Table table) {
        ScrollPane unitsScroll = new ScrollPane(table, game.getSkin(), GS.isOmega() ? "scroll_with_background" : "big_knob");
        unitsScroll.setVariableSizeKnobs(false);
        unitsScroll.setScrollbarsVisible(true);
        unitsScroll.setFadeScrollBars(false);
        unitsScroll.setFlickScroll(false);
        // Arguments are (x disabled, y disabled), so only horizontal scrolling remains.
        unitsScroll.setScrollingDisabled(false,true);
        return unitsScroll;
    }

    /**
     * Builds the units panel. A row of type buttons and action buttons sits over a horizontal
     * strip that shows units or item icons. The map keys are unit type names, and each value lists
     * the unit ids of that type. It also offers "clear NPC", the item editor, a new NPC dialog and
     * a new tile dialog.
     */
    private void editUnits(Table table, HashMap<String, ArrayList<Integer>> units) {
        scenario.setEditMode(EditMode.Units);

        final Table typesTable = new Table();
        ScrollPane scrollPane1 = new ScrollPane(typesTable, game.getSkin(), GS.isOmega() ? "scroll_with_background" : "default");
        scrollPane1.setVariableSizeKnobs(false);
        scrollPane1.setScrollbarsVisible(true);
        scrollPane1.setFadeScrollBars(false);

        final Table unitsTable = new Table();
        ScrollPane scrollPane2 = new ScrollPane(unitsTable, game.getSkin(), GS.isOmega() ? "scroll_with_background" : "big_knob");
        scrollPane2.setVariableSizeKnobs(false);
        scrollPane2.setScrollbarsVisible(true);
        scrollPane2.setFadeScrollBars(false);
        scrollPane2.setFlickScroll(false);
        scrollPane2.setScrollingDisabled(false,true);

        table.add(scrollPane1);
        table.row();
        // Caps the strip height at 200 in landscape and 400 in portrait so the strip does not
        // cover the map.
        table.add(scrollPane2).maxHeight(isHorizontal() ? 200 : 400);

        for (final String name : units.keySet()) {
            TextButton typeButton = new TextButton(name, game.getSkin());
            typesTable.add(typeButton);
            typeButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Detaches the item editor before the units of the chosen type are listed, so
                    // only one of the two panels shows at a time.
                    if (itemsTable!=null) {
                        itemsTable.clear();
                        table.removeActor(itemsTable);
                    }
                    addUnitsTable(unitsTable, units.get(name));
                    scrollPane2.layout();
                }
            });
        }

        TextButton clearNPCButton = new TextButton("clear NPC", game.getSkin());
        typesTable.add(clearNPCButton);
        clearNPCButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Tile coordinates come from the last click. For example, with TILE_SIZE 32 and
                // editPosition (64, 32), the command is "/clearnpc 2.1".
                final String cmd = "/clearnpc " + (editPosition.getX() / ClientGS.settings.TILE_SIZE) + "." + (editPosition.getY() / ClientGS.settings.TILE_SIZE);
                scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
            }
        });

        final TextButton itemsButton = new TextButton("items", game.getSkin());
        typesTable.add(itemsButton);
        itemsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (itemsTable!=null) {
                    itemsTable.clear();
                    table.removeActor(itemsTable);
                }
                // A new panel is built on every press. The old panel was detached above, so
                // repeated presses do not stack panels.
                itemsTable = new Table(game.getSkin());
                table.row();
                table.add(itemsTable);
                unitsTable.clear();

                final ImageButton currentItemButton = new ImageButton(game.getSkin());
                final SelectBox<String> fillSelectBox = new SelectBox<>(game.getSkin());

                // Reloads the select box when the server sends item definitions, but only while
                // the editor is still in Units mode. A listener is registered on every press of
                // the items button.
                scenario.registerPacketListener(MMONetwork.PacketItemDefinition.class, packet -> {
                    if (editMode == EditMode.Units) {
                        loadItems(fillSelectBox);
                    }
                });

                final TextField name = new TextField("", game.getSkin());
                final TextField type = new TextField("", game.getSkin());
                final TextField desc = new TextField("", game.getSkin());
                final TextArea params = new TextArea("", game.getSkin());
                params.setFocusTraversal(false);
                params.setPrefRows(3);

                // First icon source: the frames of the indexed "items" region. The key of each
                // icon is its position in this array.
                final Array<FastTextureAtlas.FastAtlasRegion> atlasRegionIcons = game.getHudAtlas().findRegions("items");
                for (final FastTextureAtlas.FastAtlasRegion region : atlasRegionIcons) {
                    NpcDrawable itemDrawable = new NpcDrawable(region);
                    itemDrawable.setMinWidth(region.packedWidth);
                    itemDrawable.setMinHeight(region.packedHeight);
                    final ImageButton unitButton = new ImageButton(itemDrawable);
                    unitsTable.add(unitButton);
                    unitButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // indexOf with identity comparison finds this region's position; that
                            // position becomes the icon key sent to the server.
                            currentItemIcon = String.valueOf(atlasRegionIcons.indexOf(region, true));

                            // A double-size preview replaces the current item button image and
                            // becomes the target of the colour sliders.
                            final NpcDrawable currentNpcDrawable = new NpcDrawable(region);
                            currentNpcDrawable.setMinWidth(region.packedWidth * 2);
                            currentNpcDrawable.setMinHeight(region.packedHeight * 2);
                            npcDrawable = currentNpcDrawable;
                            currentItemButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, currentNpcDrawable, null, null));
                            // Clears the select box and every text field so no data from the
                            // previously chosen icon remains.
                            fillSelectBox.clearItems();
                            type.setText("");
                            name.setText("");
                            desc.setText("");
                            params.setText("");

                            // Fills the select box from the local item cache first, then asks the
                            // server for this icon's items. The answer triggers loadItems again
                            // through the packet listener.
                            loadItems(fillSelectBox);
                            scenario.sendPacket(new MMONetwork.PacketChatMsg("/getitems " + currentItemIcon));
                        }
                    });
                }

                // Second icon source: each named "items/<name>" region. Its key is the name after
                // the prefix.
                final Set<String> atlasRegion = game.getHudAtlas().getRegions();
                for (final String regName : atlasRegion) {
                    if (!regName.startsWith("items/")) {
                        continue;
                    }
                    final FastTextureAtlas.FastAtlasRegion region = game.getHudAtlas().findRegion(regName);
                    NpcDrawable itemDrawable = new NpcDrawable(region);
                    itemDrawable.setMinWidth(region.packedWidth);
                    itemDrawable.setMinHeight(region.packedHeight);
                    final ImageButton unitButton = new ImageButton(itemDrawable);
                    unitsTable.add(unitButton);
                    unitButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            currentItemIcon = regName.replace("items/", "");

                            final NpcDrawable currentNpcDrawable = new NpcDrawable(region);
                            currentNpcDrawable.setMinWidth(region.packedWidth * 2);
                            currentNpcDrawable.setMinHeight(region.packedHeight * 2);
                            npcDrawable = currentNpcDrawable;
                            currentItemButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, currentNpcDrawable, null, null));
                            fillSelectBox.clearItems();
                            type.setText("");
                            name.setText("");
                            desc.setText("");
                            params.setText("");

                            loadItems(fillSelectBox);
                            scenario.sendPacket(new MMONetwork.PacketChatMsg("/getitems " + currentItemIcon));
                        }
                    });
                }

                // Entries look like "id:name". Choosing one loads the tab-separated definition:
                // index 2 is the type, 3 the name, 4 the params and, when present, 5 the
                // description. Picking an entry also makes it the target of save and delete.
                fillSelectBox.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        String sel = fillSelectBox.getSelected();
                        if (sel!=null) {
                            final String[] parts = sel.split(":");
                            final int itemId = Integer.parseInt(parts[0]);
                            currentItemId = itemId;
                            final String itemDesc = scenario.getItemManager().getItemDefinition(itemId);
                            final String[] fields = itemDesc.split("\t");
                            params.setText("");
                            type.setText(fields[2]);
                            name.setText(fields[3]);
                            desc.setText("");
                            // Resets the preview to the plain matrix before any MATRIX param is
                            // applied, so a colour from the previous item does not remain.
                            npcDrawable.setColorMatrix(matrixInitial);
                            if (fields.length>4) {
                                params.setText(fields[4]);
                                // Only the first MATRIX: token in the space-separated params is
                                // applied to the preview.
                                for (String param : fields[4].split(" ")) {
                                    if (param.startsWith("MATRIX:")) {
                                        String matrixStr = param.replaceFirst("MATRIX:", "");
                                        npcDrawable.setColorMatrix(TextUtil.parseMatrix(matrixStr));
                                        break;
                                    }
                                }

                                // With only five fields, field 4 is treated as pure params if it
                                // has a colon but no ": " or " :", for example "atk:5 MATRIX:1,0".
                                // Otherwise, as with "Note: heavy", it is also copied into the
                                // description.
                                if (fields.length>5) {
                                    desc.setText(fields[5]);
                                } else if ((fields[4].contains(":"))&&
                                        (!fields[4].contains(": ")) && (!fields[4].contains(" :"))) {
                                    // do nothing
                                } else {
                                    desc.setText(fields[4]);
                                }
                            }
                        }
                    }
                });

                final Table editTable = new Table();
                editTable.add(name).minWidth(250);
                editTable.row();
                editTable.add(type).fillX();
                // Shows the on-screen keyboard while the text area has focus and hides it again on
                // blur.
                params.addListener(new FocusListener() {
                    @Override
                    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                        Gdx.input.setOnscreenKeyboardVisible(focused);
                    }
                });

                itemsTable.setBackground("frame");
                final Table itemTable = new Table();
                itemTable.add(currentItemButton).size(256, 256);
                itemTable.add(editTable);
                itemsTable.add(itemTable);
                itemsTable.row();
                itemsTable.add(desc).fillX().pad(5);
                itemsTable.row();
                itemsTable.add(params).fillX().pad(5);
                itemsTable.row();

                final Table menuTable = new Table();
                // The sliders table goes into the item panel, while its reset button is appended
                // to menuTable, ahead of the new, save and delete buttons added below.
                itemsTable.add(addColorMatrixSlider(menuTable));

                TextButton newItemButton = new TextButton("new", game.getSkin());
                TextButton saveItemButton = new TextButton("save", game.getSkin());
                TextButton deleteItemButton = new TextButton("delete", game.getSkin());
                menuTable.add(newItemButton);
                menuTable.add(saveItemButton);
                menuTable.add(deleteItemButton);
                menuTable.add(fillSelectBox);

                itemsTable.row();
                itemsTable.add(menuTable);

                saveItemButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // Saves over the selected item's id.
                        makeNewItem(currentItemId, name, params, desc, type);
                    }
                });

                newItemButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // Id -1 sends the same command as save, but as a new item.
                        makeNewItem(-1, name, params, desc, type);
                    }
                });

                deleteItemButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        final String cmd = "/delitem " + currentItemId;
                        scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                        scenario.getItemManager().removeItem(currentItemId);
                        // Toggling the items button fires its change listener again, which
                        // rebuilds the item panel after the deletion.
                        itemsButton.toggle();
                     }
                });
            }

            // Validates and sends "/newitem id<TAB>icon<TAB>type<TAB>name<TAB>params[<TAB>desc]".
            // A colour must exist, either as the slider matrix or as a MATRIX entry already in
            // params. The name must be longer than two characters. Otherwise an "invalid"
            // notification is shown.
            private void makeNewItem(int currentItemId, TextField name, TextField params, TextField desc, TextField type) {
                String paramsStr = params.getText();
                if ((matrix==null) && (!paramsStr.contains("MATRIX:"))) {
                    game.getNotificationManager().showNotification(game.getStage(), "invalid");
                } else if (name.getText().length()<=2) {
                    game.getNotificationManager().showNotification(game.getStage(), "invalid");
                } else {
                    // When the sliders produced a matrix, it replaces any MATRIX token in params.
                    // For example, "atk:5 MATRIX:1,0 def:2" becomes "atk:5 def:2", and a trailing
                    // token is removed by the second pattern.
                    if (matrix != null) {
                        if (paramsStr.contains("MATRIX:")) {
                            paramsStr = paramsStr.replaceFirst("MATRIX:\\S* ", "");
                            paramsStr = paramsStr.replaceFirst("MATRIX:.*", "");
                        }
                        // Adds a separating space so the appended token stays a separate word. For
                        // example, "atk:5" becomes "atk:5 MATRIX:...".
                        if (!paramsStr.isEmpty() && paramsStr.charAt(paramsStr.length()-1) != ' ')
                            paramsStr += " ";
                        String matrixStr = TextUtil.joinFloat(matrix);
                        paramsStr += "MATRIX:" + matrixStr;
                    }
                    String cmd = "/newitem " + currentItemId + "\t" + currentItemIcon + "\t" + type.getText() +
                            "\t" + name.getText() + "\t" + paramsStr;
                    // The description field is sent only when it is not empty. An empty
                    // description leaves five tab-separated fields, the case the select-box parser
                    // handles separately.
                    if (!desc.getText().isEmpty())
                        cmd += ("\t" + desc.getText());

                    scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                }
            }
        });

        // Opens a dialog that composes an "/addnpc <type> <name> ..." command. The FT branch picks
        // a texture from atlas animations, and the Omega branch assembles a layered outfit. Both
        // branches share the type select box and the name field built here.
        TextButton newNPC = new TextButton("new NPC", game.getSkin());
        typesTable.add(newNPC);
        newNPC.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (itemsTable!=null) {
                    itemsTable.clear();
                    table.removeActor(itemsTable);
                }
                unitsTable.clear();

                final Dialog dialog = new Dialog("", game.getSkin());

                final SelectBox<String> fillSelectBox = new SelectBox<>(game.getSkin());
                String[] types = new String[]{"Npc", "EnemyUnit", "WalkingUnit", "GuardUnit", "OutlawGuardUnit",
                        "QuestEntity", "Shop", "SmartNPC"};
                fillSelectBox.setItems(types);

                // Dialog strips are capped at 90% of the viewport width.
                int scrollWidth = (int) (viewportWidth * 0.9);

                final Table nameTable = new Table();
                entityName = new TextField("", game.getSkin());
                final Label label = new Label("name:", game.getSkin());
                nameTable.add(label);
                nameTable.add(entityName);
                entityName.addListener(new FocusListener() {
                    @Override
                    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                        Gdx.input.setOnscreenKeyboardVisible(focused);
                    }
                });

                // FT branch. The strip of unit buttons mixes "common/<unit>/<anim>" regions of the
                // objects atlas with every separate unit atlas. Choosing a unit fills the
                // animation strip, and choosing a frame there sets the texture, size and preview.
                if (GS.isFT()) {
                    final HashMap<String, ArrayList<String>> units = new HashMap<>();

                    final ImageButton createdUnitButton = new ImageButton(game.getSkin());

                    final Table unitsTable1 = new Table();
                    final ScrollPane unitsScroll = createScroll(unitsTable1);

                    final Table animationsTable = new Table();
                    final ScrollPane animationsScroll = createScroll(animationsTable);

                    // Groups "common/<unit>/<anim>" regions by unit. Only the first region seen
                    // for a unit creates its button, and every region adds its animation name to
                    // that unit's list.
                    for (String name : objectsAtlas.getRegions()) {
                        if (!name.startsWith("common/")) continue;
                        final String[] animations = name.split("/");
                        final String unitName = animations[1];
                        if (!units.containsKey(unitName)) {
                            units.put(unitName, new ArrayList<>());
                            final FastTextureAtlas.FastAtlasRegion region = objectsAtlas.findRegion(name);
                            Drawable drawable = new TextureRegionDrawable(region);
                            final ImageButton unitButton = new ImageButton(drawable);
                            unitsTable1.add(unitButton).size(128, 128);

                            unitButton.addListener(new ChangeListener() {
                                @Override
                                public void changed(ChangeEvent event, Actor actor) {
                                    animationsTable.clear();
                                    for (String anim: units.get(unitName)) {
                                        final String regionName = "common/" + unitName + "/" + anim;
                                        final Array<FastTextureAtlas.FastAtlasRegion> region = objectsAtlas.findRegions(regionName);
                                        for (int i = 0; i < region.size; i++) {
                                            final NpcDrawable currentNpcDrawable = new NpcDrawable(region.get(i));
                                            final ImageButton animationButton = new ImageButton(currentNpcDrawable);
                                            animationsTable.add(animationButton).size(128, 128);

                                            final int finalI = i;
                                            animationButton.addListener(new ChangeListener() {
                                                @Override
                                                public void changed(ChangeEvent event, Actor actor) {
                                                    L.d(regionName + "_" + finalI);
                                                    // Spaces become "+" so each spec stays a single word
                                                    // in the space-separated command. Walking types get
                                                    // "<unit> atlas:objects", and others get
                                                    // "common/<unit>/<anim>:<frame>".
                                                    currentUnit = unitName.replaceAll(" ", "+") + " atlas:objects";
                                                    currentTexture = regionName.replaceAll(" ", "+") + ":" + finalI;
                                                    npcDrawable = currentNpcDrawable;
                                                    // Records the original frame size so the size field
                                                    // can start from it and the scale can be derived
                                                    // from it when the NPC is added.
                                                    textureSize.setXY(region.get(finalI).originalWidth, region.get(finalI).originalHeight);
                                                    entitySize.setText(textureSize.toString());
                                                    createdUnitButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, currentNpcDrawable, null, null));
                                                }
                                            });
                                        }
                                    }
                                    animationsTable.invalidate();
                                    animationsScroll.layout();
                                }
                            });
                        }

                        units.get(unitName).add(animations[2]);
                    }

                    // Each separate unit atlas gets one button, whose image is the first region
                    // name returned by that atlas.
                    final HashMap<String, FastTextureAtlas> atlases = gameScreen.loadAllUnitsAtlases();
                    for (final String atlasName : atlases.keySet()) {
                        final FastTextureAtlas atlas = atlases.get(atlasName);
                        final FastTextureAtlas.FastAtlasRegion region = atlases.get(atlasName).findRegion(atlas.getRegions().iterator().next());
                        final Drawable drawable = new TextureRegionDrawable(region);
                        final ImageButton unitButton = new ImageButton(drawable);
                        unitsTable1.add(unitButton).size(128, 128);

                        unitButton.addListener(new ChangeListener() {
                            @Override
                            public void changed(ChangeEvent event, Actor actor) {
                                animationsTable.clear();
                                for (final String anim: atlas.getRegions()) {
                                    final Array<FastTextureAtlas.FastAtlasRegion> region = atlas.findRegions(anim);
                                    for (int i = 0; i < region.size; i++) {
                                        final NpcDrawable currentNpcDrawable = new NpcDrawable(region.get(i));
                                        final ImageButton animationButton = new ImageButton(currentNpcDrawable);
                                        animationsTable.add(animationButton).size(128, 128);

                                        final int finalI = i;
                                        animationButton.addListener(new ChangeListener() {
                                            @Override
                                            public void changed(ChangeEvent event, Actor actor) {
                                                L.d(anim + "_" + finalI);
                                                // For a separate atlas, the unit spec is the atlas
                                                // name, and the texture spec names the animation
                                                // frame plus "atlas:<atlas name>".
                                                currentUnit = atlasName.replaceAll(" ", "+");
                                                currentTexture = anim.replaceAll(" ", "+") + ":" + finalI + " atlas:" +
                                                        atlasName.replaceAll(" ", "+");
                                                npcDrawable = currentNpcDrawable;
                                                textureSize.setXY(region.get(finalI).originalWidth, region.get(finalI).originalHeight);
                                                entitySize.setText(textureSize.toString());
                                                createdUnitButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, currentNpcDrawable, null, null));
                                            }
                                        });
                                    }
                                }
                                animationsTable.invalidate();
                                animationsScroll.layout();
                            }
                        });
                    }
                    unitsTable1.invalidate();

                    final ImageButton closeButton = new ImageButton(game.getSkin());
                    closeButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            dialog.hide();
                        }
                    });

                    final TextButton addButton = new TextButton("add", game.getSkin());
                    addButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // Nothing is sent until a frame has been picked and a name typed.
                            if ((currentTexture!=null) && (entityName.getText().length()>0)) {
                                final String type = fillSelectBox.getSelected();
                                String cmd = "/addnpc " + type + " " + entityName.getText().replaceAll(" ", "+");

                                // Walking-style types are sent with the unit spec; every other
                                // type is sent with "texture:" and the picked frame.
                                if (type.equals("EnemyUnit") || type.equals("WalkingUnit") ||
                                        type.equals("GuardUnit") || type.equals("OutlawGuardUnit") ||
                                        type.equals("SmartNPC"))
                                    cmd += " " + currentUnit;
                                else
                                    cmd += " texture:" + currentTexture;

                                try {
                                    final V2d newSize = V2d.fromString(entitySize.getText());
                                    // Scale is the ratio of the typed width to the original frame
                                    // width. For example, a typed width of 128 over a 64-pixel
                                    // frame sends scale 2.0. If the size text does not parse, the
                                    // exception is swallowed and the dialog stays open.
                                    final double scale = newSize.getX() / (double) textureSize.getX();
                                    cmd += " size:" + entitySize.getText();
                                    cmd += " scale:" + scale;

                                    if (matrix != null) {
                                        cmd += " matrix:" + TextUtil.joinFloat(matrix);
                                    }

                                    L.d("cmd=" + cmd);
                                    scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                                    dialog.hide();
                                    // Clearing the pick forces a new frame choice before the next
                                    // add.
                                    currentTexture = null;
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    });
                    final Table headerTable = new Table();
                    headerTable.add(fillSelectBox);

                    Table slidersTable = addColorMatrixSlider(headerTable);
                    headerTable.add(addButton);
                    headerTable.add(closeButton);

                    // The size field is created after the frame listeners that write to it. Those
                    // listeners only run after the dialog is shown, by which time the field
                    // exists.
                    entitySize = new TextField("", game.getSkin());
                    final Label sizeLabel = new Label("size:", game.getSkin());
                    nameTable.add(sizeLabel);
                    nameTable.add(entitySize);
                    entitySize.addListener(new FocusListener() {
                        @Override
                        public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                            Gdx.input.setOnscreenKeyboardVisible(focused);
                        }
                    });

                    dialog.getContentTable().pad(6);
                    dialog.getContentTable().add(headerTable);
                    dialog.getContentTable().row();
                    dialog.getContentTable().add(nameTable);
                    dialog.getContentTable().row();
                    dialog.getContentTable().add(unitsScroll).maxWidth(scrollWidth).minHeight(160);
                    dialog.getContentTable().row();
                    dialog.getContentTable().add(animationsScroll).maxWidth(scrollWidth).minHeight(160);
                    dialog.getContentTable().row();
                    dialog.getContentTable().add(createdUnitButton);
                    dialog.getContentTable().row();
                    dialog.getContentTable().add(slidersTable);

                    dialog.show(game.getStage());
                } else if (GS.isOmega()) {
                    // The list order defines the slot index. Each slot gets one null texture layer
                    // below, so clothes.indexOf(cloth) addresses that slot's layer in textureInfo.
                    List<String> clothes = Arrays.asList("nude", "bot", "top", "chest", "left", "right", "helm");
                    final HashMap<String, Table> tables = new HashMap<>();
                    final HashMap<String, ScrollPane> scrolls = new HashMap<>();
                    final TextureInfo textureInfo = new TextureInfo();
                    textureInfo.initTexture(0);

                    for (final String cloth: clothes) {
                        final Table clothTable = new Table();
                        final ScrollPane clothScroll = createScroll(clothTable);
                        tables.put(cloth, clothTable);
                        scrolls.put(cloth, clothScroll);
                        textureInfo.addTexture(null);

                        ImageButton clearButton = new ImageButton(game.getSkin());
                        final Drawable clearIcon = game.getSkin().getDrawable("clear_button");
                        clearButton.setStyle(new ImageButton.ImageButtonStyle(clearIcon, clearIcon, clearIcon,
                                clearIcon, clearIcon, clearIcon));

                        clothTable.add(clearButton);
                        clearButton.addListener(new ChangeListener() {
                            @Override
                            public void changed(ChangeEvent event, Actor actor) {
                                // The clear button empties its slot by putting null into that
                                // slot's layer.
                                textureInfo.insertTexture(clothes.indexOf(cloth), null);
                            }
                        });
                    }

                    // "none" and "gun" are fixed choices. Punch weapons found in the atlas are
                    // appended after them.
                    Array<String> weapons = new Array<>();
                    weapons.add("none");
                    weapons.add("gun");

                    final ArrayList<String> womenTextures = new ArrayList<>();

                    // Names without "stop" only feed the weapon list. For example,
                    // "units/attack/punch/knife/_punch_e" adds "knife". Names with "stop" become
                    // clothing buttons unless they contain "robot" or map to no known slot.
                    for (String name : objectsAtlas.getRegions()) {
                        if (!name.contains("stop")) {
                            if ((name.contains("units/attack/")) && (name.contains("/_punch_e"))) {
                                String weapon = name.replace("units/attack/punch/", "").replace("/_punch_e", "");
                                weapons.add(weapon);
                            }
                            continue;
                        }
                        if (name.contains("robot")) continue;
                        final String cloth = getCloth(name);
                        if ((cloth==null) || (!tables.containsKey(cloth))) continue;
                        final Array<FastTextureAtlas.FastAtlasRegion> regions = objectsAtlas.findRegions(name);
                        // The button image is frame 3 of the region list, so each listed clothing
                        // region needs at least four frames.
                        final FastTextureAtlas.FastAtlasRegion region = regions.get(3);
                        final Drawable drawable = new TextureRegionDrawable(region);
                        // Scales the icon to 64 pixels high while keeping its aspect. For example,
                        // a 48x96 frame gives a 32x64 icon.
                        final float ratio = (float) region.getRegionWidth() / region.getRegionHeight();
                        drawable.setMinWidth(64 * ratio);
                        drawable.setMinHeight(64);
                        final ImageButton unitButton = new ImageButton(drawable);

                        // Names containing "_f" are remembered so the add button can swap in the
                        // "_f" variant of a garment when it exists.
                        if (name.contains("_f")) {
                            womenTextures.add(name);
                        }

                        unitButton.addListener(new ChangeListener() {
                            @Override
                            public void changed(ChangeEvent event, Actor actor) {
                                TexturePack texture = TexturePack.getTexture(name);
                                texture.setPrivateData(objectsAtlas.findRegions(name));
                                final String cloth = getCloth(name);
                                // Puts the chosen garment into the slot derived from its own name,
                                // replacing whatever that slot held.
                                textureInfo.insertTexture(clothes.indexOf(cloth), texture);
                            }
                        });
                        tables.get(cloth).add(unitButton).minWidth(64*ratio).minHeight(64);
                    }

                    final UnitDrawable drawable = new UnitDrawable(textureInfo);
                    drawable.setMinWidth(320);
                    drawable.setMinHeight(320);
                    final ImageButton previewButton = new ImageButton(drawable);

                    for (final String cloth: clothes) {
                        final ScrollPane scrollPane = scrolls.get(cloth);
                        dialog.getContentTable().add(scrollPane).maxWidth(scrollWidth);
                        dialog.getContentTable().row();
                    }

                    final ImageButton rotateButton = new ImageButton(game.getSkin());
                    final Drawable rotateIcon = game.getSkin().getDrawable("rotate_button");
                    rotateButton.setStyle(new ImageButton.ImageButtonStyle(rotateIcon, rotateIcon,
                            rotateIcon, rotateIcon, rotateIcon, rotateIcon));
                    rotateButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // Cycles the preview through facing positions 0 to 7 and wraps from 7
                            // back to 0.
                            textureInfo.setPosition(textureInfo.getPosition()==7 ? 0 : textureInfo.getPosition()+1);
                        }
                    });

                    final SelectBox<String> weaponList = new SelectBox<>(game.getSkin());
                    final TextButton addButton = new TextButton("add", game.getSkin());
                    addButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            StringBuilder textureName = new StringBuilder();
                            final String unitName = entityName.getText().replaceAll(" ", "+");

                            final String type = fillSelectBox.getSelected();
                            // Only these three types count as walking units here. All other types
                            // are sent with a "texture:" spec that includes the facing.
                            boolean walkingUnit = type.equals("EnemyUnit") || type.equals("WalkingUnit") ||
                                    type.equals("GuardUnit");
                            if (textureInfo.getPack()!=null) {
                                // The "_f" marker on the pack returned by getPack decides whether
                                // every other garment is switched to or from its "_f" variant.
                                boolean women = textureInfo.getPack().getName().contains("_f");

                                for (Pack pack: textureInfo.getPacks()) {
                                    if (pack != null) {
                                        L.d(pack.getName());
                                        String texture = pack.getName();
                                        // Garments are matched to that choice, and the nude layer
                                        // is never changed. For example, with the "_f" marker set,
                                        // "units/top/stop" becomes "units/top_f/stop", but only if
                                        // that name exists among the "_f" textures collected
                                        // earlier.
                                        if (!texture.contains("nude")) {
                                            if (texture.contains("_f")) {
                                                if (!women) {
                                                    L.d("not women! " + texture);
                                                    texture = texture.replace("_f", "");
                                                    L.d("fixed " + texture);
                                                }
                                            } else if (women) {
                                                String[] parts = texture.split("/");
                                                String womenTexture = parts[0] + "/" + parts[1] + "_f/" + parts[2];
                                                if (womenTextures.contains(womenTexture)) {
                                                    texture = womenTexture;
                                                }
                                            }
                                        }
                                        if (walkingUnit) {
                                            // Walking units use short names with "units/", "/stop"
                                            // and "_stop" removed. For example, "units/top/stop"
                                            // becomes "top".
                                            texture = texture.replace("units/", "").replace("/stop", "").replace("_stop", "");
                                        }
                                        // Layers are joined with "&" in slot order, and empty
                                        // slots are skipped.
                                        if (textureName.length()==0) {
                                            textureName.append(texture);
                                        } else {
                                            textureName.append("&").append(texture);
                                        }
                                    }
                                }

                                // Walking units get a weapon layer: "gun" maps to
                                // "attack/gun/colt/", and any other choice except "none" maps to
                                // "attack/punch/<weapon>/". Other types get ":<facing>" so the
                                // chosen rotation is kept.
                                if (walkingUnit) {
                                    String selectedWeapon = weaponList.getSelected();
                                    if (!selectedWeapon.equals("none")) {
                                        if (selectedWeapon.equals("gun")) {
                                            textureName.append("&attack/gun/colt/");
                                        } else {
                                            textureName.append("&attack/punch/").append(selectedWeapon).append("/");
                                        }
                                    }
                                } else {
                                    textureName.append(":").append(textureInfo.getPosition());
                                }

                                String cmd = "/addnpc " + type + " " + unitName;

                                if (walkingUnit)
                                    cmd += " " + textureName;
                                else
                                    cmd += " texture:" + textureName;

                                L.d("cmd=" + cmd);
                                scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                                dialog.hide();
                            }
                        }
                    });
                    final ImageButton closeButton = new ImageButton(game.getSkin());
                    closeButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            dialog.hide();
                        }
                    });

                    weaponList.setItems(weapons);

                    Table buttonsTable = new Table();

                    dialog.getButtonTable().add(nameTable);
                    dialog.getButtonTable().add(previewButton).pad(0);
                    dialog.getButtonTable().add(rotateButton);
                    // In portrait, the weapon, type, add and close controls move to a second row
                    // under the name and preview.
                    if (!isHorizontal())
                        dialog.getButtonTable().row();

                    dialog.getButtonTable().add(weaponList);
                    dialog.getButtonTable().add(fillSelectBox);
                    dialog.getButtonTable().add(addButton);

                    buttonsTable.add(closeButton);
                    dialog.getButtonTable().add(closeButton);

                    // Starts the preview at facing 3 before the dialog is shown.
                    textureInfo.setPosition(3);

                    dialog.show(game.getStage());
                }
            }
        });
        scrollPane1.layout();

        // Opens a dialog that places a background tile as an entity. The user picks a terrain,
        // then a frame, then sends "/addnpc" with a texture spec, a fixed "atlas:../tiles_back"
        // reference, the size and a free-form param.
        TextButton newTile = new TextButton("new Tile", game.getSkin());
        typesTable.add(newTile);
        newTile.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (itemsTable!=null) {
                    itemsTable.clear();
                    table.removeActor(itemsTable);
                }
                unitsTable.clear();

                final Dialog dialog = new Dialog("", game.getSkin());

                final SelectBox<String> fillSelectBox = new SelectBox<>(game.getSkin());
                String[] types = new String[]{"QuestEntity", "ResourcePile", "ColoredTile"};
                fillSelectBox.setItems(types);

                int scrollWidth = (int) (viewportWidth * 0.9);

                final Table nameTable = new Table();
                entityName = new TextField("", game.getSkin());
                final Label label = new Label("name:", game.getSkin());
                nameTable.add(label);
                nameTable.add(entityName);

                entityParam = new TextField("", game.getSkin());
                final Label paramLabel = new Label("param:", game.getSkin());
                nameTable.add(paramLabel);
                nameTable.add(entityParam);

                entityName.addListener(new FocusListener() {
                    @Override
                    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                        Gdx.input.setOnscreenKeyboardVisible(focused);
                    }
                });

                final ImageButton createdUnitButton = new ImageButton(game.getSkin());

                final Table unitsTable1 = new Table();
                final ScrollPane unitsScroll = createScroll(unitsTable1);

                final Table animationsTable = new Table();
                final ScrollPane animationsScroll = createScroll(animationsTable);

                for (final FastTextureAtlas tilesBackAtlas : tilesBackAtlases) {

                    for (String name : tilesBackAtlas.getRegions()) {
                        // Ground regions are left out here, so only named terrains from the
                        // background atlases are offered.
                        if (name.startsWith("grounds/")) {
                            continue;
                        }
                        final String terrainName = name;

                        final Array<FastTextureAtlas.FastAtlasRegion> regions = tilesBackAtlas.findRegions(name);
                        Drawable drawable = new TextureRegionDrawable(regions.get(0));
                        final ImageButton terrainButton = new ImageButton(drawable);
                        unitsTable1.add(terrainButton).size(128, 128);

                        terrainButton.addListener(new ChangeListener() {
                            @Override
                            public void changed(ChangeEvent event, Actor actor) {
                                animationsTable.clear();
                                final Array<FastTextureAtlas.FastAtlasRegion> regions = tilesBackAtlas.findRegions(name);
                                int len = regions.size;
                                for (int i = 0; i < len; i++) {
                                    final int tileId = i;
                                    final FastTextureAtlas.FastAtlasRegion region = regions.get(i);
                                    // The markup region appears in no frame list.
                                    if (region.equals(markup)) continue;

                                    final NpcDrawable currentNpcDrawable = new NpcDrawable(region);
                                    final ImageButton tileButton = new ImageButton(new TextureRegionDrawable(region));
                                    animationsTable.add(tileButton).size(128, 128);
                                    tileButton.addListener(new ChangeListener() {
                                        @Override
                                        public void changed(ChangeEvent event, Actor actor) {
                                            // Spec format "<terrain>:<frame index>". For example,
                                            // "5:3" is frame 3 of terrain region "5".
                                            currentTexture = terrainName + ":" + tileId;
                                            npcDrawable = currentNpcDrawable;
                                            textureSize.setXY(regions.get(tileId).originalWidth, regions.get(tileId).originalHeight);
                                            entitySize.setText(textureSize.toString());
                                            createdUnitButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null,
                                                    npcDrawable, null, null));
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                unitsTable1.invalidate();

                final ImageButton closeButton = new ImageButton(game.getSkin());
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });

                final TextButton addButton = new TextButton("add", game.getSkin());
                addButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // As in the NPC dialog, a frame and a name are both required before
                        // anything is sent.
                        if ((currentTexture!=null) && (entityName.getText().length()>0)) {
                            final String type = fillSelectBox.getSelected();
                            String cmd = "/addnpc " + type + " " + entityName.getText().replaceAll(" ", "+");
                            cmd += " texture:" + currentTexture + " atlas:../tiles_back";
                            cmd += " size:" + entitySize.getText();
                            // entityParam was created when this dialog opened, so the param is
                            // always appended, even when empty.
                            if (entityParam != null) {
                                cmd += " entity_param:" + entityParam.getText();
                            }

                            if (matrix!=null) {
                                cmd += " matrix:" + TextUtil.joinFloat(matrix);
                            }

                            L.d("cmd=" + cmd);
                            scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                            dialog.hide();
                            currentTexture = null;
                        }
                    }
                });
                final Table headerTable = new Table();
                headerTable.add(fillSelectBox);

                Table slidersTable = addColorMatrixSlider(headerTable);
                headerTable.add(addButton);
                headerTable.add(closeButton);

                entitySize = new TextField("", game.getSkin());
                final Label sizeLabel = new Label("size:", game.getSkin());
                nameTable.add(sizeLabel);
                nameTable.add(entitySize);
                entitySize.addListener(new FocusListener() {
                    @Override
                    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                        Gdx.input.setOnscreenKeyboardVisible(focused);
                    }
                });

                dialog.getContentTable().pad(6);
                dialog.getContentTable().add(headerTable);
                dialog.getContentTable().row();
                dialog.getContentTable().add(nameTable);
                dialog.getContentTable().row();
                dialog.getContentTable().add(unitsScroll).maxWidth(scrollWidth).minHeight(160);
                dialog.getContentTable().row();
                dialog.getContentTable().add(animationsScroll).maxWidth(scrollWidth).minHeight(160);
                dialog.getContentTable().row();
                dialog.getContentTable().add(createdUnitButton).size(128, 128);
                dialog.getContentTable().row();
                dialog.getContentTable().add(slidersTable);

                dialog.show(game.getStage());
            }
        });
        scrollPane1.layout();
    }

    /**
     * Lists cached items whose icon key equals currentItemIcon as "id:name" entries. Leaving the
     * list empty clears the select box.
     */
    private void loadItems(SelectBox<String> fillSelectBox) {
        final ArrayList<String> names = new ArrayList<>();
        for (final Item item : scenario.getItemManager().getItems()) {
            if (item.getIcon().equals(currentItemIcon)) {
                names.add(item.getId() + ":" + item.getName());
            }
        }
        L.d("loadItems!!!");
        fillSelectBox.setItems(names.toArray(new String[0]));
    }

    /**
     * Creates nine colour sliders whose listeners write the shared colour fields and call
     * updateHero. The reset button goes into the given header table. The returned sliders table is
     * meant to be added by the caller.
     */
    private Table addColorMatrixSlider(Table headerTable) {
        boolean horizontal = viewportWidth > viewportHeight;
        // In landscape, three sliders share a row, each about 1/3.5 of the viewport width. For
        // example, a width of 1600 gives 457. In portrait, each slider takes 95% of the width on
        // its own row.
        int sliderWidth = (horizontal ? (int) (viewportWidth / 3.5) : (int) (viewportWidth * 0.95));

        final Table slidersTable = new Table();

        // Ranges: brightness 0 to 1, saturation 0 to 100, contrast 0 to 5 in whole steps, hue 0 to
        // 360 degrees, and channel scale -1 to 2 with identity at 1.
        final Slider brightnessSlider = new Slider(0f, 1f, 0.1f, false, game.getSkin());
        final Slider saturationSlider = new Slider(0f, 100f, 1f, false, game.getSkin());
        final Slider contrastSlider = new Slider(0f, 5f, 1f, false, game.getSkin());
        final Slider hueR = new Slider(0f, 360f, 1f, false, game.getSkin(), GS.isFT() ? "red" : "default-horizontal");
        final Slider hueG = new Slider(0f, 360f, 1f, false, game.getSkin(), GS.isFT() ? "green" : "default-horizontal");
        final Slider hueB = new Slider(0f, 360f, 1f, false, game.getSkin(), GS.isFT() ? "blue" : "default-horizontal");
        final Slider sR = new Slider(-1f, 2f, 0.1f, false, game.getSkin(), GS.isFT() ? "red" : "default-horizontal");
        final Slider sG = new Slider(-1f, 2f, 0.1f, false, game.getSkin(), GS.isFT() ? "green" : "default-horizontal");
        final Slider sB = new Slider(-1f, 2f, 0.1f, false, game.getSkin(), GS.isFT() ? "blue" : "default-horizontal");
        TextButton resetColorButton = new TextButton("reset", game.getSkin());
        resetColorButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Resets the matrix and every slider to its neutral value, with scales at 1 and
                // everything else at 0.
                matrix = matrixInitial;
                brightnessSlider.setValue(0);
                saturationSlider.setValue(0);
                contrastSlider.setValue(0);
                hueR.setValue(0);
                hueG.setValue(0);
                hueB.setValue(0);
                sR.setValue(1);
                sG.setValue(1);
                sB.setValue(1);
                updateHero();
            }
        });

        // Scale sliders start at 1 to match the fields. These calls run before any listener is
        // attached, so they do not trigger updateHero.
        sR.setValue(1);
        sG.setValue(1);
        sB.setValue(1);

        brightnessSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                brightness = brightnessSlider.getValue();
                updateHero();
            }
        });
        saturationSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                saturation = saturationSlider.getValue();
                updateHero();
            }
        });
        contrastSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                contrast = (int) contrastSlider.getValue();
                updateHero();
            }
        });
        hueR.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                hr = hueR.getValue();
                updateHero();
            }
        });
        hueG.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                hg = hueG.getValue();
                updateHero();
            }
        });
        hueB.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                hb = hueB.getValue();
                updateHero();
            }
        });
        sR.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                sr = sR.getValue();
                updateHero();
            }
        });
        sG.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                sg = sG.getValue();
                updateHero();
            }
        });
        sB.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                sb = sB.getValue();
                updateHero();
            }
        });

        slidersTable.pad(10);

        // Rows break after contrast, blue hue and so on, giving three rows of three sliders in
        // landscape. In portrait, every slider gets its own row.
        slidersTable.add(brightnessSlider).minWidth(sliderWidth).padTop(20);
        if (!horizontal) slidersTable.row();
        slidersTable.add(saturationSlider).minWidth(sliderWidth).padTop(20);
        if (!horizontal) slidersTable.row();
        slidersTable.add(contrastSlider).minWidth(sliderWidth).padTop(20);
        slidersTable.row();
        slidersTable.add(hueR).minWidth(sliderWidth).padTop(20);
        if (!horizontal) slidersTable.row();
        slidersTable.add(hueG).minWidth(sliderWidth).padTop(20);
        if (!horizontal) slidersTable.row();
        slidersTable.add(hueB).minWidth(sliderWidth).padTop(20);
        slidersTable.row();
        slidersTable.add(sR).minWidth(sliderWidth).padTop(20);
        if (!horizontal) slidersTable.row();
        slidersTable.add(sG).minWidth(sliderWidth).padTop(20);
        if (!horizontal) slidersTable.row();
        slidersTable.add(sB).minWidth(sliderWidth).padTop(20);
        headerTable.add(resetColorButton);

        return slidersTable;
    }

    /**
     * Maps a clothing region name to its slot. Any name containing "nude" maps to "nude".
     * Otherwise the last path segment must contain "_stop"; for example, "units/helm_clr_stop"
     * gives "helm". Names without it give null and are skipped by the caller.
     */
    private String getCloth(String name) {
        if (name.contains("nude")) {
            return "nude";
        }

        final String[] parts = name.split("/");
        String lastName = parts[parts.length-1];
        if (lastName.contains("_stop")) {
            return lastName.replace("_clr_stop", "").replace("_stop", "");
        } else return null;
    }

    /**
     * Builds the tiles panel. A vertically scrolling grid of terrain buttons sits over a tile
     * strip and a row of tool buttons. Choosing a terrain swaps the grid for that terrain's tiles,
     * which are placed by dragging. This sets both the scenario and the local mode to Tiles.
     */
    private void editTiles(Table table) {
        scenario.setEditMode(EditMode.Tiles);
        editMode = EditMode.Tiles;

        final Table terrainTable = new Table();
        ScrollPane scrollPane1 = new ScrollPane(terrainTable, game.getSkin(), GS.isOmega() ? "scroll_with_background" : "default");
        scrollPane1.setVariableSizeKnobs(false);
        scrollPane1.setScrollbarsVisible(true);
        scrollPane1.setFadeScrollBars(false);
        // Arguments are (x disabled, y disabled), so both panes here scroll vertically only.
        scrollPane1.setScrollingDisabled(true,false);

        final Table tilesTable = new Table();
        ScrollPane scrollPane2 = new ScrollPane(tilesTable, game.getSkin(), GS.isOmega() ? "scroll_with_background" : "big_knob");
        scrollPane2.setVariableSizeKnobs(false);
        scrollPane2.setScrollbarsVisible(true);
        scrollPane2.setFadeScrollBars(false);
        scrollPane2.setFlickScroll(false);
        scrollPane2.setScrollingDisabled(true,false);

        final ImageButton eraseButton = new ImageButton(game.getSkin());
        final ImageButton gridButton = new ImageButton(game.getSkin());
        final ImageButton clearButton = new ImageButton(game.getSkin());
        final ImageButton undoButton = new ImageButton(game.getSkin());
        final ImageButton rotateButton = new ImageButton(game.getSkin());
        final ImageButton fillButton = new ImageButton(game.getSkin());

        Drawable icon = game.getSkin().getDrawable("erase_button");
        eraseButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("grid_button");
        gridButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("clear_button");
        clearButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("undo_button");
        undoButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("rotate_button");
        rotateButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));
        icon = game.getSkin().getDrawable("fill_button");
        fillButton.setStyle(new ImageButton.ImageButtonStyle(icon, icon, icon, icon, icon, icon));

        eraseButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
               eraseTile();
            }
        });

        clearButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Sends the last clicked tile coordinates to the clear and rotate commands.
                final String cmd = "/cleart " + V2d.div(editPosition, ClientGS.settings.TILE_SIZE);
                L.d("cmd=" + cmd);
                scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
            }
        });

        gridButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Toggles the grid flag read through isShowGrid and asks the background to redraw.
                gridMode = !gridMode;
                tiledBackground.setRefresh(true);
            }
        });

        undoButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Pops the most recent inverse command and sends it. Nothing happens when the
                // stack is empty, and a popped command is not pushed back, so undone actions
                // cannot be redone.
                if (editCommandsHistory.size()>0) {
                    final String lastCommand = editCommandsHistory.remove(editCommandsHistory.size() - 1);
                    L.d("lastCommand=" + lastCommand);
                    scenario.sendPacket(new MMONetwork.PacketChatMsg(lastCommand));
                }
            }
        });

        rotateButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final String cmd = "/rotatet " + V2d.div(editPosition, ClientGS.settings.TILE_SIZE);
                L.d("cmd=" + cmd);
                scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
            }
        });

        // Opens a fill dialog that arms a pending fill instead of sending one. The next Tiles or
        // Units click sends "/fill <name> <pos> <count> <range>" and disarms it.
        fillButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final Dialog dialog = new Dialog("", game.getSkin());

                final SelectBox<String> fillSelectBox = new SelectBox<>(game.getSkin());
                fillSelectBox.setItems(ClientGS.settings.EDITOR_FILL.toArray(new String[0]));

                final ImageButton closeButton = new ImageButton(game.getSkin());
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });

                final TextField count = new TextField(String.valueOf(fillCount), game.getSkin());
                final TextField range = new TextField(String.valueOf(fillRange), game.getSkin());

                TextButton addButton = new TextButton("add", game.getSkin());
                addButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // The selected index is stored even if count or range fail to parse. In
                        // that case the previous count and range values stay in use.
                        currentFill = fillSelectBox.getSelectedIndex();

                        try {
                            fillCount = Integer.parseInt(count.getText());
                            fillRange = Integer.parseInt(range.getText());
                        } catch (NumberFormatException ignored) {
                        }
                        dialog.hide();
                    }
                });

                final Label countLabel = new Label(game.getString("count"), game.getSkin());
                final Label rangeLabel = new Label(game.getString("range"), game.getSkin());

                // Digit-only filters keep the text fields numeric, but an empty field still fails
                // parseInt and falls into the catch above.
                count.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
                range.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());

                dialog.getContentTable().pad(6);
                dialog.getContentTable().row();
                dialog.getContentTable().add(fillSelectBox);
                dialog.getContentTable().add(addButton);
                dialog.getContentTable().add(closeButton);
                dialog.getContentTable().row();
                dialog.getContentTable().add(countLabel);
                dialog.getContentTable().add(count);
                dialog.getContentTable().row();
                dialog.getContentTable().add(rangeLabel);
                dialog.getContentTable().add(range);

                dialog.show(game.getStage());
            }
        });

        final Table buttonsTable = new Table();
        buttonsTable.add(eraseButton);
        buttonsTable.add(gridButton);
        buttonsTable.add(clearButton);
        buttonsTable.add(rotateButton);
        buttonsTable.add(undoButton);
        buttonsTable.add(fillButton);

        table.add(scrollPane1);
        table.row();
        table.add(scrollPane2).maxHeight(isHorizontal() ? 200 : 400);
        table.row();
        table.add(buttonsTable);

        // Tracks the width of the current terrain row so buttons wrap before overflowing. For
        // example, at viewportWidth 1600, twelve 128-pixel buttons fit and the thirteenth starts a
        // new row.
        int width = 0;
        grounds.clear();
        for (final FastTextureAtlas atlas : tilesBackAtlases) {

            for (String name : atlas.getRegions()) {
                // Every ground region is collected into grounds, but only the first one found gets
                // a button. That single button stands for all grounds.
                if (name.startsWith("grounds/")) {
                    grounds.put(name, atlas.findRegion(name));
                    if (grounds.size()>1) continue;
                }
                final String terrainName = name;

                final Array<FastTextureAtlas.FastAtlasRegion> regions = atlas.findRegions(name);
                // A terrain whose first region is the markup region is left out of the grid.
                if (regions.get(0).equals(markup)) continue;

                if (width + 128 > viewportWidth) {
                    terrainTable.row();
                    width = 0;
                }
                final FastTextureAtlas.FastAtlasRegion region = regions.get(0);
                final Drawable drawable = new TextureRegionDrawable(region);
                final ImageButton terrainButton = new ImageButton(drawable);
                terrainTable.add(terrainButton).size(128, 128);
                terrainTable.invalidate();
                width += 128;
                terrainButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // Removes the terrain grid so the tile strip for the chosen terrain
                        // replaces it.
                        table.removeActor(scrollPane1);
                        addTilesTable(tilesTable, terrainName);
                        scrollPane2.layout();
                    }
                });
            }
        }
        terrainTable.layout();
        scrollPane1.layout();
    }

    /**
     * Deletes one tile covering the last clicked tile position. It finds the big tile containing
     * the click, then scans its tiles from last to first and removes the first one whose footprint
     * contains the click. A matching "/addt" is pushed so undo can restore the tile.
     */
    public void eraseTile() {
        final V2d clickPos = new V2d(editPosition.getX() / ClientGS.settings.TILE_SIZE, editPosition.getY() / ClientGS.settings.TILE_SIZE);

        try {
            final V2d position = new V2d(clickPos);
            // Number of tiles per big-tile edge. For example, with a 512-pixel big tile and
            // TILE_SIZE 32, the ratio is 16, and a click at tile (35, 20) lands in big tile (2,
            // 1).
            final int ratio = tiledBackground.getBigTilePixelsSize() / ClientGS.settings.TILE_SIZE;
            final int bx = position.getX() / ratio;
            final int by = position.getY() / ratio;
            final BigTile btile = tiledBackground.getBigTile(bx, by);
            // Scanning backwards hits the tile added last at a position first.
            for (int i = btile.getTiles().size() - 1; i >= 0; i--) {
                final Tile testTile = btile.getTiles().get(i);
                final V2d tilePos = new V2d(bx * ratio + testTile.getPosition().getX(), by * ratio + testTile.getPosition().getY());
                final V2d tileSize = new V2d();
                // The footprint in tiles comes from the first atlas whose region list for the
                // terrain has this subtype. For example, a 64x32 region with TILE_SIZE 32 covers
                // 2x1 tiles. If no atlas has it, the size stays 0x0.
                for (FastTextureAtlas tilesBackAtlas : tilesBackAtlases) {
                    final Array<FastTextureAtlas.FastAtlasRegion> regions = tilesBackAtlas.findRegions(String.valueOf(testTile.getTerrain()));
                    if ((regions != null) && (testTile.getSubtype() < regions.size)) {
                        final FastTextureAtlas.FastAtlasRegion region = regions.get(testTile.getSubtype());
                        if (region != null) {
                            tileSize.setXY(region.originalWidth / ClientGS.settings.TILE_SIZE,
                                    region.originalHeight / ClientGS.settings.TILE_SIZE);
                        }
                        break;
                    }
                }
                if (Calculator.containsFromCorner(tilePos, tileSize, clickPos)) {
                    final String cmd = "/delt " + testTile.getTerrain() + " " + testTile.getSubtype() + " " + tilePos.getX() + "." + tilePos.getY();
                    L.d("cmd=" + cmd);
                    // The inverse is stored before sending, so undo re-adds exactly this terrain,
                    // subtype and position.
                    editCommandsHistory.add(cmd.replaceFirst("/delt", "/addt"));
                    scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));

                    return;
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }

    /**
     * Does nothing when already closed. Otherwise it resets grid and mode, empties the stage,
     * returns the scenario to None and asks the background and game screen to leave edit mode.
     */
    void disableEditMode() {
        if (editMode != EditMode.None) {
            gridMode = false;
            editMode = EditMode.None;
            game.getStage().clear();
            scenario.setEditMode(EditMode.None);
            tiledBackground.setRefresh(true);
            gameScreen.disableEditMode();
        }
    }

    /**
     * Fills the tile strip with the frames of one terrain, or with all grounds, as drag sources. A
     * plain click shows the tile id. Dragging more than 100 pixels moves a preview through
     * gameScreen.dragTile, and releasing sends "/addt" at the last clicked position.
     */
    private void addTilesTable(Table tilesTable, String name) {
        tilesTable.clear();
        // Sets a fixed 32x32 edit size in the scenario while tiles are being placed.
        scenario.setEditModeSize(new V2d(ConstantV2d.V32));
        Array<FastTextureAtlas.FastAtlasRegion> regions = null;
        int len;
        boolean ground = name.startsWith("grounds/");
        if (!ground) {
            for (FastTextureAtlas tilesBackAtlas : tilesBackAtlases) {
                regions = tilesBackAtlas.findRegions(name);
                // The first atlas with regions under this name supplies them. If no atlas has the
                // terrain, the strip stays empty.
                if (regions != null) break;
            }
            if (regions == null) return;
            len = regions.size;
        } else {
            len = grounds.size();
        }
        int currentWidth = 0;
        for (int i = 0; i < len; i++) {
            final int tileId = i;
            // Ground frames are fetched by the names "grounds/0" up to "grounds/<count-1>", so
            // ground region names must be consecutive numbers.
            final FastTextureAtlas.FastAtlasRegion region = ground ? grounds.get("grounds/" + i) : regions.get(i);
            if (region.equals(markup)) continue;

            final Drawable drawable = new TextureRegionDrawable(region);
            if (currentWidth + 128 > viewportWidth) {
                tilesTable.row();
                currentWidth = 0;
            }
            final ImageButton tileButton = new ImageButton(drawable);

            // Small tiles keep their own size up to 128 and count their real width toward
            // wrapping; taller tiles are shown in a 128x128 cell.
            if (region.originalHeight <= 128) {
                tilesTable.add(tileButton).maxSize(128, 128).expand().fill();
                currentWidth += region.originalWidth;
            } else {
                tilesTable.add(tileButton).size(128, 128).expand().fill();
                currentWidth += 128;
            }

            // Ground strips get terrain id -1. Any other terrain name must be an integer, or
            // parseInt throws here.
            final int terrainId = name.startsWith("ground") ? -1 : Integer.parseInt(name);

            tileButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    game.getNotificationManager().showNotification("ID: " + name + ":" + tileId, 0);
                }
            });

            tileButton.addListener(new DragListener() {
                @Override
                public void drag(InputEvent event, float x, float y, int pointer) {
                    if (getDragDistance() > 100) {
                        // Passes the current stage position of the drag (start position plus drag
                        // offset) and the tile size to the game screen's drag preview.
                        gameScreen.dragTile(terrainId, tileId,(int) (getStageTouchDownX() + getDragX() - getDragStartX()),
                                (int) (getStageTouchDownY() + getDragY() - getDragStartY()), ClientGS.settings.TILE_SIZE);
                    }
                }

                @Override
                public void dragStop(InputEvent event, float x, float y, int pointer) {
                    if (getDragDistance() > 100) {
                        // Calling with -1 values ends the drag preview.
                        gameScreen.dragTile(-1, -1, -1, -1, -1);
                        String cmd;
                        // Grounds are added under "grounds/<id>" and push no undo entry. Numbered
                        // terrains push the matching "/delt" so undo can remove the new tile.
                        if (terrainId == -1) {
                            cmd = "/addt grounds/" + tileId + " " + tileId + " " +
                            (editPosition.getX()/ ClientGS.settings.TILE_SIZE) +
                                    "." + (editPosition.getY()/ClientGS.settings.TILE_SIZE);
                        } else {
                            cmd = "/addt " + terrainId + " " + tileId + " " +
                                    (editPosition.getX() / ClientGS.settings.TILE_SIZE) +
                                    "." + (editPosition.getY() / ClientGS.settings.TILE_SIZE);
                            editCommandsHistory.add(cmd.replaceFirst("/addt", "/delt"));
                        }
                        L.d("cmd=" + cmd);

                        scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                    }
                }
            });
        }
    }

    /**
     * Fills the strip with one button per unit id that has a texture. Ids without a texture are
     * only logged. Clicking a unit requests its info, and dragging it over 100 pixels and
     * releasing sends "/create <id> <x>.<y>" at the last clicked tile.
     */
    private void addUnitsTable(Table unitsTable, ArrayList<Integer> units) {
        unitsTable.clear();
        for (final Integer unitId : units) {
            final TextureInfo textureInfo = scenario.getTexture(unitId);
            if (textureInfo != null) {
                final EntityView entity = scenario.getEntity(unitId);
                entity.init(scenario.getEffectsManager());
                final ArrayList<Pack> packs = textureInfo.getPacks();

                float width = -1;
                float height = -1;
                for (final Pack pack : packs) {
                    // Loads the frames of any pack not loaded yet, so getPackAtlasRegion returns
                    // usable frames.
                    if (pack.getPrivateData()==null) {
                        gameScreen.loadEntityPack(entity, pack);
                    }
                    Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = getPackAtlasRegion(pack);
                    // The button size comes from the first frame of the first pack; later packs do
                    // not change it.
                    if (width == -1) {
                        width = atlasRegion.get(0).packedWidth;
                        height = atlasRegion.get(0).packedHeight;
                    }
                }

                // Omega always uses a 192x192 button, whatever the frame size.
                if (GS.isOmega()) {
                    width = height = 192;
                }

                final UnitDrawable drawable = new UnitDrawable(textureInfo);

                if ((entity.getName()!= null) && (entity.getName().length()>0)) {
                    drawable.setLabel(labelFont, entity.getName());
                }

                drawable.setMinWidth(width);
                drawable.setMinHeight(height);
                final ImageButton unitButton = new ImageButton(drawable);
                unitsTable.add(unitButton);

                unitButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // The info request carries the unit id negated.
                        scenario.sendPacket(new MMONetwork.PacketGetInfoV2(-unitId));
                    }
                });

                unitButton.addListener(new DragListener() {
                    @Override
                    public void drag(InputEvent event, float x, float y, int pointer) {
                        if (getDragDistance() > 100) {
                            gameScreen.dragEntity(entity,(int) (getStageTouchDownX() + getDragX() - getDragStartX()),
                                    (int) (getStageTouchDownY() + getDragY() - getDragStartY()), ClientGS.settings.TILE_SIZE);
                        }
                    }

                    @Override
                    public void dragStop(InputEvent event, float x, float y, int pointer) {
                        if (getDragDistance() > 100) {
                            gameScreen.dragEntity(null, -1, -1, -1);
                            final String cmd = "/create " + unitId + " " +
                                    (editPosition.getX() / ClientGS.settings.TILE_SIZE) +
                                    "." + (editPosition.getY() / ClientGS.settings.TILE_SIZE);
                            scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                        }
                    }
                });
            } else {
                L.d("no texture = " + unitId);
            }
        }
    }

    /**
     * Records a Tiles or Units mode click as the edit position and shows it as tile coordinates. A
     * click with button 1 also erases, and a pending fill is sent and disarmed. Clicks in other
     * modes are ignored.
     */
    void click(V2d gameWorldPos, int button) {
        if (editMode.equals(EditMode.Tiles) || (editMode.equals(EditMode.Units))) {
            editPosition.setXY(gameWorldPos);
            // Integer division and then multiplication snap the position down to the tile grid.
            // For example, with TILE_SIZE 32, world (70, 45) becomes tile (2, 1), stored as (64,
            // 32).
            editPosition.div(ClientGS.settings.TILE_SIZE);
            editPosition.mul(ClientGS.settings.TILE_SIZE);
            String posStr = V2d.div(editPosition, ClientGS.settings.TILE_SIZE).toString();
            positionLabel.setText(posStr);

            if (button == 1) {
                eraseTile();
            }

            if (currentFill!=-1) {
                final String cmd = "/fill " + ClientGS.settings.EDITOR_FILL.get(currentFill) + " " + posStr + " " + fillCount + " " + fillRange;
                scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                currentFill = -1;
            }
        }
    }

    /**
     * Replacing the background also closes the editor if it is open, so the editor never stays on
     * a background it was not built with.
     */
    void setTiledBackground(TiledBackground tiledBackground) {
        this.tiledBackground = tiledBackground;
        if (!editMode.equals(EditMode.None)) {
            disableEditMode();
        }
    }

    EditMode getEditMode() {
        return editMode;
    }

    boolean isShowGrid() {
        return gridMode;
    }

    /**
     * In Units mode, opens a dialog to edit, delete, copy or paste an entity's description text
     * and returns true. In any other mode nothing is shown and it returns false, letting the
     * caller handle the event.
     */
    public boolean showEntity(final int id, String name, String description) {
        if (getEditMode() == EditMode.Units) {
            final Dialog dialog = new Dialog("", game.getSkin());

            final TextArea textArea = new TextArea(description, game.getSkin());

            Table editTable = new Table();
            final ScrollPane scrollPane = new ScrollPane(editTable, game.getSkin());
            scrollPane.setFadeScrollBars(false);
            scrollPane.setFlickScroll(false);
            scrollPane.setVariableSizeKnobs(false);
            scrollPane.setScrollbarsVisible(true);
            editTable.add(textArea).prefWidth(3000).prefHeight(3000);
            textArea.addListener(new FocusListener() {
                @Override
                public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                    Gdx.input.setOnscreenKeyboardVisible(focused);
                }
            });
            final ImageButton closeButton = new ImageButton(game.getSkin());
            closeButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    dialog.hide();
                }
            });
            final TextButton saveButton = new TextButton("save", game.getSkin());
            saveButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // "/editnpc" is sent only when the text differs from the original description;
                    // the dialog closes either way.
                    if (!textArea.getText().equals(description)) {
                        final String cmd = "/editnpc " + id + " " + textArea.getText();
                        scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                    }
                    dialog.hide();
                }
            });
            final TextButton delButton = new TextButton("delete", game.getSkin());
            delButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    final String cmd = "/delnpc " + id;
                    scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                    dialog.hide();
                }
            });
            final Table titleTable = new Table();
            titleTable.add(new Label(name + " (ID: " + id + ")", game.getSkin())).expandX();
            titleTable.add(closeButton).align(Align.right);

            final TextButton copyButton = new TextButton("copy", game.getSkin());
            final TextButton pasteButton = new TextButton("paste", game.getSkin());

            copyButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Gdx.app.getClipboard().setContents(textArea.getText());
                }
            });
            pasteButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    final String text = Gdx.app.getClipboard().getContents();
                    if (text!=null)
                        textArea.setText(text);
                }
            });

            dialog.getContentTable().pad(6);
            dialog.getContentTable().add(titleTable).fillX();
            dialog.getContentTable().row();
            dialog.getContentTable().add(scrollPane).
                    prefHeight((float) (viewportHeight * 0.7)).prefWidth((float) (viewportWidth * 0.8));
            dialog.getContentTable().row();

            final Table buttonsTable = new Table();
            buttonsTable.add(saveButton);
            buttonsTable.add(delButton);
            buttonsTable.add(copyButton);
            buttonsTable.add(pasteButton);
            dialog.getContentTable().add(buttonsTable);

            dialog.show(game.getStage());
            return true;
        }
        return false;
    }

    /**
     * Plain colour matrix with identity on the RGB and alpha diagonal and a zero last row. The
     * reset button and the item select box both use it to restore the uncoloured look.
     */
    float[] matrixInitial = {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0,
            0, 0, 0, 0, 0
    };

    /**
     * Rebuilds the colour matrix from the slider fields and applies it to the current preview. It
     * starts from a diagonal of the channel scales, then applies blue, green and red hue,
     * contrast, brightness and saturation in that order. Nothing happens, not even an update of
     * matrix, until a preview drawable has been picked.
     */
    private void updateHero() {
        if (npcDrawable!=null) {
            float[] matrixInitial = {
                    sr, 0, 0, 0, 0,
                    0, sg, 0, 0, 0,
                    0, 0, sb, 0, 0,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 0
            };
            matrix = ColorMatrixEditor.adjustHueB(matrixInitial, hb);
            matrix = ColorMatrixEditor.adjustHueG(matrix, hg);
            matrix = ColorMatrixEditor.adjustHueR(matrix, hr);
            matrix = ColorMatrixEditor.adjustContrast(matrix, contrast);
            matrix = ColorMatrixEditor.adjustBrightness(matrix, brightness);
            matrix = ColorMatrixEditor.adjustSaturation(matrix, saturation);
            npcDrawable.setColorMatrix(matrix);
        }
    }

    /**
     * Edits an entity's size and text. On Android, the platform dialog runs the callback, which
     * sends the packet from a new thread. Elsewhere, a scene2d dialog with a save button sends the
     * packet when the button is clicked.
     */
    public void editParameter(final int id, V2d size, String value) {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            game.getSystemFunctions().showEditEntityDialog((text, newSize) -> {
                new Thread(() -> scenario.sendPacket(new MMONetwork.PacketEditEntity(id, newSize, text))).start();
            }, size, value);
        } else {
            // Id -1 recomputes the viewport before the dialog is laid out against viewportWidth
            // and viewportHeight.
            if (id == -1) updateViewPort();

            final TextArea textArea = new TextArea(value, game.getSkin());
            textArea.setFocusTraversal(false);
            final TextField editWidth = new TextField(String.valueOf(size.getX()), game.getSkin());
            final TextField editHeight = new TextField(String.valueOf(size.getY()), game.getSkin());
            // Width and height are limited to two characters each.
            editWidth.setMaxLength(2);
            editHeight.setMaxLength(2);

            final Table editTable = new Table();
            final ScrollPane scrollPane = new ScrollPane(editTable, game.getSkin());
            scrollPane.setFadeScrollBars(false);
            scrollPane.setFlickScroll(false);
            scrollPane.setVariableSizeKnobs(false);
            scrollPane.setScrollbarsVisible(true);
            editTable.add(textArea).prefWidth(3000).prefHeight(6000);

            final Dialog dialog = new Dialog("", game.getSkin()) {
                @Override
                public void result(Object obj) {
                    // Runs when the save button is clicked. Width and height are parsed as
                    // integers at that moment.
                    scenario.sendPacket(new MMONetwork.PacketEditEntity(id, new V2d(Integer.parseInt(editWidth.getText()),
                            Integer.parseInt(editHeight.getText())), textArea.getText()));
                }
            };

            final ImageButton closeButton = new ImageButton(game.getSkin());
            final TextButton copyButton = new TextButton("copy", game.getSkin());
            final TextButton pasteButton = new TextButton("paste", game.getSkin());

            copyButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Gdx.app.getClipboard().setContents(textArea.getText());
                }
            });
            pasteButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    final String text = Gdx.app.getClipboard().getContents();
                    if (text != null)
                        textArea.setText(text);
                }
            });

            dialog.getContentTable().pad(6);
            dialog.getContentTable().add(closeButton).align(Align.right);
            dialog.getContentTable().row();
            dialog.getContentTable().add(scrollPane).
                    prefHeight((float) (viewportHeight * 0.7)).prefWidth((float) (viewportWidth * 0.8));
            dialog.getContentTable().row();

            final Table table2 = new Table();
            // A size of (-1, -1) hides the width and height fields, leaving only copy and paste.
            if (!size.equals(new V2d(-1))) {
                table2.add(new Label("width: ", game.getSkin()));
                table2.add(editWidth).width(50);
                table2.add(new Label("height: ", game.getSkin()));
                table2.add(editHeight).width(50);
            }
            table2.add(copyButton);
            table2.add(pasteButton);
            dialog.getContentTable().add(table2);
            dialog.getContentTable().row();
            dialog.button("save");
            dialog.show(game.getStage());
            closeButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    dialog.hide();
                }
            });
        }
    }

    /**
     * Frames attached to a pack by setPrivateData, read back as an atlas region array.
     */
    @SuppressWarnings("unchecked")
    private Array<FastTextureAtlas.FastAtlasRegion> getPackAtlasRegion(Pack pack) {
        return (Array<FastTextureAtlas.FastAtlasRegion>) pack.getPrivateData();
    }

    /**
     * Opens a dialog to translate the name and description of an item (type 0) or of a unit. An
     * image of the subject is shown, and saving sends both texts. A unit with no texture produces
     * no drawable, and then no dialog is shown.
     */
    public void translateItem(final int type, final int id, String name, String description) {
        final TextField nameField = new TextField(name, game.getSkin());
        final TextField descriptionField = new TextField(description, game.getSkin());

        final Dialog dialog = new Dialog("", game.getSkin()) {
            @Override
            public void result(Object obj) {
                scenario.sendPacket(new MMONetwork.PacketTranslate(type, id, nameField.getText(), descriptionField.getText()));
            }
        };

        Drawable drawable = null;

        if (type == 0) {
            final Item item = scenario.getItemManager().createItemById(id);
            TextureInfo textureInfo;
            // Icon keys that start with a digit are indexes into the "items" frames. Any other key
            // names an "items/<key>" region, matching the two key forms used by the item editor.
            if (Character.isDigit(item.getIcon().charAt(0))) {
                int iconId = Integer.parseInt(item.getIcon());
                textureInfo = new TextureInfo(TexturePack.getTexture("items"), iconId);
                Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = game.getHudAtlas().findRegions("items");
                textureInfo.getPack().setPrivateData(atlasRegion);
            } else {
                textureInfo = new TextureInfo(TexturePack.getTexture("items/" + item.getIcon()));
                Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = game.getHudAtlas().findRegions("items/" + item.getIcon());
                textureInfo.getPack().setPrivateData(atlasRegion);
            }

            drawable = new ItemDrawable(textureInfo);
            drawable.setMinWidth(100);
            drawable.setMinHeight(100);
        } else {
            final TextureInfo textureInfo = scenario.getTexture(id);
            if (textureInfo != null) {
                final EntityView entity = scenario.getEntity(id);
                entity.init(scenario.getEffectsManager());
                final ArrayList<Pack> packs = textureInfo.getPacks();
                int width = 0;
                int height = 0;
                for (final Pack pack : packs) {
                    if (pack.getPrivateData() == null) {
                        gameScreen.loadEntityPack(entity, pack);
                    }
                    Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = getPackAtlasRegion(pack);

                    // Each pack overwrites the size, so the dialog uses the first frame of the
                    // last pack.
                    width = atlasRegion.get(0).packedWidth;
                    height = atlasRegion.get(0).packedHeight;
                }

                drawable = new UnitDrawable(textureInfo);
                drawable.setMinWidth(width);
                drawable.setMinHeight(height);
            }
        }

        if (drawable!=null) {
            final ImageButton unitButton = new ImageButton(drawable);

            final ImageButton closeButton = new ImageButton(game.getSkin());
            dialog.getContentTable().pad(6);
            dialog.getContentTable().add(closeButton).align(Align.right);
            dialog.getContentTable().row();
            dialog.getContentTable().add(nameField).minWidth(450);
            dialog.getContentTable().row();
            dialog.getContentTable().add(descriptionField).minWidth(450);
            dialog.getContentTable().row();
            dialog.getContentTable().add(unitButton);
            dialog.getContentTable().row();
            dialog.button("save");
            dialog.show(game.getStage());
            closeButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    dialog.hide();
                }
            });
        }
    }
}
