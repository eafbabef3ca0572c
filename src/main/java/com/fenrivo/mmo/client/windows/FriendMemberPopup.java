/*
 * Builds a modal info popup for a friend or clan member directly on the popup layer, centered on
 * the screen: close button, optional character portrait, name caption, stats line and a column of
 * action buttons. The constructor reads the stats list by position and decides which actions to
 * show; clan view offers messaging, rank changes and removal gated by rank priority, while friend
 * view offers messaging and friend removal. addClanRankButton applies the permission rule and
 * hands the button to addActionButton, which places it by slot and counts it. Every action clears
 * the whole popup layer before acting, and the frame is sized only after all buttons exist.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClanClientInfo;
import com.fenrivo.mmo.client.ClientClanRank;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.Conversation;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UnitStateDefinitions;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Collections;

public class FriendMemberPopup {
    private final GameContext ctx;
    /**
     * Number of action buttons added; read at the end of the constructor to size the frame, so it
     * must be complete by then.
     */
    private int buttonsCount;

    /**
     * stats is read by index: 0 level, 1 character type, and in clan view 2 loyalty, 3 donated
     * gold, 4 workload. clanInfo is only read in clan view and colorMatrix may be null.
     */
    public FriendMemberPopup(GameContext ctx, EntityViewListener entityViewListener, boolean clanView, String friendName, ArrayList<Integer> stats, ClanClientInfo clanInfo, float[] colorMatrix){
        this.ctx = ctx;
        // Only set in clan view; in friend view it stays false, so send_message is always offered
        // there.
        boolean itIsMe = false;
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d position = V2d.div(screenSize, 2);
        int iconSize = UIHelper.getIconSize().getX();
        Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 11 : 7), position, V2d.add(screenSize, 4));
        Icon frame = new Icon(ctx, new TextureInfo(GS.gameType == GAME.OMEGA ? CommonPack.UNIT_FRAME : CommonPack.FRAME), position);
        // The close button sits 2.4 icons from the center on both axes; the portrait mirrors it on
        // x.
        V2d buttonPos = new V2d((int) (position.getX() + 2.4 * iconSize), (int) (position.getY() + 2.4 * iconSize));
        if(GS.gameType == GAME.OMEGA){
            buttonPos.add(iconSize / 4);
        }
        final Button closeButton = new Button(ctx, GS.gameType == GAME.OMEGA ? new TextureInfo(CommonPack.ARROWS, 12) : new TextureInfo(CommonPack.UI_CONTROLLS, 11), buttonPos);
        final int level = stats.get(0);
        final int characterType = stats.get(1);
        closeButton.setSize(GS.gameType == GAME.OMEGA ? UIHelper.getScaledIconSize(0.5) : UIHelper.getScaledIconSize(0.75));
        closeButton.setOnClickListener(() -> {
            // Clearing the popup layer removes every element of this popup, since all of them are
            // added to that layer.
            ctx.getLayerManager().getPopupLayer().clear();
            return true;
        });
        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
        ctx.getLayerManager().getPopupLayer().addPlayable(frame);
        ctx.getLayerManager().getPopupLayer().addPlayable(closeButton);
        if(!GS.isOmega()) {
            V2d characterIconPos = new V2d((int) (position.getX() - 2.4 * iconSize), (int) (position.getY() + 2.4 * iconSize));
            EntityView entityView = entityViewListener.getEntity(characterType);
            if (entityView != null) {
                // With a color matrix the tint is set on the Unit returned by create() instead of
                // on the view returned by getEntity.
                if(colorMatrix != null){
                    Unit unit = (Unit) entityView.create();
                    unit.setColorMatrix(colorMatrix);
                    entityView = unit;
                }
                TextureInfo textureInfo = entityView.getTextureInfo(UnitStateDefinitions.STOP);
                // The entity's texture pack is loaded before the icon is built from that texture.
                ctx.getGameListener().loadEntityPack(entityView, textureInfo.getPack());
                Icon characterIcon = new Icon(ctx, textureInfo, characterIconPos);
                characterIcon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.5));
                ctx.getLayerManager().getPopupLayer().addPlayable(characterIcon);
            }
        }
        String captionText = friendName;
        if(clanView) {
            itIsMe = friendName.equals(entityViewListener.getHero().getUId());
            // -1 means the name has no clan rank and the caption stays the bare name; otherwise
            // the localized rank name is appended in parentheses.
            int clanIdx = clanInfo.getClanRank(friendName);
            if (clanIdx != -1) {
                ClientClanRank clanRank = ClientGS.settings.CLAN_RANKS.get(clanIdx);
                if (clanRank != null) {
                    captionText = friendName + " (" + ctx.getNotificationsManager().getString(clanRank.getName().toUpperCase()) + ")";
                }
            }
        }
        TextInfo ti = new TextInfo(captionText, (int)(iconSize / 2.5), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT);
        ti.setAlign(TextAlign.CENTER);
        TextLabel playerName = new TextLabel(ctx, ti, new V2d(position.getX(), (int) (position.getY() + 2.7 * iconSize)));
        ctx.getLayerManager().getPopupLayer().addPlayable(playerName);
        TextInfo ti2 = new TextInfo("", iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
        ti2.setAlign(TextAlign.CENTER);
        TextLabel statsLabel = new TextLabel(ctx, ti2, new V2d(position.getX(), (int) (position.getY() + 2.2 * iconSize)));
        ctx.getLayerManager().getPopupLayer().addPlayable(statsLabel);
        if(clanView) {
            final int gold = stats.get(3);
            // Gold above 10000 is divided by 1000 with an m suffix, otherwise shown with k, e.g.
            // 25500 gives 25m and 800 gives 800k.
            final String goldStr = gold > 10000 ? gold / 1000 + "m":gold + "k";
            statsLabel.setText(ctx.getNotificationsManager().getString("level") + ": " + level + " " + ctx.getNotificationsManager().getString("loyalty") + ": " + stats.get(2) + "d\n" + ctx.getNotificationsManager().getString("donated") + ": " + goldStr + " "  + ctx.getNotificationsManager().getString("workload") +": " + stats.get(4));
        }else {
            statsLabel.setText(ctx.getNotificationsManager().getString("level") + ": " + level);
        }
        int pos = 0;
        if(!itIsMe) {
            // pos++ gives this button slot 0 and moves the following buttons down one slot.
            addActionButton(new TextureInfo(CommonPack.CONTEXT_BUTTONS, 10), ctx.getNotificationsManager().getString("send_message"), pos++, () -> {
                ctx.getLayerManager().getPopupLayer().clear();
                ctx.getGameListener().showTextInput(TextInputType.TEXT, (String text) -> {
                    // Spaces in the name become + so the name stays one token of the /msg command,
                    // e.g. "Red Fox" is sent as "/msg Red+Fox hello".
                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/msg " + friendName.replaceAll(" ", "+") + " " +text));
                }, "", "");
                return true;
            });
        }
        if(clanView) {
            // Rank actions need the hero's own rank; when it is -1 no rank or remove buttons are
            // added.
            int clanRankIdx = clanInfo.getClanRank(entityViewListener.getHero().getUId());
            if (clanRankIdx != -1) {
                ClientClanRank myRank = ClientGS.settings.CLAN_RANKS.get(clanRankIdx);
                ClientClanRank playerRank = ClientGS.settings.CLAN_RANKS.get(clanInfo.getClanRank(friendName));

                // A sorted copy orders the buttons by ClientClanRank's natural order while the
                // settings list keeps its order, whose indices serve as rank ids.
                ArrayList<ClientClanRank> sortedRanks = new ArrayList<>(ClientGS.settings.CLAN_RANKS);
                Collections.sort(sortedRanks);

                for (ClientClanRank clanRank : sortedRanks) {
                    // The member's current rank is skipped, and pos advances only when a button
                    // was added, so the column has no gaps.
                    if (!playerRank.equals(clanRank)) {
                        if (addClanRankButton(clanRank, myRank, playerRank, itIsMe, friendName, entityViewListener, pos)) {
                            pos++;
                        }
                    }
                }
                // A null rank stands for removal and is placed after all rank buttons.
                addClanRankButton(null, myRank, playerRank, itIsMe, friendName, entityViewListener, pos);
            }
        }else{
            addActionButton(new TextureInfo(CommonPack.CONTEXT_BUTTONS, 3), ctx.getNotificationsManager().getString("REMOVE"), pos, () -> {
                ctx.getLayerManager().getPopupLayer().clear();
                ArrayList<Sentence> sentences = new ArrayList<>();
                sentences.add(new Sentence(false, ctx.getNotificationsManager().getString("remove_player_confirmation")));
                new Conversation(ctx, sentences, (boolean accepted) -> {
                    if(accepted){
                        entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/delfriend " + friendName));
                    }
                    ctx.getLayerManager().getPopupLayer().clear();
                });
                return true;
            });
        }
        // Height is 2 icons plus one per button and the center shifts by 2 - n/2 icons, so one
        // edge stays 3 icons from the screen center while the other grows: with n = 2 the frame
        // spans -1 to +3 icons and the last button at 0.8 - 1 = -0.2 icons lies inside.
        frame.getSpriteModel().setRequestedSize(new V2d(6 * iconSize, (2 + buttonsCount) * iconSize));
        float vshift = (float) (2 - buttonsCount*0.5);
        frame.getSpriteModel().setPosition(new V2d(position.getX(), position.getY() + vshift * iconSize));
    }

    /**
     * Returns whether a button was added. A null clanRank is removal, allowed when the popup shows
     * the hero or the hero's rank priority exceeds the member's. A real rank is allowed only for
     * someone else when the hero's priority exceeds both the member's and the target's, e.g. hero
     * 3, member 1, target 2 is allowed but target 3 is not.
     */
    private boolean addClanRankButton(final ClientClanRank clanRank, ClientClanRank myRank, ClientClanRank playerRank, boolean itIsMe, final String playerName, final EntityViewListener entityViewListener, int pos){
        if( (clanRank == null && (itIsMe || myRank.getPriority() > playerRank.getPriority())) ||
                !itIsMe && clanRank != null && myRank.getPriority() > playerRank.getPriority() && myRank.getPriority() > clanRank.getPriority()){
            // allow change
            final int id = ClientGS.settings.CLAN_RANKS.indexOf(clanRank);
            TextureInfo texture;
            if(clanRank == null){
                texture = new TextureInfo(CommonPack.CONTEXT_BUTTONS, 3);
            }else {
                texture = new TextureInfo(CommonPack.RANKS, id);
            }
            String caption = clanRank == null ? ctx.getNotificationsManager().getString("REMOVE") : ctx.getNotificationsManager().getString("change_rank") + " " + ctx.getNotificationsManager().getString(clanRank.getName().toUpperCase());
            addActionButton(texture, caption, pos, () -> {
                ctx.getLayerManager().getPopupLayer().clear();
                // Removal asks for confirmation through a Conversation; a rank change is sent at
                // once.
                if(clanRank == null){
                    ArrayList<Sentence> sentences = new ArrayList<>();
                    sentences.add(new Sentence(false, ctx.getNotificationsManager().getString("remove_player_confirmation")));
                    new Conversation(ctx, sentences, (boolean accepted) -> {
                        if(accepted){
                            entityViewListener.sendPacket(new MMONetwork.PacketClanMemberRankChange(playerName, id));
                        }
                        ctx.getLayerManager().getPopupLayer().clear();
                    });
                }else {
                    entityViewListener.sendPacket(new MMONetwork.PacketClanMemberRankChange(playerName, id));
                }
                return true;
            });
            return true;
        }
        return false;
    }

    /**
     * Increments buttonsCount, so every call must come before the frame is sized. Slot 0 sits 0.8
     * icons from the center on y and each later slot one icon further, e.g. slot 2 at 0.8 - 2 =
     * -1.2 icons.
     */
    private void addActionButton(TextureInfo texture, String caption, int pos, OnClickListener actionListener){
        buttonsCount++;
        int iconSize = UIHelper.getIconSize().getX();
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d position = V2d.div(screenSize, 2);
        Button actionButton = new Button(ctx, texture, new V2d(position.getX() - (GS.isOmega() ? 2.2 : 2)*iconSize, (int) (position.getY() + iconSize * 0.8 - iconSize * pos)));
        actionButton.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
        ctx.getLayerManager().getPopupLayer().addPlayable(actionButton);
        if(actionListener != null) {
            actionButton.setOnClickListener(actionListener);
        }
        TextInfo ti = new TextInfo(caption, iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
        ti.setVCentered(true);
        // The caption is positioned relative to its button, 1 icon (0.6 on Omega) to the side and
        // vertically centered.
        TextLabel actionName = new TextLabel(ctx, ti, new V2d((GS.isOmega() ? 0.6 : 1) * iconSize, 0));
        actionName.getSpriteModel().setContainsRelativePositioning(true);
        actionButton.add(actionName);
    }

}
