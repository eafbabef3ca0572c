/*
 * Builds client entity views from one-line text descriptions. parseLine reads the id and the class
 * name, creates that class by reflection with the GameContext, and stores the view by id. loadLine
 * then turns the remaining tokens into an EntityViewParams and hands it to the entity. A class
 * that cannot be created falls back to NotImplementedEntityView, and a malformed option token is
 * logged and skipped without stopping the rest.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.NotImplementedEntityView;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class UnitsViewLoader {
    /**
     * Expects the id, the class name, then the spec and options read by loadLine, all separated by
     * single spaces. A duplicate id replaces the earlier view in the map.
     */
    public static void parseLine(HashMap<Integer, EntityView> entityById, String strLine,
                                 GameContext ctx, ContextMenuListener contextMenuListener) {
        final String[] line = strLine.split(" ");
        EntityView entity = null;
        try {
            String className = line[1];
            // A bare name such as Tree is resolved against the entities package; a dotted name is
            // used as given.
            if (!line[1].contains(".")) {
                className = "com.fenrivo.mmo.client.entities." + className;
            }
            // The class needs a public constructor taking only a GameContext. A missing class or
            // constructor, a missing class-name token, or a failing constructor all land in the
            // catch and leave entity null.
            entity = (EntityView) Class.forName(className)
                    .getConstructor(GameContext.class)
                    .newInstance(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (entity == null) {
            // The fallback gets no listener and no params, only the id set below.
            entity = new NotImplementedEntityView(ctx);
        } else {
            entity.setContextMenuListener(contextMenuListener);
            loadLine(entity, line);
        }
        // The id is parsed outside the try, so a non-numeric first token throws to the caller
        // after the view has been created.
        int id = Integer.parseInt(line[0]);
        entity.setId(id);
        entityById.put(id, entity);
    }

    private static void loadLine(EntityView entity, String[] line) {
        // With fewer than three tokens, setParams is never called.
        if (line.length >= 3) {
            EntityViewParams params = new EntityViewParams();
            String spec = line[2];
            // A plus stands for a space, since spaces separate tokens; e.g. stone+wall becomes
            // stone wall.
            spec = spec.replace("+", " ");
            // Ampersands split the spec into a base and extra composition layers; e.g.
            // body&hat&sword gives spec body and composition [hat, sword].
            if (spec.contains("&")) {
                final String[] specs = spec.split("&");
                params.spec = specs[0];
                params.composition = new ArrayList<>(
                        Arrays.asList(specs).subList(1, specs.length));
            } else
                params.spec = spec;
            if (line.length >= 4) {
                for (int i = 0; i < line.length - 3; i++) {
                    final String param = line[i + 3];
                    // Each option has its own try, so one bad token does not discard the options
                    // parsed before it or those after it.
                    try {
                        final String f[] = param.split(":");
                        // Options with a colon are key:value with optional further fields; keys
                        // are matched case-sensitively, and unknown keys are ignored.
                        if (f.length > 1) {
                            final String name = f[0];
                            final String val = f[1];
                            if ("matrix".equals(name)) {
                                params.colorMatrix = TextUtil.parseMatrix(val);
                            } else if ("scale".equals(name))
                                params.scale = Double.parseDouble(val);
                            else if ("size".equals(name)) {
                                params.viewSize = V2d.fromString(val);
                                params.resize = params.viewSize;
                            } else if ("texture".equals(name)) {
                                // A third field picks the texture number and defaults to 0; e.g.
                                // texture:old+tree:2 gives texture old tree with number 2.
                                final int textureNumber = (f.length > 2) ? Integer
                                        .parseInt(f[2]) : 0;
                                params.texture = val.replaceAll("\\+", " ");
                                params.textureNumber = textureNumber;
                            } else if ("shadow".equals(name)) {
                                final int shadowNumber = (f.length > 2) ? Integer
                                        .parseInt(f[2]) : 0;
                                params.shadow = val.replaceAll("\\+", " ");
                                params.shadowNumber = shadowNumber;
                            } else if ("animation".equals(name))
                                params.animation = val;
                            else if ("center".equals(name))
                                params.center = V2d.fromString(val);
                            else if ("texture_position".equals(name))
                                params.texturePosition = V2d.fromString(val);
                            else if ("click_size".equals(name))
                                params.clickSize = V2d.fromString(val);
                            else if ("hpbar_margin".equals(name)) {
                                params.hpBarMargin = Integer.parseInt(val);
                            } else if ("label_margin".equals(name)) {
                                params.labelMargin = Integer.parseInt(val);
                            } else if ("label_pos".equals(name)) {
                                params.labelPosition = V2d.fromString(val);
                            } else if ("label".equals(name)) {
                                params.label = val;
                            } else if ("name".equals(name)) {
                                params.name = val;
                            } else if ("icon".equals(name)) {
                                // Icon reads the name from the second field, the number from the
                                // third and the position from the fifth. The fourth field is not
                                // read, and fewer than five fields throws into the catch.
                                final String textureName = f[1];
                                final int textureNumber = Integer
                                        .parseInt(f[2]);
                                final V2d texturePosition = V2d
                                        .fromString(f[4]);
                                params.iconTexture = textureName;
                                params.iconTextureNumber = textureNumber;
                                params.iconTexturePosition = texturePosition;
                            } else if ("param".equals(name)) {
                                // Every field after the key is a flag; unknown flags are ignored,
                                // and among the three life bar flags the last one wins.
                                for (int j = 1; j < f.length; j++) {
                                    switch (f[j]) {
                                        case "center_texture":
                                            params.centerTexture = true;
                                            break;
                                        case "nolife":
                                            params.showLifeBar = ShowLifeBar.HIDE;
                                            break;
                                        case "life_not_full":
                                            params.showLifeBar = ShowLifeBar.SHOW_NOT_FULL;
                                            break;
                                        case "life_after_click":
                                            params.showLifeBar = ShowLifeBar.SHOW_AFTER_CLICK;
                                            break;
                                        case "hide_on_minimap":
                                            params.displayOnMiniMap = false;
                                            break;
                                        case "walk_with_weapon":
                                            params.walkWithWeapon = true;
                                            break;
                                    }
                                }
                            } else if ("sounds".equals(name)) {
                                final HashMap<String, Integer> soundsAndChances = new HashMap<>();
                                final String state = f[1];
                                final String sounds[] = f[2].split(",");
                                // With several comma-separated entries, each must be name;chance;
                                // e.g. sounds:walk:step1;30,step2;70 gives {step1=30, step2=70}. A
                                // single entry is taken whole as the sound name, with chance 10.
                                if (sounds.length > 1) {
                                    for (String soundAndChance : sounds) {
                                        String[] s = soundAndChance.split(";");
                                        soundsAndChances.put(s[0], Integer.parseInt(s[1]));
                                    }
                                } else {
                                    soundsAndChances.put(f[2], 10); // default chance
                                }
                                // A later sounds token for the same state replaces the earlier
                                // map.
                                params.sounds.put(state, soundsAndChances);
                            } else if ("pause_time".equals(name))
                                params.pauseTime = Integer.parseInt(val);
                            else if ("frame_length".equals(name))
                                params.frameLength = Integer.parseInt(val);
                            else if ("atlas".equals(name))
                                params.atlasName = val.replaceAll("\\+", " ");
                            else if ("states".equals(name) || "states2".equals(name)) {
                                // states and states2 are handled alike. Each comma-separated entry
                                // is either a state or state;replacement with an optional length;
                                // e.g. walk,attack;attack2;500 adds WALK to the states and maps
                                // ATTACK to ATTACK2 with length 500.
                                final String sts[] = val.split(",");
                                for (String stateStr : sts) {
                                    final String par[] = stateStr.split(";");
                                    // Names are upper-cased and must match an enum constant. An
                                    // unknown name throws, which keeps the entries already read
                                    // from this token and drops the rest.
                                    UnitState state = UnitStateDefinitions
                                            .valueOf(par[0].toUpperCase());
                                    if (par.length == 1)
                                        params.states.add(state);
                                    else {
                                        UnitState replace = UnitStateDefinitions
                                                .valueOf(par[1].toUpperCase());
                                        int length = -1;
                                        if (par.length == 3)
                                            length = Integer.parseInt(par[2]);
                                        params.stateReplaces.put(state, new UnitStateReplace(replace, length));
                                    }
                                }
                            } else if ("life_levels".equals(name)) {
                                params.lifeLevels = Integer.parseInt(val);
                            }
                        } else if ("woman".equals(param)) {
                            params.woman = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Units always get a centered texture, overriding whatever the param flags set.
            if (entity instanceof Unit) {
                params.centerTexture = true;
            }
            entity.setParams(params);
        }
    }
}
