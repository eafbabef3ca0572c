/*
 * Part of the stand-in game server (see StandInGame): the world's own entities on map 1.1 (a
 * monster, a trader NPC, a chest, a cow, a building and the pet-stable keeper), drawn from the
 * blank `world` atlas.
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.util.V2d;

class World implements Jobs {
    static final int WOLF = 2, TRADER = 3, HOUSE = 4, COW = 5, CHEST = 6, KEEPER = 7, CAT = 8, FOX = 9;

    final StandInGame game;
    final Entity monster;
    final Entity trader;
    final Entity chest;
    final Entity cow;
    final Entity house;
    final Entity keeper;

    World(StandInGame game) {
        this.game = game;
        game.define(WOLF + " Unit wolf atlas:world states:stop,walk,attack,death name:Wolf");
        game.define(TRADER + " Unit trader atlas:world states:stop param:nolife name:Trader");
        game.define(HOUSE + " Building house texture:house atlas:world size:96.96 param:nolife");
        game.define(COW + " Cow cow param:nolife");
        game.define(CHEST + " Chest chest texture:chest atlas:world param:nolife");
        game.define(KEEPER + " Unit keeper atlas:world states:stop param:nolife name:Keeper");
        game.define(CAT + " Unit cat atlas:world states:stop,walk,attack,death name:Cat");
        game.define(FOX + " Unit fox atlas:world states:stop,walk,attack,death name:Fox");
        String map = StandInServers.MAP_NAME;
        V2d centre = V2d.div(game.mapTiles(map), 2);
        monster = game.addEntity(Entity.Kind.MONSTER, WOLF, map, V2d.add(centre, 4, 2), 7, 400, "Wolf", 2);
        trader = game.addEntity(Entity.Kind.NPC, TRADER, map, V2d.add(centre, -3, 2), 7, 400, "Trader", -1);
        chest = game.addEntity(Entity.Kind.CHEST, CHEST, map, V2d.add(centre, 2, -3), 0, 0, null, -1);
        cow = game.addEntity(Entity.Kind.COW, COW, map, V2d.add(centre, -4, -3), 7, 400, null, -1);
        house = game.addEntity(Entity.Kind.BUILDING, HOUSE, map, V2d.add(centre, 6, -4), 7, 0, null, -1);
        keeper = game.addEntity(Entity.Kind.STABLE, KEEPER, map, V2d.add(centre, -6, 3), 7, 400, "Keeper", -1);
    }
}
