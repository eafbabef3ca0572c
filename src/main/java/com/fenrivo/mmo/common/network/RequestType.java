/*
 * Enumerates thirteen kinds of request, such as friends, clan, backpack, ranking and world map
 * data.
 */
package com.fenrivo.mmo.common.network;

public enum RequestType {
	GET_FRIENDS, GET_CLAN_ALLIES, GET_CLAN_INFO, GET_INFORMATION, GET_CLAN_ANNOUNCEMENT, GET_QUEST_LOG, GET_BACKPACK,
	GET_CHARACTER, GET_BACKPACK_AND_CHARACTER, GET_WORLDMAP, GET_RANKING, GET_WORK_RANKING, GET_NEXT_WORLDMAP;
}
