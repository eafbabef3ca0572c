/*
 * Part of the stand-in game server (see StandInGame): the world's own entities on map 1.1 (a
 * monster, a trader NPC, a chest, a cow, a building and the pet-stable keeper), drawn from the
 * blank `world` atlas. The monster wanders near its home, loses life to the heroes' attacks, hits
 * back the hero who attacked it, dies with loot for its killer and comes back later; the chest
 * gives its loot once to each login.
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

class World implements Jobs {
    static final int WOLF = 2, TRADER = 3, HOUSE = 4, COW = 5, CHEST = 6, KEEPER = 7, CAT = 8, FOX = 9;

    final StandInGame game;
    final Entity monster;
    final Entity trader;
    final Entity chest;
    final Entity cow;
    final Entity house;
    final Entity keeper;
    /** Effects of effects.list: a hit on the target, an arrow flying to it. */
    static final int HIT_EFFECT = 1, ARROW_EFFECT = 2;
    /** Tiles (in both axes) within which the hero and the monster reach each other. */
    static final int REACH = 2;
    static final int RESPAWN_MS = 8000;
    static final ArrayList<Integer> MONSTER_LOOT = new ArrayList<>(Arrays.asList(WorldJobs.BANDAGE, WorldJobs.PELT));
    static final ArrayList<Integer> CHEST_LOOT = new ArrayList<>(Arrays.asList(WorldJobs.BANDAGE, WorldJobs.COIN));
    private final V2d monsterHome;
    private final Random random = new Random();
    /** The player the monster hits back, or null. */
    private Player monsterTarget;
    private int ticks;
    /** Logins that have had the chest's loot. */
    private final HashSet<String> chestOpenedBy = new HashSet<>();

    World(StandInGame game) {
        this.game = game;
        game.define(WOLF + " Unit wolf atlas:world states:stop,walk,attack,death name:Wolf");
        game.define(TRADER + " Unit trader atlas:world states:stop param:nolife name:Trader");
        game.define(HOUSE + " Building house texture:house atlas:world size:96.96 param:nolife");
        game.define(COW + " Cow cow atlas:world param:nolife");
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
        monsterHome = new V2d(monster.position);
        game.every(this::monsterTurn, 1000);
    }

    @Override
    public boolean received(Session session, Object packet) {
        if (packet instanceof MMONetwork.PacketAttackHero && reaches(session.player)) {
            hit(session.player);
        }
        // The core still shows the hero's attack.
        return false;
    }

    @Override
    public void menu(Session session, Entity entity, ArrayList<Integer> menu) {
        if (entity == monster && monster.life > 0) {
            menu.add(Entity.ATTACK);
        } else if (entity == chest && !chestOpenedBy.contains(session.player.login)) {
            menu.add(Entity.OPEN);
        }
    }

    @Override
    public boolean command(Session session, Entity entity, int action) {
        Player player = session.player;
        if (entity == monster && action == Entity.ATTACK && monster.life > 0) {
            // It turns on whoever attacks it.
            monsterTarget = player;
            if (reaches(player)) {
                player.facing = Direction.getDirection(player.position, monster.position);
                game.sendToMap(player.map, null, new MMONetwork.PacketAttackEntityV2(player.uniqueId, player.facing));
                hit(player);
            } else {
                // Walks to it; the next attack lands.
                session.moving = null;
                session.target = new V2d(monster.position);
                game.startWalking(session);
            }
            return true;
        }
        if (entity == chest && action == Entity.OPEN && chestOpenedBy.add(player.login)) {
            player.ground.addAll(CHEST_LOOT);
            session.sendTCP(new MMONetwork.PacketChestEnterV2(chest.uniqueId, new ArrayList<>(CHEST_LOOT)));
            return true;
        }
        return false;
    }

    /** True when the player's hero is on the monster's map, alive, within REACH of the living monster. */
    private boolean reaches(Player player) {
        Entity hero = game.hero(player);
        return hero != null && monster.life > 0 && game.entities.containsKey(monster.uniqueId) && hero.map.equals(monster.map)
                && Math.abs(hero.position.getX() - monster.position.getX()) <= REACH
                && Math.abs(hero.position.getY() - monster.position.getY()) <= REACH;
    }

    /** The hero's weapon hurts the monster: the sword by 2, the bow by 3 while arrows last. */
    private void hit(Player player) {
        V2d heroRef = new V2d(player.uniqueId, -1);
        V2d monsterRef = new V2d(monster.uniqueId, -1);
        int damage;
        if (player.equipped.get(Player.WEAPON) == WorldJobs.BOW) {
            if (player.ammo <= 0) {
                return;
            }
            player.ammo--;
            player.session.sendTCP(new MMONetwork.PacketCurrentAmmo(player.ammo));
            game.sendToMap(monster.map, null, new MMONetwork.PacketEffect(0, ARROW_EFFECT, HIT_EFFECT, heroRef, monsterRef, 0));
            damage = 3;
        } else {
            game.sendToMap(monster.map, null, new MMONetwork.PacketEffect(HIT_EFFECT, 0, 0, monsterRef, null, 0));
            damage = 2;
        }
        monsterTarget = player;
        monster.life = Math.max(0, monster.life - damage);
        game.sendToMap(monster.map, null, new MMONetwork.PacketChangeLifeV2(monster.uniqueId, monster.life));
        if (monster.life == 0) {
            // The corpse stays on the clients a while; the monster comes back home later.
            game.entities.remove(monster.uniqueId);
            game.sendToMap(monster.map, null, new MMONetwork.PacketDeathEntityV2(monster.uniqueId));
            player.ground.addAll(MONSTER_LOOT);
            player.session.sendTCP(new MMONetwork.PacketDropItems(new ArrayList<>(MONSTER_LOOT)));
            monsterTarget = null;
            game.schedule(() -> {
                monster.life = 7;
                monster.position.setXY(monsterHome);
                game.entities.put(monster.uniqueId, monster);
                game.sendToMap(monster.map, null, monster.create(null));
            }, RESPAWN_MS);
        }
    }

    /** Once a second: the monster hits back its attacker within reach, or now and then takes a step. */
    private void monsterTurn() {
        ticks++;
        if (monster.life == 0) {
            return;
        }
        Player target = monsterTarget;
        if (target != null && target.online() && reaches(target)) {
            game.sendToMap(monster.map, null, new MMONetwork.PacketAttackEntityV2(monster.uniqueId,
                    Direction.getDirection(monster.position, target.position)));
            WorldJobs jobs = WorldJobs.of(game);
            jobs.changeLife(target, target.activeSkills.contains(WorldJobs.GUARD) ? -5 : -10);
            if (target.life == 0) {
                // Game over for that hero: the next login starts afresh in the middle of its map.
                game.sendToMap(target.map, null, new MMONetwork.PacketDeathEntityV2(target.uniqueId));
                game.stopWalking(target.session, false);
                target.life = 100;
                target.position = V2d.div(game.mapTiles(target.map), 2);
                monsterTarget = null;
            }
        } else if (ticks % 3 == 0) {
            Direction direction = Direction.values()[random.nextInt(8)];
            V2d next = V2d.add(monster.position, direction.getVector().getX(), direction.getVector().getY());
            if (Math.abs(next.getX() - monsterHome.getX()) <= 3 && Math.abs(next.getY() - monsterHome.getY()) <= 3) {
                game.moveEntity(monster, next);
            }
        }
    }
}
