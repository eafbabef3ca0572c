/*
 * Shows the world map as a popup. The constructor loads cloud texture variants from "clouds.list",
 * except in Omega mode. showWorldMap registers this object for three packet types and asks the
 * server for the map. The map is first drawn when a PacketWorld reply sets worldMapId and
 * worldMapPos and calls display. Later PacketShowOnTheMap packets add labels or icons to the drawn
 * map, and PacketCloudedMaps replaces the cloud list and redraws. The window counts as visible
 * while background is non-null. getMapPosition turns "x.y" map names into pixel offsets from
 * worldMapPos, scaled by the mapSize that display sets.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class WorldMap implements PacketListener, Window {
    private final GameContext ctx;
    private final EntityViewListener entityViewListener;
    private final UIWindowListener windowListener;
    /**
     * Positions already taken by labels, so a label that lands on the same spot is pushed down.
     * Emptied by display and clear.
     */
    private final ArrayList<V2d> worldMapPoints = new ArrayList<>();
    /**
     * Map name to CLOUD texture frame, read once in the constructor. Names missing from it use
     * frame 0.
     */
    private final HashMap<String, Integer> cloudVariants = new HashMap<>();
    /**
     * Side of the square map in pixels, set by display. getMapPosition scales by it, so positions
     * come out as zero until the first display.
     */
    private int mapSize;
    private String mapName;
    /**
     * Names of maps drawn under a cloud, replaced as a whole by each PacketCloudedMaps.
     */
    private ArrayList<String> cloudedMaps = new ArrayList<>();
    /**
     * Non-null exactly while the grid overlay is shown; clicking the map toggles it.
     */
    private Icon mapGrid;
    /**
     * Texture frame for both the map and its grid. It is -1 until a PacketWorld supplies the
     * index.
     */
    private int worldMapId = -1;
    /**
     * Map coordinates that getMapPosition treats as the origin of its offsets.
     */
    private V2d worldMapPos = new V2d();
    private Button worldMap;
    private Icon background;

    public WorldMap(GameContext ctx, EntityViewListener entityViewListener, UIWindowListener windowListener) {
        this.ctx = ctx;
        this.entityViewListener = entityViewListener;
        this.windowListener = windowListener;
        BufferedReader br = null;
        if (!GS.isOmega()) {
            try {
                // Each line is expected as a name and an integer separated by one space. Only
                // IOException is caught here, and the reader is closed in finally either way.
                br = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream("clouds.list")));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    String[] fields = strLine.split(" ");
                    cloudVariants.put(fields[0], Integer.parseInt(fields[1]));
                }
            } catch (IOException e) {
                e.printStackTrace();
                L.error("exception clouds ", e);
            } finally {
                IOUtil.closeQuietly(br);
            }
        }
    }

    public void showWorldMap() {
        if (mapName == null) {
            return;
        }

        // The listeners are registered before the request is sent, so the server's replies reach
        // onReceivePacket.
        entityViewListener.registerPacketListener(MMONetwork.PacketShowOnTheMap.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketCloudedMaps.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketWorld.class, this);

        windowListener.onWindowOpened();
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_WORLDMAP.ordinal()));
    }

    private void display() {
        // Builds a fresh tree under the popup layer. The caller must have cleared any earlier one,
        // as refresh and the fling/PacketWorld path do.
        worldMapPoints.clear();
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d center = V2d.div(screenSize, 2);
        int height = screenSize.getY();
        int width = screenSize.getX();
        // The map is square and fits the shorter side: on a 1280x720 screen mapSize is 720.
        mapSize = Math.min(width, height);

        TexturePack texture = TexturePack.getTexture("worldmap");
        worldMap = new Button(ctx, new TextureInfo(texture, worldMapId));
        // The background spans the screen plus 4 pixels and is centred on it.
        background = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4));
        ctx.getLayerManager().getPopupLayer().addPlayable(background);
        background.add(worldMap);
        worldMap.getSpriteModel().setRequestedSize(new V2d(mapSize, mapSize));

        for (String cloudMap : cloudedMaps) {
            int cloudVariant = 0;
            if (cloudVariants.containsKey(cloudMap)) {
                cloudVariant = cloudVariants.get(cloudMap);
            }
            Icon cloud = new Icon(ctx, new TextureInfo(CommonPack.CLOUD, cloudVariant));
            // Each cloud is a quarter of the map side, 180 pixels when mapSize is 720.
            cloud.getSpriteModel().setRequestedSize(new V2d(mapSize / 4));
            V2d pos = getMapPosition(cloudMap);
            // A null position means the name's x is 100 or more; that cloud is then left out of
            // the map.
            if (pos == null) {
                continue;
            }
            cloud.setPosition(pos);
            worldMap.add(cloud);
        }

        // One map chunk: 720/8 = 90, or 720/7 = 102 in Omega mode after integer division.
        V2d borderSize = new V2d(mapSize / ((GS.isOmega()) ? 7 : 8));
        V2d pos = getMapPosition(mapName);
        if (pos != null) {
            // Frame 1 of the border texture marks the map named by mapName.
            Icon border = new Icon(ctx, new TextureInfo((GS.isOmega()) ? OmegaPack.MAP_BORDER : CommonPack.MAP_BORDER, 1));
            border.getSpriteModel().setRequestedSize(borderSize);
            border.setPosition(pos);
            worldMap.add(border);
        }

        // In Omega mode the grid goes in at index 0 of the children rather than at the end.
        // Removing it and nulling mapGrid lets the next click rebuild it.
        worldMap.setOnClickListener(() -> {
            if (mapGrid == null) {
                TexturePack texture1 = TexturePack.getTexture("worldmap_grid");
                mapGrid = new Icon(ctx, new TextureInfo(texture1, worldMapId));
                mapGrid.getSpriteModel().setRequestedSize(worldMap.getSpriteModel().getRequestedSize());
                if (GS.isOmega()) {
                    worldMap.getContainedPlayables().add(0, mapGrid);
                    mapGrid.getSpriteModel().setContainsRelativePositioning(true);
                } else {
                    worldMap.add(mapGrid);
                }
            } else {
                worldMap.getContainedPlayables().remove(mapGrid);
                mapGrid = null;
            }
            return true;
        });

        V2d buttonPos;
        if (GS.isOmega()) {
            buttonPos = new V2d(screenSize.getX() / 2 - UIHelper.getIconSize().getX() / 2, screenSize.getY() / 2 - UIHelper.getIconSize().getY() / 2);
        } else {
            // With a chunk of 90, the close button sits at (405, 315) on a landscape screen and at
            // (270, 405) on a portrait one.
            buttonPos = new V2d(borderSize.getX() * ((width > height) ? 4.5 : 3), borderSize.getX() * ((width > height) ? 3.5 : 4.5));
        }

        Button close = new Button(ctx, (GS.gameType == GAME.OMEGA) ? new TextureInfo(CommonPack.UI_CONTROLLS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 11), buttonPos, true);
        close.setSize(UIHelper.getIconSize());
        close.setOnClickListener(() -> {
            close();
            return true;
        });
        background.add(close);
    }

    /**
     * Clears the whole popup layer, not only this window's items. Nulling background makes
     * isVisible false.
     */
    void clear() {
        worldMapPoints.clear();
        ctx.getLayerManager().getPopupLayer().clear();
        mapGrid = null;
        background = null;
    }

    @Override
    public void close() {
        // Clears first, then reports the close, then stops taking packets, so no late packet can
        // draw into a closed window.
        clear();
        windowListener.onWindowClosed();
        entityViewListener.unregisterPacketListener(this);
    }

    @Override
    public void fling(V2d direction, V2d position) {
        if (mapName == null) {
            return;
        }

        clear();
        // With worldsCount at 1, worldMapId always ends as 0: -1 becomes 0, and 0 becomes 1 and
        // wraps to 0. The PacketWorld reply then overwrites it with packet.idx anyway.
        int worldsCount = 1;
        worldMapId++;
        if (worldMapId >= worldsCount) {
            worldMapId = 0;
        }

        // The window stays cleared until the PacketWorld reply triggers display again.
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_NEXT_WORLDMAP.ordinal()));
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketShowOnTheMap) {
            MMONetwork.PacketShowOnTheMap packet = (MMONetwork.PacketShowOnTheMap) object;
            // Marker packets are ignored while the map is not shown.
            if (background != null) {
                V2d pos = getMapPosition(packet.mapName);
                if (pos != null) {
                    // Types 0 and 1 become text labels, with type 1 marked underground by swapping
                    // the text and border colours. Higher types become icons.
                    if (packet.type < 2) {
                        // pos is a fresh object, so moving it in place is allowed. With a 64-pixel
                        // icon, each clash pushes the label down by 16 until the spot is free.
                        while (worldMapPoints.contains(pos)) {
                            pos.add(new V2d(0, UIHelper.getIconSize().getX() / 4));
                        }

                        worldMapPoints.add(pos);
                        boolean underground = packet.type != 0;

                        TextInfo textInfo;
                        if (!GS.isOmega()) {
                            textInfo = new TextInfo(packet.label, UIHelper.getIconSize().getX() / 4,
                                    (underground) ? -16777216 : -1);
                            textInfo.setBorderColor((underground) ? -1 : -16777216);
                        } else {
                            textInfo = new TextInfo(packet.label, UIHelper.getIconSize().getX() / 4,
                                    (underground) ? -16777216 : -1, ClientGS.settings.DEFAULT_FONT);
                        }
                        textInfo.setAlign(TextAlign.CENTER);
                        TextLabel textLabel = new TextLabel(ctx, textInfo, pos);
                        textLabel.getSpriteModel().setContainsRelativePositioning(true);
                        worldMap.add(textLabel);
                    } else {
                        // This uses the same chunk size as getMapPosition. The point is moved back
                        // half a chunk, then forward by chunk*position/160: with a chunk of 90 and
                        // a position of (80, 80), the shift is 45, which returns it to the chunk
                        // centre.
                        int chunkSize = (GS.isOmega()) ? (mapSize / 7) : (mapSize / 8);
                        pos.sub(chunkSize / 2);
                        V2d shift = V2d.mul(new V2d(chunkSize), packet.position);
                        shift.div(160);
                        pos.add(shift);
                        // Icon frames start at type minus 1, so type 2 uses frame 1.
                        Icon poiIcon = new Icon(ctx, new TextureInfo(CommonPack.UI_ICONS, packet.type - 1), pos, new V2d(UIHelper.getIconSize().getX() / 2), true);
                        worldMap.add(poiIcon);
                    }
                }
            }
        } else if (object instanceof MMONetwork.PacketCloudedMaps) {
            MMONetwork.PacketCloudedMaps packet = (MMONetwork.PacketCloudedMaps) object;
            cloudedMaps = packet.maps;
            // refresh redraws only if the map is already on screen.
            refresh();
        } else if (object instanceof MMONetwork.PacketWorld) {
            MMONetwork.PacketWorld packet = (MMONetwork.PacketWorld) object;
            worldMapId = packet.idx;
            worldMapPos = packet.position;
            display();
        }
    }

    /**
     * The name must be two integers joined by a literal dot, such as "6.5"; anything else throws
     * when it is parsed.
     */
    public V2d getMapPosition(String mapName) {
        String[] coords = mapName.split("\\.");
        V2d pos = new V2d(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]));
        if (pos.getX() >= 100) {
            return null;
        }

        int chunkSize = (GS.isOmega()) ? (mapSize / 7) : (mapSize / 8);
        V2d position = (GS.isOmega()) ? new V2d(-4 * chunkSize, -2 * chunkSize) : new V2d(-chunkSize * 1.5, 0.5 * chunkSize);
        // For example, outside Omega mode with a chunk of 90 and worldMapPos (5, 5), "6.5" gives
        // (-135, 45) + (90, 0) = (-45, 45).
        position.add((pos.getX() - worldMapPos.getX()) * chunkSize, (pos.getY() - worldMapPos.getY()) * chunkSize);
        return position;
    }

    @Override
    public void refresh() {
        if (isVisible()) {
            clear();
            display();
        }
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public boolean isVisible() {
        return background != null;
    }
}
