/*
 * Maps each panel view to an icon index; FRIENDS and CLAN_ALLIES share index 3.
 */
package com.fenrivo.mmo.client.panels;

public enum ViewType {
    FRIENDS(3), CLAN_MEMBERS(0), CLAN_INFO(1), BUILD(2), CLAN_ALLIES(3), RANKING(0), WORK_RANKING(2);
    int icon;

    ViewType(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }
}
