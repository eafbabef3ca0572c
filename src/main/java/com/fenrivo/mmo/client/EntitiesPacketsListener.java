/*
 * Keeps the client's view of world entities in step with server packets. The constructor
 * subscribes this instance for each packet class it handles through the EntityViewListener, and
 * onReceivePacket then dispatches on the packet's runtime type. Definition packets fill entityById
 * with template views keyed by definition id. Create packets copy a template with create() into a
 * live view, store it in entities under its unique id and add it to the units layer, so a
 * definition must arrive before any create that names it. Later packets find their target by
 * unique id, and along the way the hero, the followers list, the minimap and the shared shadow
 * flag are kept up to date.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.Chest;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.view.layer.IsometricLayer;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EntitiesPacketsListener implements PacketListener {
    private final GameContext ctx;
    private final GUI gui;
    private final ContextMenuListener contextMenuListener;
    private final EffectsManager effectsManager;
    private final EntityViewListener entityViewListener;
    /**
     * Live entity views keyed by the server's unique instance id. Create packets fill it, and
     * death, removal and clearEntities empty it.
     */
    private final HashMap<Integer, EntityView> entities = new HashMap<>();
    /**
     * Template views keyed by definition id, filled only through UnitsViewLoader.parseLine. In
     * this class they are only copied with create() and never added to a layer themselves.
     */
    private final HashMap<Integer, EntityView> entityById = new HashMap<>();
    /**
     * Follower views in creation order. An entity's index here is the slot passed to
     * gui.updateFollowerLife, so removing one follower moves every later follower down one slot.
     */
    private final ArrayList<EntityView> followers = new ArrayList<>();
    /**
     * Last value received in PacketShadows. Entities created later start with it, and it starts
     * enabled.
     */
    private boolean shadow = true;
	
    public EntitiesPacketsListener(GameContext ctx, ContextMenuListener contextMenuListener, GUI gui, EffectsManager effectsManager,
                                   EntityViewListener entityViewListener) {
    	this.ctx = ctx;
        this.contextMenuListener = contextMenuListener;
        this.gui = gui;
        this.effectsManager = effectsManager;
        this.entityViewListener = entityViewListener;

        // Each class listed here needs a matching instanceof branch in onReceivePacket; a packet
        // with no branch falls through the chain and nothing happens.
        Class[] packetTypes = new Class[]{
                MMONetwork.PacketCreateEntityV3.class,
                MMONetwork.PacketMoveEntityV2.class,
                MMONetwork.PacketStopEntityV2.class,
                MMONetwork.PacketAttackEntityV2.class,
                MMONetwork.PacketDeathEntityV2.class,
                MMONetwork.PacketRemoveEntityV2.class,
                MMONetwork.PacketChangeLifeV2.class,
                MMONetwork.PacketChestEnterV2.class,
                MMONetwork.PacketQuestReadyV2.class,
                MMONetwork.PacketQuestLevelV2.class,
                MMONetwork.PacketUnSelectPVPV2.class,
                MMONetwork.PacketChangeEntitySpeedV2.class,
                MMONetwork.PacketCastingSpellV2.class,
                MMONetwork.PacketStartWorkingV2.class,
                MMONetwork.PacketChangeTextureV3.class,
                MMONetwork.PacketSpecialCharactersEntityV2.class,
                MMONetwork.PacketOutfit.class,
                MMONetwork.PacketContextMenu.class,
                MMONetwork.PacketShowStateIcon.class,
                MMONetwork.PacketEntityLight.class,
                MMONetwork.PacketEffect.class,
                MMONetwork.PacketEntityDefinition.class,
                MMONetwork.PacketCreateList.class,
                MMONetwork.PacketShadows.class,
                MMONetwork.PacketSetAnimationFrequency.class,
                MMONetwork.PacketStopCastingSpell.class
        };
        for (Class classType : packetTypes) {
            entityViewListener.registerPacketListener(classType, this);
        }
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketEntityDefinition) {
            MMONetwork.PacketEntityDefinition packet = (MMONetwork.PacketEntityDefinition) object;
            L.d("entity def=" + packet.definition);
            // This is the only place in this class that adds templates; create packets for
            // definition ids that never came through here are dropped.
            UnitsViewLoader.parseLine(entityById, packet.definition, ctx, contextMenuListener);
        } else if (object instanceof MMONetwork.PacketCreateList) {
            MMONetwork.PacketCreateList packet = (MMONetwork.PacketCreateList) object;
            // ids, uniqueIds and positions are read in parallel by the same index, so the other
            // two lists must be at least as long as ids.
            for (int i = 0; i < packet.ids.size(); i++) {
                EntityView baseEntity = entityById.get(packet.ids.get(i));
                if (baseEntity != null) {
                    EntityView entity = baseEntity.create();
                    entity.setContextMenuListener(contextMenuListener);
                    entity.setId(packet.ids.get(i));
                    entity.setUniqueId(packet.uniqueIds.get(i));
                    entity.setPosition(packet.positions.get(i));
                    entity.init(effectsManager);
                    // A batch create passes -1 as life, where a single create passes the packet's
                    // value, and it sets neither speed nor range.
                    entity.changeLife(-1);
                    entities.put(packet.uniqueIds.get(i), entity);
                    ctx.getLayerManager().getUnitsLayer().addPlayable(entity);
                    entity.updateShadow(shadow);
                }
            }
            ((IsometricLayer) ctx.getLayerManager().getUnitsLayer()).setNeedSorting();
        } else if (object instanceof MMONetwork.PacketCreateEntityV3) {
            MMONetwork.PacketCreateEntityV3 createEntity = (MMONetwork.PacketCreateEntityV3) object;
            int type = createEntity.type;
            EntityView baseEntity = entityById.get(createEntity.entityId);
            if (baseEntity != null) {
                EntityView entity = baseEntity.create();
                entity.setContextMenuListener(contextMenuListener);
                entity.setId(createEntity.entityId);
                entity.setUniqueId(createEntity.uniqueId);
                entity.setPosition(createEntity.position);
                entity.init(effectsManager);
                entity.changeLife(createEntity.life);
                entity.updateShadow(shadow);
                // The speed field also carries a range: a negative value is a range, the rest are
                // speeds. For example, -3 gives setRange(3) and 5 gives setSpeed(5).
                int parameter = createEntity.speed;
                if (parameter >= 0) {
                    entity.setSpeed(parameter);
                } else {
                    entity.setRange(-parameter);
                }
                entities.put(createEntity.uniqueId, entity);
                ctx.getLayerManager().getUnitsLayer().addPlayable(entity);
                // A type -2 entity becomes the hero when no hero is set, or when it has the
                // current hero's unique id. The cast requires that view to be a Unit.
                if (type == -2 && (entityViewListener.getHero() == null || entity.getUniqueId() == entityViewListener.getHero().getUniqueId())) {
                    entityViewListener.setHero((Unit) entity);
                }
                // The hero still has type -2 at this point, so it never joins followers. Each
                // follower takes the next slot: the first gets slot 0, the second gets slot 1.
                if (type == 0) {
                    followers.add(entity);
                    gui.updateFollowerLife(followers.size() - 1, createEntity.life);
                }
                // From here on the hero counts as type 0, so it goes onto the minimap like a
                // follower. Other negative types stay off the minimap because of the type >= 0
                // check below.
                if (type == -2) {
                    type = 0;
                }
                if (createEntity.label != null) {
                    entity.setUId(createEntity.label);
                }
                if (type >= 0 && entity.showOnMiniMap()) {
                    gui.getMiniMap().onEntityCreated(entity, type);
                }
                ((IsometricLayer) ctx.getLayerManager().getUnitsLayer()).setNeedSorting();
            }
        } else if (object instanceof MMONetwork.PacketMoveEntityV2) {
            MMONetwork.PacketMoveEntityV2 moveEntity = (MMONetwork.PacketMoveEntityV2) object;
            EntityView entity = entities.get(moveEntity.uniqueId);
            if (entity != null) {
                moveEntity(entity, moveEntity.position);
            }
        } else if (object instanceof MMONetwork.PacketStopEntityV2) {
            MMONetwork.PacketStopEntityV2 packet = (MMONetwork.PacketStopEntityV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.stop();
            }
        } else if (object instanceof MMONetwork.PacketAttackEntityV2) {
            MMONetwork.PacketAttackEntityV2 packet = (MMONetwork.PacketAttackEntityV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.attack(packet.direction);
            }
        } else if (object instanceof MMONetwork.PacketDeathEntityV2 || object instanceof MMONetwork.PacketRemoveEntityV2) {
            boolean death = false;
            int uniqueId;
            if (object instanceof MMONetwork.PacketDeathEntityV2) {
                MMONetwork.PacketDeathEntityV2 packetActionEntity = (MMONetwork.PacketDeathEntityV2) object;
                uniqueId = packetActionEntity.uniqueId;
                death = true;
            } else {
                MMONetwork.PacketRemoveEntityV2 packetActionEntity = (MMONetwork.PacketRemoveEntityV2) object;
                uniqueId = packetActionEntity.uniqueId;
            }
            EntityView entity = entities.get(uniqueId);
            if (entity != null) {
                // The light is taken off the game listener before the view goes, because once the
                // view leaves entities no later packet can reach it.
                if (entity.getLight() != null) {
                    ctx.getGameListener().removeLight(entity.getLight());
                }
                if (death) {
                    // The death sound plays only for entities near the hero.
                    boolean deathSound = entityViewListener.isNearHero(entity.getPosition());
                    entity.death(deathSound);
                    // Clearing the hero lets the next type -2 create install a new one, since the
                    // hero check accepts any entity while no hero is set.
                    if (entity == entityViewListener.getHero()) {
                        L.d("hero death, close");
                        entityViewListener.setHero(null);
                    }
                } else {
                    entity.remove();
                }
                // The follower's slot is shown as -1 before the entry leaves the list. Followers
                // after it then have indexes one lower, and later life updates use those lower
                // slots.
                int idx = followers.indexOf(entity);
                if (idx != -1) {
                    gui.updateFollowerLife(idx, -1);
                    followers.remove(entity);
                }
                gui.getMiniMap().onEntityRemoved(entity);
                // The map entry is dropped last, after the minimap has seen the removal.
                entities.remove(uniqueId);
            }
        } else if (object instanceof MMONetwork.PacketChangeLifeV2) {
            MMONetwork.PacketChangeLifeV2 packet = (MMONetwork.PacketChangeLifeV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.changeLife(packet.life);
                // The hero's life goes to the player display and a follower's life goes to its
                // slot. Other entities change only on their own view.
                if (entity == entityViewListener.getHero()) {
                    gui.updatePlayerLife(packet.life);
                } else {
                    int idx = followers.indexOf(entity);
                    if (idx != -1) {
                        gui.updateFollowerLife(idx, packet.life);
                    }
                }
            }
        } else if (object instanceof MMONetwork.PacketChestEnterV2) {
            MMONetwork.PacketChestEnterV2 packet = (MMONetwork.PacketChestEnterV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                // The cast assumes the unique id names a Chest; any other view throws
                // ClassCastException here.
                Chest chest = (Chest) entity;
                chest.setOpened();
                for (int i = 0; i < packet.items.size(); i++) {
                    gui.getGravepack().addItem(packet.items.get(i));
                }
            }
        } else if (object instanceof MMONetwork.PacketQuestReadyV2) {
            MMONetwork.PacketQuestReadyV2 packet = (MMONetwork.PacketQuestReadyV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.setQuestReady(packet.ready);
            }
        } else if (object instanceof MMONetwork.PacketQuestLevelV2) {
            MMONetwork.PacketQuestLevelV2 packet = (MMONetwork.PacketQuestLevelV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.setQuestLevel();
            }
        } else if (object instanceof MMONetwork.PacketUnSelectPVPV2) {
            MMONetwork.PacketUnSelectPVPV2 packet = (MMONetwork.PacketUnSelectPVPV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.switchTargetIcon();
            }
        } else if (object instanceof MMONetwork.PacketChangeEntitySpeedV2) {
            MMONetwork.PacketChangeEntitySpeedV2 packet = (MMONetwork.PacketChangeEntitySpeedV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.setSpeed(packet.speed);
            }
        } else if (object instanceof MMONetwork.PacketSetAnimationFrequency) {
            MMONetwork.PacketSetAnimationFrequency packet = (MMONetwork.PacketSetAnimationFrequency) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.setAnimationFrequency(packet.frequency);
            }
        } else if (object instanceof MMONetwork.PacketCastingSpellV2) {
            MMONetwork.PacketCastingSpellV2 packet = (MMONetwork.PacketCastingSpellV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.castingSpell(true);
            }
        } else if (object instanceof MMONetwork.PacketStopCastingSpell) {
            MMONetwork.PacketStopCastingSpell packet = (MMONetwork.PacketStopCastingSpell) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.castingSpell(false);
            }
        } else if (object instanceof MMONetwork.PacketStartWorkingV2) {
            MMONetwork.PacketStartWorkingV2 packet = (MMONetwork.PacketStartWorkingV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                ClientWorkType workType = null;
                // A negative work type, such as -1, passes null to startWorking. Other values
                // index ClientGS.settings.WORK_TYPES.
                if (packet.workType >= 0) {
                    workType = ClientGS.settings.WORK_TYPES.get(packet.workType);
                }
                entity.startWorking(workType, packet.direction);
            }
        } else if (object instanceof MMONetwork.PacketChangeTextureV3) {
            MMONetwork.PacketChangeTextureV3 packet = (MMONetwork.PacketChangeTextureV3) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.changeTexture(packet.textureNumber);
            }
        } else if (object instanceof MMONetwork.PacketSpecialCharactersEntityV2) {
            MMONetwork.PacketSpecialCharactersEntityV2 packet = (MMONetwork.PacketSpecialCharactersEntityV2) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.setSpecialCharacters(packet.specialCharacters);
            }
        } else if (object instanceof MMONetwork.PacketOutfit) {
            MMONetwork.PacketOutfit packet = (MMONetwork.PacketOutfit) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                // Outfit packets assume the target is a Unit.
                Unit unit = (Unit) entity;
                if (packet.outfit != null) {
                    // A leading ":" means the rest is a colour matrix for TextUtil.parseMatrix.
                    // Otherwise the string is split on "$" into composition parts, so "body$hat"
                    // becomes [body, hat]. A null outfit sets an empty composition.
                    if (packet.outfit.startsWith(":")) {
                        unit.setColorMatrix(TextUtil.parseMatrix(packet.outfit.substring(1)));
                    } else {
                        unit.setComposition(new ArrayList<String>(Arrays.asList(packet.outfit.split("\\$"))));
                    }
                } else {
                    unit.setComposition(new ArrayList<String>());
                }
            }
        } else if (object instanceof MMONetwork.PacketContextMenu) {
            MMONetwork.PacketContextMenu packet = (MMONetwork.PacketContextMenu) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.displayContextMenu(packet.menu, ctx.getGameListener().getVisibleGameWorld(), entityViewListener.getMapPixelSize());
            }
        } else if (object instanceof MMONetwork.PacketShowStateIcon) {
            MMONetwork.PacketShowStateIcon packet = (MMONetwork.PacketShowStateIcon) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                entity.showStateIcon(packet.iconId, packet.showTime);
            }
        } else if (object instanceof MMONetwork.PacketEntityLight) {
            L.d("PacketEntityLight");
            MMONetwork.PacketEntityLight packet = (MMONetwork.PacketEntityLight) object;
            EntityView entity = entities.get(packet.uniqueId);
            if (entity != null) {
                // A non-null colour replaces any current light with a new one placed at the sprite
                // position plus the entity's center offset, or at the sprite position alone when
                // there is no center. A null colour only removes the current light from the game
                // listener.
                if (packet.color != null) {
                    if (entity.getLight() != null) {
                        ctx.getGameListener().removeLight(entity.getLight());
                    }
                    GameLight light = new GameLight(
                            entity.getCenter() != null ? V2f.add(entity.getSpriteModel().getPosition(), entity.getCenter()) : entity.getSpriteModel().getPosition(),
                            packet.distance, packet.color);
                    entity.addLight(light);
                    ctx.getGameListener().addLight(light);
                } else {
                    ctx.getGameListener().removeLight(entity.getLight());
                }
            }
        } else if (object instanceof MMONetwork.PacketShadows) {
            MMONetwork.PacketShadows packet = (MMONetwork.PacketShadows) object;
            // The flag is kept for later creates and also applied to every entity that already
            // exists.
            shadow = packet.enable;
            for (EntityView entity : entities.values()) {
                entity.updateShadow(packet.enable);
            }
        } else if (object instanceof MMONetwork.PacketEffect) {
            MMONetwork.PacketEffect packet = (MMONetwork.PacketEffect) object;
            // effects packs three 16-bit effect ids: bits 32–47 for start, 16–31 for move and 0–15
            // for end. For example, 0x000100020003 gives start 1, move 2 and end 3. A zero field
            // means that stage is skipped.
            int startEffect = (int) ((packet.effects >> 32) & 0xffff);
            int moveEffect = (int) ((packet.effects >> 16) & 0xffff);
            int endEffect = (int) (packet.effects & 0xffff);

            EntityView startEntity = null;
            V2d startPosition = packet.startPositionOrEntity;
            // A y of -1 means x is the unique id of an entity. If that entity is unknown, the
            // whole packet is dropped. If the entity has a center, the start position becomes that
            // center.
            if (startPosition.getY() == -1) {
                startEntity = entities.get(startPosition.getX());
                if (startEntity == null) {
                    return;
                }
                if (startEntity.getCenter() != null) {
                    startPosition = startEntity.getCenter();
                }
            }
            // An effects value of 0 is a stop request. It removes the particle effect keyed by the
            // packet's original start value and clears any action waiting for the start entity's
            // next attack.
            if (packet.effects == 0) {
                ctx.getGameListener().removeParticleEffect(packet.startPositionOrEntity);
                if (startEntity != null) {
                    startEntity.setRunOnAttack(null);
                    startEntity.refreshUnitState();
                }
                return;
            }
            // A null end means the effect has no target. An end that refers to an unknown entity
            // drops the packet.
            V2d endPosition = getEffectPosition(packet.endPositionOrEntity);
            if (packet.endPositionOrEntity != null && endPosition == null) {
                return;
            }
            EntityView endEntity = null;
            if (packet.endPositionOrEntity != null && packet.endPositionOrEntity.getY() == -1) {
                endEntity = entities.get(packet.endPositionOrEntity.getX());
            }
            // A repeat of -1 with a start entity holds the effects until that entity's next
            // attack. The end position is worked out again at that moment, so a target that has
            // moved is followed, and a target that is gone by then makes the action do nothing.
            if (startEntity != null && packet.repeat == -1) {
                EntityView finalStartEntity = startEntity;
                V2d finalStartPosition = startPosition;
                EntityView finalEndEntity = endEntity;
                startEntity.setRunOnAttack(() -> {
                    V2d updatedEndPosition = getEffectPosition(packet.endPositionOrEntity);
                    if (packet.endPositionOrEntity != null && updatedEndPosition == null) {
                        return;
                    }
                    if (startEffect > 0) {
                        effectsManager.runEffect(startEffect, finalStartEntity, finalStartPosition, null, -1, 0);
                    }
                    if (moveEffect > 0) {
                        effectsManager.runEffect(moveEffect, finalStartEntity, finalStartPosition, updatedEndPosition, endEffect, 0);
                    }
                    // Without a move effect, the end effect plays directly on the target. With a
                    // move effect, endEffect is instead passed to runEffect as the move's
                    // follow-up.
                    if (moveEffect == 0 && endEffect != 0) {
                        effectsManager.runEffect(endEffect, finalEndEntity, updatedEndPosition, null, -1, 0);
                    }
                });
                if (GS.isMMORTS()) {
                    startEntity.refreshUnitState();
                }
            } else {
                // The immediate path runs the start and move effects with the packet's repeat.
                // Here endEffect reaches runEffect only as the move effect's follow-up.
                if (startEffect > 0) {
                    if (startEntity != null) {
                        L.d("effect=" + startEffect + " pos" + startEntity.getSpriteModel().getPosition());
                    }
                    effectsManager.runEffect(startEffect, startEntity, startPosition, endPosition, -1, packet.repeat);
                }
                if (moveEffect > 0) {
                    // The throwing animation plays only while the window layer holds no playables.
                    if (startEntity != null && ctx.getLayerManager().getWindowLayer().getContainedPlayables().isEmpty()) {
                        startEntity.throwSomething(endPosition);
                    }
                    effectsManager.runEffect(moveEffect, startEntity, startPosition, endPosition, endEffect, packet.repeat);
                }
            }
        }
    }

    /**
     * Starts the walk toward the new position, updates the minimap marker, and marks the units
     * layer for re-sorting because the entity's position changed.
     */
    private void moveEntity(EntityView entity, V2d position) {
        entity.walk(position);
        gui.getMiniMap().onEntityPositionChanged(entity);
        ((IsometricLayer) ctx.getLayerManager().getUnitsLayer()).setNeedSorting();
    }

    /**
     * Turns an effect target into pixels, or null when there is no target or the referenced entity
     * is unknown. An entity reference (y == -1) gives the sprite position plus any center offset.
     * Other values are tile coordinates multiplied by TILE_SIZE, so (3,4) with a TILE_SIZE of 32
     * gives (96,128).
     */
    private V2d getEffectPosition(V2d endPositionOrEntity) {
        if (endPositionOrEntity != null) {
            V2d endPosition = new V2d(endPositionOrEntity);
            if (endPosition.getY() == -1) {
                EntityView endEntity = entities.get(endPosition.getX());
                if (endEntity == null) {
                    return null;
                }
                endPosition.setXY(endEntity.getSpriteModel().getPosition().toV2d());
                if (endEntity.getCenter() != null) {
                    endPosition.add(endEntity.getCenter());
                }
            } else {
                endPosition.mul(ClientGS.settings.TILE_SIZE);
            }
            return endPosition;
        }
        return null;
    }

    /**
     * Drops live entities and followers but keeps the templates, so later create packets still
     * find their definitions.
     */
    public void clearEntities() {
        entities.clear();
        followers.clear();
    }

    /**
     * Also drops the templates, so definitions must be received again before any create packet can
     * produce an entity.
     */
    public void release() {
        clearEntities();
        entityById.clear();
    }

    /**
     * Looks up a template by definition id, not a live entity; unique ids do not apply here.
     */
    public EntityView getEntityById(int entityId) {
        return entityById.get(entityId);
    }
}
