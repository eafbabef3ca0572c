/*
 * Names five setting kinds; each constant's position defines its ordinal.
 */
package com.fenrivo.mmo.common.network;

public enum SettingsType {
    PLAYER_LEVEL, SOUNDTRACK,MAX_ZOOM_OUT,MODERATOR,MAP_EDITOR
}
