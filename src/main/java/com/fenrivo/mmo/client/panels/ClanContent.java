/*
 * Builds the clan panel on top of the friends panel and keeps it in step with clan packets from
 * the server. When the player has no clan (outside MMORTS mode) show offers only a create button,
 * which leads through a short-name prompt and then a full-name prompt before sending a create
 * packet. Otherwise, outside MMORTS mode, it adds four tabs (members, info, build, allies) that
 * switch the view type and, for allies and info, request data. It then lays out the current view:
 * a paged grid of building buttons or the gold, message and announcement controls. onReceivePacket
 * stores incoming clan data and the building list, refreshing the panel when it is visible, and
 * the column and row fields carry the grid position between successive addBuildButton calls.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class ClanContent extends FriendsContent {

    /**
     * Created only when the info view is built, so it stays null until then and the gold packet
     * handler checks for that.
     */
    private GoldCounter clanGold;
    /**
     * Grid cursor for building buttons: reset to zero before each build layout and advanced by
     * addBuildButton after every button it places.
     */
    private int column = 0;
    private int row = 0;
    private TextLabel announcementLabel;
    /**
     * Building ids from the last PacketAvailableBuildings; while still null the build view places
     * no buttons.
     */
    private ArrayList<Integer> buildings;
    private final EntityViewListener entityViewListener;

    public ClanContent(GameContext ctx, EntityViewListener entityViewListener) {
        // MMORTS mode never adds the tab bar, so it opens straight on the build view; other modes
        // start on the member list.
        super(ctx, entityViewListener, GS.isMMORTS() ? ViewType.BUILD : ViewType.CLAN_MEMBERS);
        this.entityViewListener = entityViewListener;
    }

    @Override
    public void show(int slotSize, int margin) {
        super.show(slotSize, margin);
        caption.setText(ctx.getNotificationsManager().getString("clan"));
        V2d framePos = frame.getSpriteModel().getPosition().toV2d();
        // With slotSize 100 and a frame y of 500, the row sits at 730 in a vertical layout and at
        // 600 otherwise.
        int buttonY = (int) (isVertical() ? framePos.getY() + slotSize * 2.3d : framePos.getY() + slotSize);

        if (!clanInfo.exists() && !GS.isMMORTS()) {
            TextButton createClanButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString("create"), (int) (slotSize / 3.5d), GS.isOmega() ? -16777216 : -1, ClientGS.settings.DEFAULT_BOLD_FONT));
            createClanButton.setSize(new V2d(slotSize * 1.5d, slotSize / 2.5d));
            createClanButton.setPosition(new V2d(framePos.getX(), buttonY));
            add(createClanButton);
            createClanButton.setOnClickListener(() -> {
                // The level limit is checked here before any prompt; below it a notification shows
                // the limit in place of %1 and nothing is sent.
                if (entityViewListener.getLevel() >= ClientGS.settings.MINIMUM_LEVEL_FOR_CLAN_CREATE) {
                    askForShortClanName();
                } else {
                    String txt = ctx.getNotificationsManager().getString("create_clan_level_limit").replace("%1", String.valueOf(ClientGS.settings.MINIMUM_LEVEL_FOR_CLAN_CREATE));
                    ctx.getNotificationsManager().showNotification(txt, 1);
                }
                return true;
            });
        } else {

            if (!GS.isMMORTS()) {
                updateClanName(clanInfo.shortName, clanInfo.fullName);
                // Clearing first stops repeated show calls from piling up tab buttons, so indexes
                // 0 to 3 keep mapping to members, info, build and allies.
                tabButtons.clear();
                for (int i = 0; i < 4; i++) {
                    addClanTab(i, i, framePos, buttonY);
                }
                tabButtons.get(0).setOnClickListener(() -> {
                    refresh(ViewType.CLAN_MEMBERS);
                    return true;
                });
                tabButtons.get(3).setOnClickListener(() -> {
                    // The old list is dropped so it is not shown under the allies tab while the
                    // server request is pending.
                    friends.clear();
                    refresh(ViewType.CLAN_ALLIES);
                    entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_CLAN_ALLIES.ordinal()));
                    return true;
                });
                tabButtons.get(1).setOnClickListener(() -> {
                    refresh(ViewType.CLAN_INFO);
                    entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_CLAN_ANNOUNCEMENT.ordinal()));
                    return true;
                });

                tabButtons.get(2).setOnClickListener(() -> {
                    // Switching to the build tab always starts on the first page of buildings.
                    page = 0;
                    refresh(ViewType.BUILD);
                    return true;
                });
            }

            if (viewType == ViewType.BUILD) {
                column = 0;
                row = 0;

                if (buildings != null) {
                    int BUILDINGS_PER_PAGE = 12;
                    // For example, 25 buildings give ceil(25 / 12) - 1 = 2, so pages 0 to 2. An
                    // empty list gives -1.
                    lastPageIndex = (int) (Math.ceil((float) buildings.size() / BUILDINGS_PER_PAGE) - 1);
                    for (int i = 0; i < BUILDINGS_PER_PAGE; i++) {
                        // On page 2 the first index is 24; with 25 buildings only that one is
                        // placed and the loop breaks at i = 1.
                        int idx = page * BUILDINGS_PER_PAGE + i;
                        if (idx >= buildings.size()) {
                            break;
                        }
                        int buildingId = buildings.get(idx);
                        String buildingStr = String.valueOf(buildingId);
                        // Icon numbers are keyed by the building id as a string; a missing key
                        // passes -1, which makes addBuildButton use the entity texture instead.
                        if (ClientGS.settings.BUILDINGS_ICONS.containsKey(buildingStr)) {
                            addBuildButton(buildingId, ClientGS.settings.BUILDINGS_ICONS.get(buildingStr));
                        } else {
                            addBuildButton(buildingId, -1);
                        }

                    }
                }
                // If no building list has arrived, lastPageIndex keeps whatever value it last had
                // when the page buttons are updated.
                updatePageButtons();
            } else if (viewType == ViewType.CLAN_INFO) {
                // The three buttons share one row 1.4 slots from buttonY, spaced 0.8 slots apart
                // around the frame x.
                Button clanMsgButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.CONTEXT_BUTTONS, 10) : new TextureInfo(CommonPack.UI_CONTROLLS, 19), new V2d((int) (framePos.getX() - slotSize * 0.8d), buttonY - slotSize * 1.4d));
                Button addGoldButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.CONTEXT_BUTTONS, 14) : new TextureInfo(CommonPack.UI_CONTROLLS, 20), new V2d(framePos.getX(), buttonY - slotSize * 1.4d));
                Button clanAnnouncementButton;
                clanAnnouncementButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.CONTEXT_BUTTONS, 23) : new TextureInfo(CommonPack.UI_CONTROLLS, 21), new V2d((int) (framePos.getX() + slotSize * 0.8d), buttonY - slotSize * 1.4d));
                clanGold = new GoldCounter(ctx, clanInfo.getGold(), (int) (slotSize * (GS.isOmega() ? 0.35 : 0.7)), false, GS.isOmega() ? FontType.OMEGA : FontType.BLACK);
                clanGold.setPosition(new V2d(framePos.getX() - slotSize * 0.6d, buttonY - slotSize * 0.7d));

                clanMsgButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8d)));
                addGoldButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8d)));
                clanAnnouncementButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8d)));
                add(clanGold);
                add(addGoldButton);
                add(clanMsgButton);
                // Only ranks with the "announce" privilege may edit the announcement
                int rank = clanInfo.getClanRank(entityViewListener.getHero().getUId());
                // A rank of -1 is checked first so CLAN_RANKS is never read with it.
                if (rank != -1 && ClientGS.settings.CLAN_RANKS.get(rank).getPrivileges().contains("announce")) {
                    add(clanAnnouncementButton);
                }

                // Starts empty; the text arrives later in PacketInformations after the info tab
                // requests the announcement.
                String announcementTxt = "";
                TextInfo ti = new TextInfo(announcementTxt, (int) (slotSize * 0.2), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
                announcementLabel = new TextLabel(ctx, ti, new V2d((getScreenSize().getX() / 2f - slotSize * (isVertical() ? 2 : 3.4)), buttonY - 2 * slotSize));
                add(announcementLabel);
                clanMsgButton.setOnClickListener(() -> {
                    ctx.getGameListener().showTextInput(TextInputType.TEXT, text -> {
                        // Clan messages go out as a chat command with the "/cmsg " prefix,
                        // announcements below with "/anno ".
                        entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/cmsg " + text));
                    }, "", "");
                    return true;
                });

                clanAnnouncementButton.setOnClickListener(() -> {
                    ctx.getGameListener().showTextInput(TextInputType.UNLIMITED_TEXT, text -> {
                        entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/anno " + text));
                    }, "", "");
                    return true;
                });

                addGoldButton.setOnClickListener(() -> {
                    String label = ctx.getNotificationsManager().getString("add_gold") + " ";
                    ctx.getGameListener().showTextInput(TextInputType.NUMBER, text -> {
                        try {
                            // Input that does not parse as a long sends nothing and gives the
                            // player no message.
                            entityViewListener.sendPacket(new MMONetwork.PacketClanGoldAddV2(Long.parseLong(text)));
                        } catch (NumberFormatException ignored) {
                        }
                    }, label, "");
                    return true;
                });

                // The info view has a single page, so paging is pinned to page 0.
                lastPageIndex = 0;
                page = 0;
                updatePageButtons();
            }
        }
    }

    /**
     * Places one building button at the grid cell given by column and row, then moves the cursor
     * on. A textureNumber of -1 selects the entity's own texture; any other value picks a frame
     * from the clan buildings pack.
     */
    private void addBuildButton(final int entityId, int textureNumber) {
        V2d screenSize = getScreenSize();
        // Orientation is taken from the screen size here: a screen narrower than it is tall counts
        // as vertical.
        boolean vertical = screenSize.getX() < screenSize.getY();
        int iconSize = (int)(slotSize * 0.6);
        TextureInfo textureInfo = textureNumber == -1 ?
                ctx.getEntityViewMaker().getTexture(entityId) :
                new TextureInfo(CommonPack.CLAN_BUILDINGS, textureNumber);
        V2d pos;
        if (GS.isMMORTS()) {
            // With width 1000, iconSize 60 and a horizontal screen, x starts at 500 - 600 = -100
            // and steps 120 per column, and each row shifts y by 240.
            pos = new V2d(screenSize.getX() / 2 - iconSize * (!vertical ? 10 : 3) + column *  iconSize * 2,
                    (int) (screenSize.getY() - margin + iconSize * 1.5 - row * 4 * iconSize));
        } else {
            // Outside MMORTS, with slotSize 100 a horizontal grid starts 300 left of centre;
            // iconSize 60 gives 120 per column and 120 per row, or 108 in Omega mode.
            int firstX = (int) (vertical ? -slotSize * 1.2 : -slotSize * 3);
            pos = new V2d(screenSize.getX() / 2 + firstX + column * iconSize * 2,
                    screenSize.getY() - margin - iconSize * 3.5 - row * (GS.isOmega() ? 1.8 : 2) * iconSize);
        }
        Button castleButton = new Button(ctx, textureInfo, pos);
        if (!GS.isMMORTS()) {
            castleButton.getSpriteModel().setRequestedSize(new V2d(iconSize * 2));
        } else {
            // The sprite is scaled by iconSize / 30, so an iconSize of 60 doubles it.
            castleButton.getSpriteModel().scale(iconSize/30f);
        }
        ctx.getLayerManager().getWindowLayer().addPlayable(castleButton);
        // Kept in icons, a list the superclass also holds, besides being added to the window
        // layer.
        icons.add(castleButton);
        castleButton.setOnClickListener(() -> {
            // A click asks the server for details of this building id rather than building it at
            // once.
            entityViewListener.sendPacket(new MMONetwork.PacketNewClanBuildingInfo(entityId));
            return true;
        });

        // Wrap to the next row once the row is full for the current orientation
        column++;
        // Rows hold 4 buttons vertical and 10 horizontal in MMORTS mode, else 3 and 6.
        if ((column == (GS.isMMORTS() ? 4 : 3) && vertical) || column == (GS.isMMORTS() ? 10 : 6) && !vertical) {
            column = 0;
            row++;
        }
    }

    @Override
    public void onReceivePacket(Object object) {
        // The superclass handles the packet first; the branches below add only clan-specific
        // handling.
        super.onReceivePacket(object);
        if (object instanceof MMONetwork.PacketClanGold) {
            MMONetwork.PacketClanGold packet = (MMONetwork.PacketClanGold) object;
            // The amount is kept in clanInfo even when no counter is on screen, since the info
            // view reads clanInfo when it creates the counter.
            clanInfo.gold = packet.gold;
            if (clanGold != null) {
                clanGold.setNumber(packet.gold);
            }
            L.d(" clan gold " + packet.gold);
        } else if (object instanceof MMONetwork.PacketClanMembers) {
            MMONetwork.PacketClanMembers packet = (MMONetwork.PacketClanMembers) object;
            clanInfo.members = packet.members;
            clanInfo.ranks = packet.ranks;
            // Data is stored regardless, but the panel is rebuilt only while it is visible.
            if (isVisible()) {
                refresh();
            }
            L.d(" PacketClanMembers");
        } else if (object instanceof MMONetwork.PacketClanFullName) {
            MMONetwork.PacketClanFullName packet = (MMONetwork.PacketClanFullName) object;
            clanInfo.shortName = packet.clanName;
            clanInfo.fullName = packet.fullName;
            updateClanName(packet.clanName, packet.fullName);
            L.d(" PacketClanFullName");
        } else if (object instanceof MMONetwork.PacketInformations) {
            MMONetwork.PacketInformations packet = (MMONetwork.PacketInformations) object;
            // Announcements are shown only after the info view has created the label; otherwise
            // the text is dropped.
            if (announcementLabel != null) {
                announcementLabel.setText(packet.txt);
                // This replaces the raw text set on the previous line with the wrapped version.
                setAnnouncementTxt(packet.txt);
            }
        } else if (object instanceof MMONetwork.PacketAvailableBuildings) {
            MMONetwork.PacketAvailableBuildings packet = (MMONetwork.PacketAvailableBuildings) object;
            buildings = packet.buildings;
            if (isVisible()) {
                refresh();
            }
        }
    }

    /**
     * Wraps the announcement at 80 characters per line, or 40 on a vertical screen, and shows it
     * in the label.
     */
    private void setAnnouncementTxt(String txt) {
        int count = 80;
        if (isVertical()) {
            count /= 2;
        }
        String text = ClientHelper.wrapText(count, txt);
        announcementLabel.setText(text);
    }

    /**
     * The caption becomes the localized clan title, then the short name in brackets, then the full
     * name.
     */
    private void updateClanName(String shortName, String fullName) {
        caption.setText(ctx.getNotificationsManager().getString("clan") + " [" + shortName + "] " + fullName);
    }

    /**
     * Prompts for the short name and then the full name before sending the create packet. A short
     * name of more than four characters starts the prompt again through a recursive call; up to
     * four, including an empty one, is accepted, and the full name has no length check here.
     */
    private void askForShortClanName() {
        ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("enter_clan_short_name"), 1);
        String label = ctx.getNotificationsManager().getString("short_clan_name");
        ctx.getGameListener().showTextInput(TextInputType.TEXT, input -> {
            if (input.length() > 4) {
                askForShortClanName();
            } else {
                String clanShortName = input;
                ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("enter_clan_full_name"), 1);
                String label1 = ctx.getNotificationsManager().getString("clan_full_name");
                ctx.getGameListener().showTextInput(TextInputType.TEXT, clanFullName -> {
                    entityViewListener.sendPacket(new MMONetwork.PacketClanCreate(clanShortName, clanFullName));
                }, label1, "");

            }
        }, label, "");
    }

}
