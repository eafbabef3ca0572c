/*
 * Clan ranks carry an id for lookup and a separate priority for ordering, and the two orders
 * differ.
 */
package com.fenrivo.mmo.common.network;

import java.util.HashMap;

public enum ClanRank {

    DUKE(0, 3), LORD(2, 2), MARSHAL(3, 1), MEMBER(1, 0), REMOVE(-1, -1);

    /**
     * Filled once from every constant and keyed by id, so an unknown id gives null.
     */
    private static final HashMap<Integer, ClanRank> clanRankById = new HashMap<>(ClanRank.values().length);

    static {
        for (ClanRank clanRank : values()) {
            clanRankById.put(clanRank.getVal(), clanRank);
        }
    }

    public static ClanRank getClanRankById(int id) {
        return clanRankById.get(id);
    }

    private final int val;
    private final int priority;

    ClanRank(int v, int priority) {
        val = v;
        this.priority = priority;
    }

    public int getVal() {
        return val;
    }

    public boolean canBuild() {
        return this == DUKE || this == LORD;
    }

    public boolean canUpgrade() {
        return this == DUKE || this == LORD || this == MARSHAL;
    }

    public boolean canRecruit() {

        // Only MEMBER (0) and REMOVE (-1) have no positive priority.
        return priority > 0;
    }

    public boolean isHigher(ClanRank friendRank) {
        // Uses priority, not id, so LORD (2) outranks MARSHAL (1).
        return priority > friendRank.priority;
    }
}
