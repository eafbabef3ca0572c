/*
 * Shows a paged grid of player names for one of several list views (friends, ranking, work
 * ranking, clan allies, clan members), chosen by viewType. The constructor asks the server for the
 * matching list, and onReceivePacket stores each accepted reply in friends. For player-list
 * replies it also keeps the skins, status and colors. The page is rebuilt only while visible,
 * otherwise at the next show. show registers packet listeners, draws the frame, caption and
 * optional tab row, then lays out the current page. Clicking an entry either requests player
 * stats, which come back as a PacketPlayerStats and open a FriendMemberPopup, or for allies
 * confirms removing the alliance; hide stops packet delivery.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClanClientInfo;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.Conversation;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.UnitStateDefinitions;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.FriendMemberPopup;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class FriendsContent extends PageTabContent implements PacketListener {
    private final EntityViewListener entityViewListener;
    /**
     * Filled by addClanTab in the order friends, ranking, work ranking; show attaches click
     * listeners by index 0 to 2, so that order must be kept, and clears the list first so each
     * show starts with only the three new tabs.
     */
    protected final ArrayList<Button> tabButtons = new ArrayList<>();

    /**
     * Display strings for the current view, possibly holding color codes; replaced wholesale by
     * incoming packets, and for CLAN_MEMBERS rebuilt from clanInfo.members on each show.
     */
    ArrayList<String> friends = new ArrayList<>();
    ViewType viewType;
    /**
     * Color-stripped name of the last clicked entry; while it is still empty, stats packets are
     * ignored, so a popup opens only after some entry has been clicked.
     */
    private String currentPlayer = "";
    /**
     * Color matrix of the last clicked entry, handed to the popup; null when playersList had no
     * color for that name.
     */
    private float[] currentPlayerColorMatrix;
    protected final ClanClientInfo clanInfo = new ClanClientInfo();
    /**
     * Last player-list reply; its skins and status lists are read with the same index i as friends
     * when building entries.
     */
    private MMONetwork.PacketPlayersList playersList;
    /**
     * Caption text for the ranking views, taken from the last player-list reply.
     */
    private String ourStats = "";

    public FriendsContent(GameContext ctx, EntityViewListener entityViewListener, ViewType viewType) {
        // The two buttons passed to the parent act as the previous and next page buttons; their
        // textures depend on GS.isOmega().
        super(ctx, new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)), new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
        this.viewType = viewType;
        this.entityViewListener = entityViewListener;
        // Picks the request from viewType: CLAN_MEMBERS and BUILD both ask for clan info, and
        // CLAN_ALLIES sends no request here.
        if (viewType == ViewType.FRIENDS) {
            entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_FRIENDS.ordinal()));
        } else if (viewType == ViewType.RANKING) {
            entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_RANKING.ordinal()));
        } else if (viewType == ViewType.WORK_RANKING) {
            entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_WORK_RANKING.ordinal()));
        } else if (viewType == ViewType.CLAN_MEMBERS || viewType == ViewType.BUILD) {
            entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_CLAN_INFO.ordinal()));
        }
    }

    void refresh(ViewType viewType) {
        // Resets to the first page so a page index from the previous view cannot run past the new
        // list.
        page = 0;
        this.viewType = viewType;
        refresh();
        updatePageButtons();
    }

    @Override
    public void hide() {
        super.hide();
        entityViewListener.unregisterPacketListener(this);
    }

    @Override
    public void onReceivePacket(Object object) {
        // The popup opens in clan mode only for CLAN_MEMBERS, and carries the stats from the
        // packet and the color matrix of the entry that was clicked.
        if (object instanceof MMONetwork.PacketPlayerStats) {
            MMONetwork.PacketPlayerStats packet = (MMONetwork.PacketPlayerStats) object;
            if (!this.currentPlayer.equals(""))
                new FriendMemberPopup(ctx, entityViewListener, viewType == ViewType.CLAN_MEMBERS, currentPlayer, packet.stats, clanInfo, currentPlayerColorMatrix);
        } else if (object instanceof MMONetwork.PacketFriends) {
            // Each list packet is accepted only when it matches the current view, so a late reply
            // for another tab cannot overwrite the list; when hidden, the data just waits for the
            // next show.
            if (viewType == ViewType.FRIENDS) {
                MMONetwork.PacketFriends packet = (MMONetwork.PacketFriends) object;
                friends = packet.friends;
                if (this.isVisible()) {
                    refresh();
                    updatePageButtons();
                }
            }
        } else if (object instanceof MMONetwork.PacketPlayersList) {
            if (viewType == ViewType.FRIENDS || viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING) {
                MMONetwork.PacketPlayersList packet = (MMONetwork.PacketPlayersList) object;
                friends = packet.players;
                ourStats = packet.ourStats;
                playersList = packet;
                if (this.isVisible()) {
                    refresh();
                    updatePageButtons();
                }
            }
        } else if (object instanceof MMONetwork.PacketClanAllies) {
            if (viewType == ViewType.CLAN_ALLIES) {
                MMONetwork.PacketClanAllies packet = (MMONetwork.PacketClanAllies) object;
                friends = packet.allies;
                if (this.isVisible()) {
                    refresh();
                    updatePageButtons();
                }

            }
        }
    }

    @Override
    public void show(int slotSize, int margin) {
        // Listeners are registered on every show and removed together in hide; the stats listener
        // is added further down, only once a list is actually built.
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayersList.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketFriends.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketClanAllies.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketClanGold.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketClanMembers.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketClanFullName.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketInformations.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketAvailableBuildings.class, this);

        this.slotSize = slotSize;
        this.margin = margin;

        addFrame();
        addCaption((viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING)
                ? ourStats
                : ctx.getNotificationsManager().getString(
                "friends"));
        // Ranking captions use the smaller size: with slotSize 100 they get 25 instead of 30.
        caption.setTextSize((int) (slotSize * ((viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING)
                ? 0.25 : 0.3)));
        super.show(slotSize, margin);

        // Tab icons are 3, 0 and 2 for friends, ranking and work ranking, at offsets 0.5, 1.5 and
        // 2.5.
        if (GS.isFT() && (viewType == ViewType.FRIENDS || viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING)) {
            tabButtons.clear();
            V2d framePos = frame.getSpriteModel().getPosition().toV2d();
            int buttonY = (int) (this.isVertical() ? framePos.getY() + slotSize * 2.3 : framePos.getY() + slotSize);
            addClanTab(0.5f, 3, framePos, buttonY);
            addClanTab(1.5f, 0, framePos, buttonY);
            addClanTab(2.5f, 2, framePos, buttonY);

            tabButtons.get(0).setOnClickListener(() -> {
                // Clearing first means old entries are not drawn under the new tab; viewType is
                // switched by refresh before the request goes out, so the reply passes the view
                // check in onReceivePacket.
                friends.clear();
                refresh(ViewType.FRIENDS);
                entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_FRIENDS.ordinal()));
                return true;
            });
            tabButtons.get(1).setOnClickListener(() -> {
                friends.clear();
                refresh(ViewType.RANKING);
                entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_RANKING.ordinal()));
                return true;
            });
            tabButtons.get(2).setOnClickListener(() -> {
                friends.clear();
                refresh(ViewType.WORK_RANKING);
                entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_WORK_RANKING.ordinal()));
                return true;
            });
        }

        // BUILD and any other view get no list here, only the frame and caption.
        if (viewType == ViewType.FRIENDS || viewType == ViewType.CLAN_ALLIES || viewType == ViewType.CLAN_MEMBERS ||
                viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING) {
            if ((viewType == ViewType.FRIENDS || viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING)) {
                // Player-list views with no entries return before registering for stats and before
                // lastPageIndex or the page buttons are set.
                if (friends.size() == 0) return;
            }
            entityViewListener.registerPacketListener(MMONetwork.PacketPlayerStats.class, this);

            if (viewType == ViewType.CLAN_MEMBERS) {
                if (clanInfo.members != null)
                    friends = new ArrayList<>(clanInfo.members);
                else
                    friends = new ArrayList<>();
            }
            // Omega friends use row 0 as well; every other case leaves the first row free.
            // Vertical gives (8 - 1) * 2 = 14 entries per page and horizontal (5 - 1) * 3 = 12, or
            // 16 for Omega friends in vertical.
            int row = viewType == ViewType.FRIENDS && GS.isOmega() ? 0 : 1;
            int col = 0;
            int maxRow = this.isVertical() ? 8 : 5;
            int maxColumn = this.isVertical() ? 2 : 3;
            int visibleCount = (maxRow - row) * maxColumn;
            // 25 entries at 12 per page give ceil(2.08) - 1 = 2. An empty list gives -1.
            lastPageIndex = (int) (Math.ceil((float) friends.size() / (float) visibleCount) - 1);
            updatePageButtons();
            V2d framePos = frame.getSpriteModel().getPosition().toV2d();
            // The next and previous buttons sit mirrored on either side of the frame center, at
            // the same height.
            nextButton.setPosition(new V2d((int) (framePos.getX() + (this.isVertical() ? 2.2 : 3.6) * slotSize),
                    framePos.getY() + (this.isVertical() ? 2.9 : 1.6) * slotSize));
            prevButton.setPosition(new V2d((int) (framePos.getX() - (this.isVertical() ? 2.2 : 3.6) * slotSize),
                    framePos.getY() + (this.isVertical() ? 2.9 : 1.6) * slotSize));
            prevButton.setSize(new V2d(slotSize / 2));
            nextButton.setSize(new V2d(slotSize / 2));
            // Starts at the first entry of the current page; the loop usually ends through the
            // break once row reaches maxRow, which is after visibleCount placed entries.
            for (int i = page * visibleCount; i < friends.size(); i++) {
                int x;
                int y;

                if (this.isVertical()) {
                    // Columns step right and rows step by -0.7 slot in y. Horizontal example with
                    // slotSize 100, col 1, row 2: x = fx - 350 + 260 = fx - 90, y = fy + 110 - 140
                    // = fy - 30.
                    x = (int) (framePos.getX() - slotSize * 2.1 + col * 2.2 * slotSize);
                    y = (int) (framePos.getY() + slotSize * 2.3 - row * slotSize * 0.7);
                } else {
                    x = (int) (framePos.getX() - slotSize * 3.5 + col * 2.6 * slotSize);
                    y = (int) (framePos.getY() + slotSize * 1.1 - row * slotSize * 0.7);
                }

                // Текст для отображения: используем оригинальное имя с возможными кодами цвета
                String labelText = friends.get(i);
                // Очищенное имя для остальной логики (ссылки, проверки и т.д.)
                String friendName = TextUtil.stripColors(friends.get(i));

                boolean online = false;
                float[] colorMatrix = null;


                TextureInfo ti = null;
                int lvl = 0;

                // A missing index or skin -1 leaves ti null, so a default list icon is used below.
                // For friends a status of "1" means online; for the rankings the status is the
                // level shown under the name.
                if (playersList != null && i < playersList.skins.size() && playersList.skins.get(i) != -1) {
                    int skin = playersList.skins.get(i);
                    if (viewType == ViewType.FRIENDS) {
                        online = playersList.status.get(i).equals("1");
                    } else if (viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING) {
                        lvl = Integer.parseInt(playersList.status.get(i));
                    }
                    EntityView entityView = entityViewListener.getEntity(skin);

                    // Проверяем с очищенным именем
                    if (playersList.colors.containsKey(friendName)) {
                        Unit unit = (Unit) entityView.create();
                        colorMatrix = playersList.colors.get(friendName);
                        unit.setColorMatrix(colorMatrix);
                        entityView = unit;
                    }


                    // The texture of the STOP state is used as the icon, and its pack is loaded
                    // before the button draws it.
                    ti = entityView.getTextureInfo(UnitStateDefinitions.STOP);
                    ctx.getGameListener().loadEntityPack(entityView, ti.getPack());
                }

                if (viewType == ViewType.FRIENDS || viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING || viewType == ViewType.CLAN_ALLIES) {
                    if (ti == null)
                        ti = new TextureInfo(CommonPack.LIST_ICONS, viewType == ViewType.FRIENDS ? 0 : 1);
                } else {
                    // Ранг в клане ищется по исходному имени из списка
                    int rank = clanInfo.getClanRank(friends.get(i));
                    // Members without a clan rank are skipped without advancing col, so they leave
                    // no empty cell, though they still count toward where each page starts.
                    if (rank == -1)
                        continue;
                    else
                        ti = new TextureInfo(CommonPack.RANKS, rank);
                }

                Button openButton = new Button(ctx, ti, new V2d(x, y));

                if (viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING) {
                    // Ranking labels put the level on a second line under the name.
                    labelText += "\n" + lvl;
                }

                // Ranking text uses slotSize / 4.4 and other views slotSize / 3.4; online friends
                // get a fixed highlight color instead of the default font color.
                TextInfo tei = new TextInfo(labelText, (int) (slotSize / ((viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING) ? 4.4 : 3.4)), online ? 0xFFDDCD04 : ClientGS.settings.DEFAULT_FONT_COLOR,
                        ClientGS.settings.DEFAULT_FONT);


                tei.setVCentered(true);
                // The label is positioned relative to the button, slotSize / 3.5 to the right of
                // the icon.
                TextLabel label = new TextLabel(ctx, tei, new V2d(slotSize / 3.5, 0));
                label.getSpriteModel().setContainsRelativePositioning(true);
                openButton.add(label);

                // A local copy is needed because the click lambda can only capture an effectively
                // final variable.
                float[] finalColorMatrix = colorMatrix;
                openButton.setOnClickListener(() -> {
                    if (viewType == ViewType.CLAN_ALLIES) {

                        // Only a player whose own clan rank grants the "ally" privilege gets the
                        // confirmation; a yes sends the "/ally" chat command with the stripped
                        // name, and either answer clears the popup layer.
                        int myClanRank = clanInfo.getClanRank(entityViewListener.getHero().getUId());
                        if (myClanRank != -1 && ClientGS.settings.CLAN_RANKS.get(myClanRank)
                                .getPrivileges().contains("ally")) {
                            ArrayList<Sentence> sentences = new ArrayList<>();
                            sentences.add(new Sentence(false, ctx.getNotificationsManager().getString("remove_alliance_confirmation")));
                            new Conversation(ctx, sentences, accepted -> {
                                if (accepted) {
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/ally " + friendName));
                                }
                                ctx.getLayerManager().getPopupLayer().clear();
                            });

                        }
                    } else if (viewType != ViewType.RANKING && viewType != ViewType.WORK_RANKING) {
                        currentPlayer = friendName;
                        currentPlayerColorMatrix = finalColorMatrix;
                        entityViewListener.sendPacket(new MMONetwork.PacketGetPlayerStats(friendName));
                    }
                    return true;
                });
                // Icons are 0.8 slot for FT player-list views and 0.5 slot otherwise.
                openButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * ((GS.isFT() && (viewType == ViewType.FRIENDS || viewType == ViewType.RANKING || viewType == ViewType.WORK_RANKING)) ? 0.8 : 0.5))));
                add(openButton);
                col++;
                // Wraps to the next row after maxColumn entries.
                if (col == maxColumn) {
                    col = 0;
                    row++;
                }

                if (row == maxRow) {
                    break;
                }
            }

        }


    }

    /**
     * i is the horizontal slot in tab units: x = fx - 1.2s + i * 0.75s, so 0.5, 1.5 and 2.5 give
     * -0.825s, -0.075s and 0.675s. The tab whose icon equals the current view's icon uses icon
     * itself, the others icon + 4, which marks the active tab.
     */
    protected void addClanTab(float i, int icon, V2d framePos, int buttonY) {
        int iconId = icon + 4;
        if (this.viewType.getIcon() == icon) {
            iconId = icon;
        }
        var tabButton = new Button(ctx, new TextureInfo(CommonPack.CLAN_TABS, iconId), new V2d((int) (framePos.getX() - slotSize * 1.2 + i * slotSize * 0.75), buttonY));
        tabButtons.add(tabButton);
        tabButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8)));
        add(tabButton);
    }
}
