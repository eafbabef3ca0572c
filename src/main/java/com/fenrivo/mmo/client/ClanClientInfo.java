/*
 * Client copy of a clan's names, gold and parallel member and rank lists; exists() is false while
 * members is null.
 */
package com.fenrivo.mmo.client;

import java.util.ArrayList;

public class ClanClientInfo {

	public String shortName;
	public String fullName;
	public ArrayList<String> members;
	public ArrayList<Integer> ranks;

	public long gold;

	/**
	 * Returns the rank at the login's index in members, or -1 when the login is absent or there
	 * are no members.
	 */
	public int getClanRank(String login) {
		int index = members != null ? members.indexOf(login) : -1;
		if (index != -1) {
			return ranks.get(index);
		}
		return -1;
	}

	public long getGold(){
		return gold;
	}

	public boolean exists(){
		return members != null;
	}

}
