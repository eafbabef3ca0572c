/*
 * Building view for clans that adds nothing to the base building behaviour.
 */
package com.fenrivo.mmo.client.entities;

import com.fenrivo.mmo.client.GameContext;

public class ClanBuilding extends Building {
	
	public ClanBuilding(GameContext ctx) {
		super(ctx);
	}

}
