/*
 * Part of the stand-in game server (see StandInGame): dealing. The trader NPC's shop (prices,
 * buying and selling against the player's gold and backpack) and trade between two players online
 * (offers checked against each backpack, mirrored to both, swapped when both accept).
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

class TradeJobs implements Jobs {
    /** Backpack places of every player. */
    static final int CAPACITY = PanelJobs.CAPACITY;
    static final int BREAD = 152, DAGGER = 153, LANTERN = 154;

    /** One trade between two players; each side's offer and whether it has accepted it. */
    private static class Trade {
        final Player[] sides;
        final ArrayList<ArrayList<Integer>> items = new ArrayList<>();
        final long[] gold = new long[2];
        final boolean[] accepted = new boolean[2];

        Trade(Player a, Player b) {
            sides = new Player[]{a, b};
            items.add(new ArrayList<>());
            items.add(new ArrayList<>());
        }

        int side(Player player) {
            return sides[0] == player ? 0 : 1;
        }
    }

    private final StandInGame game;
    /** The trader's goods and their prices. */
    private final LinkedHashMap<Integer, Integer> goods = new LinkedHashMap<>();
    /** What the trader pays for an item; 1 for any item not listed. */
    private final HashMap<Integer, Integer> buyingPrices = new HashMap<>();
    /** The trade each player is in. */
    private final HashMap<Player, Trade> trades = new HashMap<>();

    TradeJobs(StandInGame game) {
        this.game = game;
        game.defineItem(BREAD + "\t152\t0\tBread\tA loaf for the road.");
        game.defineItem(DAGGER + "\t153\t0\tDagger\tPLAYER_SLOT:0\tA short blade.");
        game.defineItem(LANTERN + "\t154\t0\tLantern\tIt lights the way at night.");
        goods.put(BREAD, 10);
        goods.put(DAGGER, 60);
        goods.put(LANTERN, 150);
        for (int item : goods.keySet()) {
            buyingPrices.put(item, goods.get(item) / 2);
        }
        buyingPrices.put(DealingJobs.HERB, 4);
        buyingPrices.put(DealingJobs.TUNIC, 8);
    }

    @Override
    public void menu(Session session, Entity entity, ArrayList<Integer> menu) {
        if (entity.kind == Entity.Kind.NPC) {
            menu.add(Entity.SHOP);
        } else if (entity.kind == Entity.Kind.PLAYER && entity.player != session.player) {
            menu.add(Entity.TRADE);
        }
    }

    @Override
    public boolean command(Session session, Entity entity, int action) {
        Player player = session.player;
        if (action == Entity.SHOP && entity.kind == Entity.Kind.NPC) {
            enterShop(session);
        } else if (action == Entity.TRADE && entity.kind == Entity.Kind.PLAYER && entity.player != player) {
            Player partner = entity.player;
            if (trades.containsKey(player) || trades.containsKey(partner) || !partner.online()) {
                session.sendTCP(new MMONetwork.PacketNotification(partner.login + " cannot trade now."));
            } else {
                Trade trade = new Trade(player, partner);
                trades.put(player, trade);
                trades.put(partner, trade);
                show(trade);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean received(Session session, Object packet) {
        Player player = session.player;
        if (packet instanceof MMONetwork.PacketCheckItem) {
            ArrayList<Boolean> valid = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                valid.add(true);
            }
            session.sendTCP(new MMONetwork.PacketItemValid(((MMONetwork.PacketCheckItem) packet).itemId, valid));
        } else if (packet instanceof MMONetwork.PacketBuyItem) {
            int item = ((MMONetwork.PacketBuyItem) packet).itemId;
            Integer price = goods.get(item);
            if (price != null && player.gold >= price && player.backpack.size() < CAPACITY) {
                player.gold -= price;
                player.backpack.add(item);
            }
            enterShop(session);
        } else if (packet instanceof MMONetwork.PacketSellItem) {
            Integer item = ((MMONetwork.PacketSellItem) packet).itemId;
            if (player.backpack.remove(item)) {
                player.gold += buyingPrices.getOrDefault(item, 1);
            }
            enterShop(session);
        } else if (packet instanceof MMONetwork.PacketMultiTradeOffer) {
            offer(player, (MMONetwork.PacketMultiTradeOffer) packet);
        } else if (packet instanceof MMONetwork.PacketMultiTradeAccept) {
            accept(player, (MMONetwork.PacketMultiTradeAccept) packet);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void disconnected(Session session) {
        Trade trade = trades.get(session.player);
        if (trade != null) {
            end(trade, session.player);
        }
    }

    /** Opens (or opens again) the trader's shop with the player's backpack, gold and space. */
    private void enterShop(Session session) {
        Player player = session.player;
        ArrayList<Integer> backpackPrices = new ArrayList<>();
        for (int item : player.backpack) {
            backpackPrices.add(buyingPrices.getOrDefault(item, 1));
        }
        session.sendTCP(new MMONetwork.PacketEnterShopV3(new ArrayList<>(player.backpack), player.gold,
                CAPACITY - player.backpack.size(), new ArrayList<>(goods.keySet()), backpackPrices, new ArrayList<>(goods.values())));
    }

    /** Sends both sides the trade as each sees it; the backpack shown leaves out what is offered. */
    private void show(Trade trade) {
        for (int us = 0; us < 2; us++) {
            int them = 1 - us;
            Player player = trade.sides[us];
            ArrayList<Integer> backpack = new ArrayList<>(player.backpack);
            for (Integer item : trade.items.get(us)) {
                backpack.remove(item);
            }
            player.session.sendTCP(new MMONetwork.PacketMultiTrade(trade.sides[them].login, new ArrayList<>(trade.items.get(them)),
                    trade.gold[them], new ArrayList<>(trade.items.get(us)), trade.gold[us], backpack, player.gold));
        }
    }

    /** Takes the offer if the player holds it; either way both sides see the trade as it stands. */
    private void offer(Player player, MMONetwork.PacketMultiTradeOffer packet) {
        Trade trade = trades.get(player);
        if (trade == null) {
            return;
        }
        int us = trade.side(player);
        ArrayList<Integer> items = new ArrayList<>();
        ArrayList<Integer> left = new ArrayList<>(player.backpack);
        boolean held = packet.gold >= 0 && packet.gold <= player.gold && trade.sides[1 - us].login.equals(packet.player);
        for (String id : packet.items == null ? new String[0] : packet.items.trim().split(" +")) {
            try {
                if (!id.isEmpty()) {
                    items.add(Integer.parseInt(id));
                    held &= left.remove(items.get(items.size() - 1));
                }
            } catch (NumberFormatException e) {
                held = false;
            }
        }
        if (held) {
            trade.items.set(us, items);
            trade.gold[us] = packet.gold;
            trade.accepted[0] = false;
            trade.accepted[1] = false;
        }
        show(trade);
    }

    private void accept(Player player, MMONetwork.PacketMultiTradeAccept packet) {
        Trade trade = trades.get(player);
        if (trade == null) {
            return;
        }
        if (!packet.accept) {
            end(trade, player);
            return;
        }
        trade.accepted[trade.side(player)] = true;
        for (Player side : trade.sides) {
            side.session.sendTCP(new MMONetwork.PacketMultiTradeAccept(player.login, true));
        }
        if (trade.accepted[0] && trade.accepted[1]) {
            trades.remove(trade.sides[0]);
            trades.remove(trade.sides[1]);
            swap(trade);
        }
    }

    /** Gives each side the other's offer, if both still hold theirs and have room for what they get. */
    private void swap(Trade trade) {
        for (int us = 0; us < 2; us++) {
            Player player = trade.sides[us];
            ArrayList<Integer> left = new ArrayList<>(player.backpack);
            for (Integer item : trade.items.get(us)) {
                if (!left.remove(item)) {
                    left = null;
                    break;
                }
            }
            if (left == null || player.gold < trade.gold[us] || left.size() + trade.items.get(1 - us).size() > CAPACITY) {
                for (Player side : trade.sides) {
                    side.session.sendTCP(new MMONetwork.PacketNotification("The trade with " + player.login + " failed."));
                }
                return;
            }
        }
        for (int us = 0; us < 2; us++) {
            Player player = trade.sides[us];
            for (Integer item : trade.items.get(us)) {
                player.backpack.remove(item);
            }
            player.backpack.addAll(trade.items.get(1 - us));
            player.gold += trade.gold[1 - us] - trade.gold[us];
        }
        for (int us = 0; us < 2; us++) {
            Player player = trade.sides[us];
            player.session.sendTCP(new MMONetwork.PacketRefreshBackpackItemsV2(new ArrayList<>(player.backpack), player.gold));
            player.session.sendTCP(new MMONetwork.PacketNotification("Trade with " + trade.sides[1 - us].login + " done."));
        }
    }

    /** Ends the trade on the player's refusal or departure and closes both windows. */
    private void end(Trade trade, Player player) {
        trades.remove(trade.sides[0]);
        trades.remove(trade.sides[1]);
        for (Player side : trade.sides) {
            if (side.online()) {
                side.session.sendTCP(new MMONetwork.PacketMultiTradeAccept(player.login, false));
            }
        }
    }
}
