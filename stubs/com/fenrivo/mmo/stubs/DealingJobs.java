/*
 * Part of the stand-in game server (see StandInGame): talking and looking. The context actions
 * talk, info, inspect and skins; the NPC's conversation and its reward; entity descriptions; the
 * pet stable's skins and /morph; and the chat commands /translate, /ignore, /report and /msg.
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class DealingJobs implements Jobs {
    /** The trader's reward, the starting tunic that others see on inspection. */
    static final int HERB = 150, TUNIC = 151;
    /** The quest taken by finishing the trader's talk. */
    static final int HERB_QUEST = 1;
    /** The stable's skins, and the hero's own look to go back to. */
    static final List<Integer> SKINS = Arrays.asList(StandInGame.HERO_ENTITY_ID, World.CAT, World.FOX);

    private final StandInGame game;
    /** Descriptions by entity definition id. */
    private final HashMap<Integer, String> descriptions = new HashMap<>();
    /** Sessions in a talk with the trader, which a finish rewards. */
    private final ArrayList<Session> talking = new ArrayList<>();

    DealingJobs(StandInGame game) {
        this.game = game;
        game.defineItem(HERB + "\t150\t0\tHealing herb\tA bitter herb the stable keeper asks for.");
        game.defineItem(TUNIC + "\t151\t0\tCloth tunic\tPLAYER_SLOT:1\tPlain clothes for a new traveller.");
        descriptions.put(StandInGame.HERO_ENTITY_ID, "A traveller of these lands.");
        descriptions.put(World.WOLF, "A grey wolf of the woods. It bites whoever comes near.");
        descriptions.put(World.TRADER, "He buys and sells, and has work for the helpful.");
        descriptions.put(World.KEEPER, "She keeps the pets of the village and lends their looks.");
        descriptions.put(World.CAT, "A quick black cat.");
        descriptions.put(World.FOX, "A red fox with a bushy tail.");
    }

    @Override
    public void loggedIn(Session session) {
        Player player = session.player;
        // A new traveller starts in a tunic.
        if (player.equipped.get(1) == -1 && !player.equipped.contains(TUNIC)) {
            player.equipped.set(1, TUNIC);
        }
    }

    @Override
    public void menu(Session session, Entity entity, ArrayList<Integer> menu) {
        switch (entity.kind) {
            case NPC:
                menu.addAll(Arrays.asList(Entity.TALK, Entity.INFO));
                break;
            case MONSTER:
                menu.add(Entity.INFO);
                break;
            case PLAYER:
                if (entity.player != session.player) {
                    menu.add(Entity.INSPECT);
                }
                break;
            case STABLE:
                menu.add(Entity.SKINS);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean command(Session session, Entity entity, int action) {
        Player player = session.player;
        if (action == Entity.TALK && entity.kind == Entity.Kind.NPC) {
            ArrayList<Sentence> sentences = new ArrayList<>();
            sentences.add(new Sentence(false, entity.label + ": Good day, " + player.login
                    + "! The keeper's pets are poorly. Take her this herb img:item_" + HERB + " and she will thank you."));
            sentences.add(new Sentence(true, "I will bring it to her."));
            talking.remove(session);
            talking.add(session);
            session.sendTCP(new MMONetwork.PacketConversation(sentences));
        } else if (action == Entity.INFO && (entity.kind == Entity.Kind.NPC || entity.kind == Entity.Kind.MONSTER)) {
            session.sendTCP(info(entity.definitionId));
        } else if (action == Entity.INSPECT && entity.kind == Entity.Kind.PLAYER && entity.player != player) {
            session.sendTCP(new MMONetwork.PacketPlayerItemsAndInfo(new ArrayList<>(entity.player.equipped), ""));
        } else if (action == Entity.SKINS && entity.kind == Entity.Kind.STABLE) {
            for (int skin : SKINS) {
                session.sendTCP(new MMONetwork.PacketEntityDefinition(game.definitions.get(skin)));
            }
            session.sendTCP(new MMONetwork.PacketAvailableSkins(new ArrayList<>(SKINS)));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean received(Session session, Object packet) {
        Player player = session.player;
        if (packet instanceof MMONetwork.PacketConversationFinished) {
            if (talking.remove(session)) {
                if (player.backpack.size() < TradeJobs.CAPACITY) {
                    player.backpack.add(HERB);
                    session.sendTCP(new MMONetwork.PacketNotification("+1 %ITEM_" + HERB + " "));
                } else {
                    session.sendTCP(new MMONetwork.PacketNotification("BACKPACK_IS_FULL"));
                }
                if (!player.quests.contains(HERB_QUEST)) {
                    player.quests.add(HERB_QUEST);
                }
            }
        } else if (packet instanceof MMONetwork.PacketConversationCancelled) {
            talking.remove(session);
        } else if (packet instanceof MMONetwork.PacketGetInfoV2 && ((MMONetwork.PacketGetInfoV2) packet).uniqueId < 0
                && game.definitions.containsKey(-((MMONetwork.PacketGetInfoV2) packet).uniqueId)) {
            session.sendTCP(info(-((MMONetwork.PacketGetInfoV2) packet).uniqueId));
        } else if (packet instanceof MMONetwork.PacketChatMsg && ((MMONetwork.PacketChatMsg) packet).msg != null) {
            return chat(session, ((MMONetwork.PacketChatMsg) packet).msg);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void disconnected(Session session) {
        talking.remove(session);
    }

    /** The description of an entity definition, named by its name: parameter. */
    private MMONetwork.PacketEntityInfoV2 info(int definitionId) {
        String name = "";
        for (String token : game.definitions.get(definitionId).split(" ")) {
            if (token.startsWith("name:")) {
                name = token.substring("name:".length());
            }
        }
        // The description window shows the text as sent, so it comes in short lines.
        return new MMONetwork.PacketEntityInfoV2(definitionId, name, TextUtil.wrapText(descriptions.getOrDefault(definitionId, ""), 24), "");
    }

    /** Runs one of this part's chat commands; false for any other line. */
    private boolean chat(Session session, String line) {
        Player player = session.player;
        String[] words = line.split(" ", 3);
        // Names with spaces come with '+' in their place.
        String name = words.length > 1 ? words[1].replace('+', ' ') : "";
        String text = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "/translate":
                // No translator here: the line comes back marked as translated.
                session.sendTCP(new MMONetwork.PacketChatMsgColored(name, "[t] " + text, -1));
                return true;
            case "/ignore":
                player.ignored.add(name);
                session.sendTCP(new MMONetwork.PacketNotification("You no longer see what " + name + " says."));
                return true;
            case "/report":
                System.out.println("report from " + player.login + " on " + name + ": " + text);
                session.sendTCP(new MMONetwork.PacketNotification("Your report on " + name + " has been sent."));
                return true;
            case "/msg":
                Session to = game.session(name);
                if (to == null) {
                    session.sendTCP(new MMONetwork.PacketNotification(name + " is not online."));
                } else if (!to.player.ignored.contains(player.login)) {
                    to.sendTCP(new MMONetwork.PacketChatMsg(player.login, text));
                }
                return true;
            case "/morph":
                morph(session, name);
                return true;
            default:
                return false;
        }
    }

    /** Re-creates the hero with the skin's definition and the same unique id, for everyone on the map. */
    private void morph(Session session, String skin) {
        Player player = session.player;
        Entity hero = game.hero(player);
        int id;
        try {
            id = Integer.parseInt(skin);
        } catch (NumberFormatException e) {
            id = 0;
        }
        if (hero == null || !SKINS.contains(id)) {
            session.sendTCP(new MMONetwork.PacketNotification("There is no such skin."));
            return;
        }
        player.definitionId = id;
        hero.definitionId = id;
        game.sendToMap(hero.map, null, new MMONetwork.PacketRemoveEntityV2(hero.uniqueId));
        game.sendToMap(hero.map, hero::create);
    }
}
