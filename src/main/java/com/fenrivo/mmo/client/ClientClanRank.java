/*
 * Clan rank with a name, privileges and a priority; compareTo sorts ranks by ascending priority.
 */
package com.fenrivo.mmo.client;

import java.util.ArrayList;

public class ClientClanRank implements Comparable<ClientClanRank>{
	String name;
	ArrayList<String> privileges;
	int priority;

	public String getName() {
		return name;
	}

	public ArrayList<String> getPrivileges() {
		return privileges;
	}

	public int getPriority() {
		return priority;
	}

	@Override
	public int compareTo(ClientClanRank o) {
		return priority - o.getPriority();
	}
}
