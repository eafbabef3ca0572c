/*
 * Loads effect definitions from an asset list into two lookup maps, one by numeric id and one by
 * name, and plays them on request. runEffect dispatches on the effect type. Particle effects go to
 * the game listener, and the other types go to runAnimation. runAnimation builds an Icon whose
 * texture depends on the type and direction. It places the icon on the foreground layer or on an
 * entity, then removes it after a timer, on arrival at the end position, or through a frame
 * action. Effects chain: an attached effect runs alongside, and an end effect runs at the
 * destination. createAnimation instead looks effects up by name and hands back the icon.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.SpellEndEvent;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.model.modifiers.PositionModifier;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class EffectsManager {

    /**
     * Keyed by the first column of each list line; load never clears the maps, so a reload at
     * another level overwrites matching ids and keeps the rest.
     */
    private final HashMap<Integer, EffectSpec> effects = new HashMap<>();
    /**
     * Keyed by the name parameter, or by the file column when a line has no name.
     */
    private final HashMap<String, EffectSpec> effectsByName = new HashMap<>();
    private final GameContext ctx;
    /**
     * Starts at -1 so the constructor's load call reads the list for any non-negative level.
     */
    private float effectsLevel = -1;

    public EffectSpec getEffect(int id) {
        return effects.get(id);
    }

    /**
     * Unknown ids are ignored. A type outside the listed cases plays nothing, but its attached
     * effect still runs with the same arguments, so attached chains play through recursion.
     */
    public void runEffect(int effectId,
                          EntityView startEntity,
                          V2d startPosition,
                          V2d endPosition,
                          int endEffectId,
                          int repeat) {
        EffectSpec effect = getEffect(effectId);
        if (effect != null) {
            switch (effect.getType()) {
                case particles:
                    runParticles(effect, startEntity, startPosition, endPosition, endEffectId, repeat);
                    break;
                case animation:
                case direction8_animation:
                case image:
                case direction16:
                    runAnimation(effect, startEntity, startPosition, endPosition, endEffectId, repeat);
                    break;
            }
            if (effect.attachedEffect != -1) {
                runEffect(effect.attachedEffect,
                        startEntity,
                        startPosition,
                        endPosition,
                        endEffectId, repeat);
            }
        }


    }

    private void runAnimation(EffectSpec effect,
                              EntityView startEntity,
                              V2d position,
                              V2d endPosition,
                              int endEffectId, int repeat) {
        V2d startPosition = position;
        if (startEntity != null) {
            // With an entity, its sprite position plus its center replaces the passed position.
            startPosition = startEntity.getSpriteModel().getPosition().toV2d();
            if (startEntity.getCenter() != null)
                startPosition.add(startEntity.getCenter());
        }
        TextureInfo textureInfo;
        if (effect.getType() == EffectType.direction16) {
            // The directional types need an end position to pick a direction; without one this
            // effect shows nothing and plays no sound.
            if (endPosition == null)
                return;
            // 16 directions, 22.5 degrees each
            int angleStep = (int) Math.round(Calculator.calcAngle(startPosition, endPosition) / 22.5);
            // Angles near a full turn round to 16, the same direction as step 0: 355 / 22.5 =
            // 15.78 rounds to 16 and wraps to 0.
            if (angleStep == 16)
                angleStep = 0;
            textureInfo = new TextureInfo(TexturePack.getTexture((effect.getPath() == null ? "throw" : effect.getPath()) + "/" + effect.getFile())
                    , angleStep);
        } else if (effect.getType() == EffectType.direction8_animation) {
            if (endPosition == null)
                return;
            Direction direction = Direction.getDirection(startPosition, endPosition);
            // Eight-way effects use a separate texture per direction, named by appending "_" and
            // the direction name to the file.
            textureInfo = new TextureInfo(
                    TexturePack.getTexture((effect.getPath() == null ? "throw" : effect.getPath()) + "/" + effect.getFile() + "_" + direction.getDirectionName())
                    ,0);

        } else if (effect.getType() == EffectType.animation) {
            // Plain animations default to the "animations" folder; every other type falls back to
            // "throw".
            textureInfo = new TextureInfo(TexturePack.getTexture(
                    (effect.getPath() == null ? "animations" : effect.getPath()) + "/" + effect.getFile())
            );
        } else {
            textureInfo = new TextureInfo(
                    TexturePack.getTexture((effect.getPath() == null ? "throw" : effect.getPath()) + "/" + effect.getFile())
            );
        }
        Icon icon;
        // An effect that stays on an entity is positioned relative to it (center plus the effect
        // offset only), because the icon is added to the entity's own playables below; otherwise
        // the world start position plus offset is used.
        if (startEntity != null && endPosition == null) {
            V2d pos = new V2d();
            if (startEntity.getCenter() != null)
                pos.add(startEntity.getCenter());
            if (effect.getPosition() != null)
                pos.add(effect.getPosition());

            icon = new Icon(ctx, textureInfo, pos);
        } else {
            V2d pos = new V2d(startPosition);
            if (effect.getPosition() != null)
                pos.add(effect.getPosition());

            icon = new Icon(ctx, textureInfo, pos);
        }

        // A positive repeat overrides the spec's time_or_speed. For stationary effects it counts
        // seconds; for moving ones it is passed to the PositionModifier.
        int timeOrSpeed = effect.getTimeOrSpeed();
        if (repeat > 0)
            timeOrSpeed = repeat;

        // Only these two types get an AnimationModifier; its flag is true when timeOrSpeed is
        // positive.
        if (effect.getType() == EffectType.animation ||
                effect.getType() == EffectType.direction8_animation) {
            icon.getSpriteModel().setAnimateModifier(new AnimationModifier(
                    ctx, effect.getFrameTime(),
                    timeOrSpeed > 0)
            );
        }
        if (effect.getSound() != null) {
            ctx.getEffectsManager().playSound(effect.getSound());
        }

        // Moving effects always go on the foreground layer. The callback given to the
        // PositionModifier removes the icon and, for a positive endEffectId, runs the end effect
        // at endPosition with no entity, no end position, no further end effect and no repeat.
        if (endPosition != null) {
            ctx.getLayerManager().getForegroundLayer().addPlayable(icon);
            icon.getSpriteModel().setPositionModifier(
                    new PositionModifier(ctx, endPosition, timeOrSpeed,
                            event -> {
                                ctx.getLayerManager().getForegroundLayer().remove(icon);
                                if (endEffectId > 0) {
                                    runEffect(endEffectId, null, endPosition, null,
                                            -1, 0);
                                }
                                return true;
                            }));
        } else {

            // Placement rule: without an entity, the foreground layer; for background effects, the
            // entity's contained playables; otherwise the entity's foreground. Both removal paths
            // below mirror this choice.
            if (startEntity == null)
                ctx.getLayerManager().getForegroundLayer().addPlayable(icon);
            else if (effect.isBackground())
                startEntity.getContainedPlayables().add(icon);
            else
                startEntity.addForeground(icon);

            // Timed removal: the delay is seconds times 1000 as a long, so 3 becomes 3000 ms.
            if (timeOrSpeed > 0) {
                if (startEntity == null) {
                    ctx.getTaskExecutor().addTask(event -> {
                        ctx.getLayerManager().getForegroundLayer().remove(icon);
                        return true;
                    }, new SpellEndEvent(icon), timeOrSpeed * 1000L);
                } else {
                    ctx.getTaskExecutor().addTask(event -> {
                        if (effect.isBackground())
                            startEntity.getContainedPlayables().remove(icon);
                        else
                            startEntity.getForeGroundPlayables().remove(icon);
                        return true;
                    }, new SpellEndEvent(icon), timeOrSpeed * 1000L);
                }
            } else {
                // Without a time, removal is registered as a frame action keyed at
                // Integer.MAX_VALUE on the icon's animation modifier.
                AnimationModifier animationModifier = (AnimationModifier) icon.getSpriteModel().getAnimationModifier();
                animationModifier.setFrameAction(Integer.MAX_VALUE, () -> {
                    if (startEntity == null)
                        ctx.getLayerManager().getForegroundLayer().remove(icon);
                    else if (effect.isBackground())
                        startEntity.getContainedPlayables().remove(icon);
                    else
                        startEntity.getForeGroundPlayables().remove(icon);
                });
            }
        }

    }

    /**
     * Hands the whole effect to the game listener. The end position is converted to V2f, a
     * positive repeat overrides the lifetime, and an end callback exists only for a positive
     * endEffectId.
     */
    private void runParticles(EffectSpec effect, EntityView startEntity, V2d startPosition, V2d endPosition, int endEffectId, int repeat) {
        ctx.getGameListener().addParticleEffect(
                effect.getFile(),
                effect.getId(),
                startEntity,
                startPosition,
                endPosition != null ? new V2f(endPosition) : null,
                repeat > 0 ? repeat : effect.getTimeOrSpeed(),
                effect.isBackground(),
                endEffectId > 0 ? () -> runEffect(endEffectId, null, endPosition, null,
                        -1, 0) : null);
    }

    /**
     * ctx must be assigned before load, which opens the list through it.
     */
    public EffectsManager(GameContext ctx, float effectsLevel) {
        this.ctx = ctx;
        load(effectsLevel);
    }

    /**
     * Repeating the current level returns at once. A level above 0.5 reads effects.list; 0.5
     * itself and below read effects_low.list.
     */
    public void load(float effectsLevel) {
        if (this.effectsLevel == effectsLevel)
            return;
        this.effectsLevel = effectsLevel;
        BufferedReader br = null;
        try {
            String fileName = effectsLevel > 0.5 ? "effects.list" : "effects_low.list";
            br = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream(
                    fileName)));

            String strLine;

            //Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                // Errors inside one line are logged and that line is skipped while reading
                // continues; a failure to open or read the file reaches the outer catch and ends
                // loading, keeping entries already stored.
                try {
                    String[] line = strLine.split(" ");
                    int id = Integer.parseInt(line[0]);
                    String file = line[1];
                    String name = file;
                    // The type must match an EffectType constant exactly, or the line is rejected.
                    EffectType type = EffectType.valueOf(line[2]);

                    V2d pos = null;
                    String sound = null;
                    int frameTime = 0;
                    int timeOrSpeed = 0;
                    boolean background = false;
                    String path = null;
                    // -1 means no attached effect, the value runEffect checks for.
                    int attachedEffect = -1;
                    float[] matrix = null;
                    for (int i = 3; i < line.length; i++) {
                        String[] pv = line[i].split(":");
                        String param = pv[0];
                        String value = pv[1];
                        switch (param) {
                            case "pos":
                                pos = V2d.fromString(value);
                                break;
                            case "sound":
                                sound = value;
                                break;
                            case "frame_time":
                                frameTime = Integer.parseInt(value);
                                break;
                            case "time_or_speed":
                                timeOrSpeed = Integer.parseInt(value);
                                break;
                            case "background":
                                background = Boolean.parseBoolean(value);
                                break;
                            case "path":
                                path = value;
                                break;
                            case "attached_effect":
                                attachedEffect = Integer.parseInt(value);
                                break;
                            case "name":
                                name = value;
                                break;
                            case "matrix":
                                matrix = TextUtil.parseMatrix(value);
                                break;
                        }
                    }
                    EffectSpec effect = new EffectSpec(id, file, name,
                            type, pos, frameTime,
                            sound, timeOrSpeed, background, path,
                            attachedEffect, matrix);
                    effects.put(id, effect);
                    effectsByName.put(name, effect);
                } catch (Exception e) {
                    L.error("Wrong line " + strLine, e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            L.error("Error loading effects", e);
            e.printStackTrace();
            return;
        } finally {
            IOUtil.closeQuietly(br);
        }
    }

    public Icon createAnimation(String name, EntityView entityView) {
        EffectSpec effect = effectsByName.get(name);
        if (effect != null) {
            if (effect.getType() == EffectType.animation) {
                TexturePack textPack = TexturePack.getTexture("animations/" + effect.getFile(),
                        effect.getMatrix());
                Icon icon = new Icon(ctx, new TextureInfo(textPack),
                        effect.getPosition() != null ? new V2d(effect.getPosition()) : new V2d());
                icon.getSpriteModel().setContainsRelativePositioning(true);
                // Unlike runAnimation, the flag here is true for any nonzero time_or_speed,
                // negative values included.
                AnimationModifier anim = new AnimationModifier(ctx, effect.getFrameTime(),
                        effect.getTimeOrSpeed() != 0);
                // The sound is attached to the animation modifier with -1 rather than played once
                // through playSound.
                if (effect.getSound() != null) {
                    anim.setSound(effect.getSound(), -1);
                }
                icon.getSpriteModel().setAnimateModifier(anim);

                if (entityView != null) {
                    if (effect.isBackground())
                        entityView.add(icon);
                    else
                        entityView.addForeground(icon);
                }

                return icon;
            } else if (effect.getType() == EffectType.particles && entityView != null) {
                // Passes the file, as runAnimation's particle path does, with lifetime 0 and no end
                // callback.
                ctx.getGameListener().addParticleEffect(
                        effect.getFile(), effect.getId(), entityView,
                        effect.getPosition() != null ? new V2d(effect.getPosition()) : new V2d(),
                        null,
                        0,
                        effect.isBackground(),
                        null
                );
            }

        } else
            L.d("wrong animation=" + name);
        return null;
    }
}
