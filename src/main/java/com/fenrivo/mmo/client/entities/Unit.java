/*
 * Client view for units whose sprite is stacked from a base texture plus composition layers.
 * getTextureInfo fills one shared TextureInfo along two paths. The MMORTS path picks "common/"
 * textures by state, facing and a/b variant. The other path picks per-direction textures and also
 * plays stop sounds and sets attack sounds. setComposition and setColorMatrix rebuild the sprite
 * texture in place. castingSpell starts a looping animation on a standing unit and ends it by
 * letting it finish one last loop.
 */
package com.fenrivo.mmo.client.entities;

import com.fenrivo.mmo.client.EffectsManager;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.SoundDefinitions;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UnitState;
import com.fenrivo.mmo.client.UnitStateDefinitions;
import com.fenrivo.mmo.client.UnitStateReplace;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.RandomGenerator;
import com.fenrivo.mmo.common.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class Unit extends EntityView {

	/**
	 * Ordered layer names. In the Omega path an entry may take the form "name:matrix" to tint that
	 * layer.
	 */
	public ArrayList<String> composition;
	/**
	 * Alternate layer order that the MMORTS path uses for some facings; it is null unless the last
	 * layer was a back or offhand item.
	 */
	public ArrayList<String> composition2;
	/**
	 * Per-unit colour override; when it is null, or while a work type is set, params.colorMatrix
	 * is used instead.
	 */
	private float[] uniqueColorMatrix;

	public Unit(GameContext ctx) {
		super(ctx);
		// One instance is reused by every getTextureInfo call, which reinitialises and refills it
		// rather than allocating a new one.
		textureInfo = new TextureInfo();
	}

	@Override
	public TextureInfo getTextureInfo(UnitState param) {
		return getTextureInfo(param, getDirection());
	}

	/*
	 * unit can be drawn with some units composition
	 */
	public TextureInfo getTextureInfo(UnitState param, Direction dir) {
		Direction direction;
		// Null and O fall back to N, so every texture name gets a real direction.
		if (dir == null || dir.equals(Direction.O))
			direction = Direction.N;
		else
			direction = dir;

		// The cast assumes each state passed in is a UnitStateDefinitions; any other UnitState
		// throws ClassCastException.
		UnitStateDefinitions stateDef = (UnitStateDefinitions) param;

		/*
		 * mmorts code
		 */
		if (GS.isMMORTS()) {
			textureInfo.initTexture(0);
			// Death frames skip back, offhand and weapon layers and use no direction suffix.
			if (param.equals(UnitStateDefinitions.DEATH)) {
				if (composition != null)
					for (String unit : composition)
						if (!unit.contains("/back/") && !unit.contains("/offhand/") && !unit.contains("/weapon/"))
							textureInfo.addTexture(TexturePack.getTexture("common/" + unit + "/death"));
			} else {
				boolean variant = false;
				String state;
				if (param.equals(UnitStateDefinitions.WALK)) {
					state = "walk";
					variant = params.states.contains(UnitStateDefinitions.WALK2);
				} else if (param.equals(UnitStateDefinitions.ATTACK)) {
					state = "attack";
					variant = params.states.contains(UnitStateDefinitions.ATTACK2);
				} else {
					// Other states follow what params supports: stop frames if any, else attack,
					// else walk.
					if (params.states.contains(UnitStateDefinitions.STOP))
						state = "stop";
					else if (params.states.contains(UnitStateDefinitions.ATTACK) || params.states.contains(UnitStateDefinitions.ATTACK2)) {
						state = "attack";
						variant = params.states.contains(UnitStateDefinitions.ATTACK2);
					} else {
						state = "walk";
						variant = params.states.contains(UnitStateDefinitions.WALK2);
					}
				}
				boolean shot = false;
				// A ranged attack (runOnAttack set) uses "shot" and mowing uses "mow". Both drop
				// the a/b suffix, and both select composition2 when it exists.
				if (param.equals(UnitStateDefinitions.ATTACK) && runOnAttack != null) {
					state = "shot";
					shot = true;
				} else if (currentWorkType != null && currentWorkType.name.equals("mowing")) {
					state = "mow";
					shot = true;
				}
				// useA covers direction ids from E through SW, and flip covers SW onward, so SW
				// has both.
				boolean useA = direction.getDirectionId() >= Direction.E.getDirectionId() && direction.getDirectionId() <= Direction.SW.getDirectionId();
				textureInfo.setFlip(direction.getDirectionId() >= Direction.SW.getDirectionId());
				if (composition != null) {
					// composition is used only when not useA and not shot; otherwise composition2
					// is used. For example, with [body, x/back/] the list composition2 is
					// [x/back/, body].
					boolean version = true;
					if (composition2 != null)
						version = !useA && !shot;
					for (String unit : version ? composition : composition2) {
						// For example, entry "k/body" in walk with WALK2 present and useA true
						// gives "common/k/body/walk_a".
						String tex = "common/" + unit + "/" + state;
						if (variant && !shot)
							tex += "_" + (useA ? "a" : "b");
						textureInfo.addTexture(TexturePack.getTexture(tex));
					}
				}
			}
			return textureInfo;
		}

		/*
		 * omega code
		 */
		TexturePack texture;
		// regular stop sounds.
		if (param == UnitStateDefinitions.STOP) {
			// The sound plays on every STOP lookup while the hero is near, and RandomGenerator
			// picks one name from the map.
			HashMap<String, Integer> stopSound = params.sounds.get("stop");
			if (stopSound != null)
				if (isNearHero(position))
					ctx.getEffectsManager().playSound(RandomGenerator.getRandomString(stopSound));
		}

		// Units without stop frames stand using the attack or walk texture for the current
		// direction.
		if (param == UnitStateDefinitions.STOP && !params.states.contains(UnitStateDefinitions.STOP)) {
			if (params.states.contains(UnitStateDefinitions.ATTACK))
				texture = TexturePack.getTexture("attack_" + direction.getDirectionName(), getColorMatrix(), getSpec());
			else
				texture = TexturePack.getTexture("walk_" + direction.getDirectionName(), getColorMatrix(), getSpec());

			textureInfo.setTexture(texture, 0);
		} else if (params.states.contains(stateDef)) {
			String name = stateDef.getName();
			String directionName = direction.getDirectionName();

			if (param == UnitStateDefinitions.STOP && params.states.contains(UnitStateDefinitions.STOP)) {
				if (GS.isOmega()) {
					// The Omega stop texture starts at the frame equal to the direction id. Layers
					// containing "punch" or "blank/" are skipped.
					textureInfo.initTexture(direction.getDirectionId());
					textureInfo.addTexture(TexturePack.getTexture("units/" + params.spec + "/" + name, getColorMatrix()));

					for (int i = 0; composition != null && i < composition.size(); i++) {
						// composition
						if (!composition.get(i).contains("punch") && !composition.get(i).contains("blank/")) {
							// An entry "hat:M" loads units/hat_<state> tinted by
							// TextUtil.parseMatrix(M).
							if (composition.get(i).contains(":")) {
								String[] c = composition.get(i).split(":");
								textureInfo.addTexture(TexturePack.getTexture("units/" + c[0] + "_" + name, TextUtil.parseMatrix(c[1])));
							} else
								textureInfo.addTexture(TexturePack.getTexture("units/" + composition.get(i) + "_" + name));
						}
					}
				} else {
					texture = TexturePack.getTexture(name + "_" + directionName, getColorMatrix(), getSpec());
					textureInfo.setTexture(texture, 0);
				}
			} else {
				// The attack name comes from the last layer: "attack/sword/x" gives "sword", the
				// second-to-last segment. An empty composition gives "punch".
				if (composition != null && stateDef.equals(UnitStateDefinitions.ATTACK)) {
					if (composition.size() > 0) {
						String c = composition.get(composition.size() - 1);
						if (c.startsWith("attack")) {
							String[] t = c.split("/");
							name = t[t.length - 2];
						}
					} else {
						name = "punch";
					}
				}
				// shoot sounds.
				if (GS.isOmega()) {
					// A fresh map replaces params.sounds "attack" on every lookup, so it is empty
					// when nothing matches. currentAttackSound takes priority over punch and gun.
					HashMap<String, Integer> attackSound = new HashMap<String, Integer>();
					if (currentAttackSound != null) {
						attackSound.put(currentAttackSound, 10);
						L.d("attackSound put=" + currentAttackSound);
					} else if (name.equals("punch")) {
						attackSound.put(SoundDefinitions.PUNCH.getName(), 10);
						L.d("attackSound punch");
					} else if (name.equals("gun")) {
						L.d("attackSound gun");
						attackSound.put(SoundDefinitions.SHOT1.getName(), 10);
					}
					params.sounds.put("attack", attackSound);
				}
				// death frames are drawn in only two directions
				if (stateDef.equals(UnitStateDefinitions.DEATH) && GS.isOmega()) {
					// Direction ids up to 3 use NE death frames, and the rest use SW.
					if (direction.getDirectionId() <= 3)
						directionName = Direction.NE.getDirectionName();
					else
						directionName = Direction.SW.getDirectionName();
				}

				if (GS.isOmega()) {
					textureInfo.initTexture(0);
					textureInfo.addTexture(TexturePack.getTexture("units/" + params.spec + "/" + name + "_" + directionName, getColorMatrix()));

					for (int i = 0; composition != null && i < composition.size(); i++) {
						// composition
						if ((stateDef.equals(UnitStateDefinitions.ATTACK) || !composition.get(i).startsWith("attack")) || params.walkWithWeapon) {
							if (!composition.get(i).contains("blank/")) {
								if (composition.get(i).contains(":")) {
									String[] c = composition.get(i).split(":");
									textureInfo.addTexture(TexturePack.getTexture("units/" + c[0] + "_" + name + "_" + directionName, TextUtil.parseMatrix(c[1])));
								} else
									textureInfo.addTexture(TexturePack.getTexture("units/" + composition.get(i) + "_" + name + "_" + directionName));
							}
						}
					}
				} else {
					texture = TexturePack.getTexture(name + "_" + directionName, getColorMatrix(), getSpec());
					textureInfo.setTexture(texture, 0);
				}
			}
		}
		return textureInfo;
	}

	@Override
	public void castingSpell(boolean cast) {
		L.d("casting spell " + cast);
		// Only a standing unit reacts; in any other state the call does nothing.
		if (state == UnitStateDefinitions.STOP) {
			if (cast) {
				// If an animation modifier is already running, it is left as it is and no new cast
				// animation starts.
				if (spriteModel.getAnimationModifier() != null)
					return;
				// Preference order: the unit's own spell frames, then a replacement state whose
				// length overrides the default unless it is -1, then the first two death frames.
				if (params.states.contains(UnitStateDefinitions.SPELL)) {
					TexturePack texture = TexturePack.getTexture("spell_" + getDirection().getDirectionName(), getColorMatrix(), getSpec());
					textureInfo.setTexture(texture, 0);
					spriteModel.setTextureInfo(textureInfo);
					AnimationModifier animationModifier = new AnimationModifier(ctx, 100, true);
					spriteModel.setAnimateModifier(animationModifier);
				} else if (params.stateReplaces.containsKey(UnitStateDefinitions.SPELL)) {
					UnitStateReplace stateReplace = params.stateReplaces.get(UnitStateDefinitions.SPELL);
					TexturePack texture = TexturePack.getTexture(stateReplace.state.getName() + "_" + getDirection().getDirectionName(), getColorMatrix(), getSpec());
					textureInfo.setTexture(texture, 0);
					spriteModel.setTextureInfo(textureInfo);
					int len = params.stateReplaces.get(UnitStateDefinitions.SPELL).length;
					if (len != -1)
						textureInfo.setLength(len);
					AnimationModifier animationModifier = new AnimationModifier(ctx, 150, true);
					spriteModel.setAnimateModifier(animationModifier);
				} else if (params.states.contains(UnitStateDefinitions.DEATH)) {
					// channeling
					TexturePack texture = TexturePack.getTexture("death_" + getDirection().getDirectionName(), getColorMatrix(), getSpec());
					textureInfo.setTexture(texture, 0);
					spriteModel.setTextureInfo(textureInfo);
					textureInfo.setLength(2);
					AnimationModifier animationModifier = new AnimationModifier(ctx, 150, true);
					spriteModel.setAnimateModifier(animationModifier);
				}
				// else do nothing
			} else {
				AnimationModifier animationModifier = (AnimationModifier) spriteModel.getAnimationModifier();
				if (animationModifier != null) {
					// Stopping does not cut the animation short. A loop count of 1 lets it finish;
					// the end action then resets to frame 0, clears itself and the modifier, and
					// forces STOP to restore the standing texture.
					animationModifier.setEndAction(() -> {
						animationModifier.setFrameNumber(0);
						animationModifier.setEndAction(null);
						spriteModel.setAnimateModifier(null);
						forceUnitState(UnitStateDefinitions.STOP, getDirection());
					});
					animationModifier.setLoopCount(1);
				}
			}
		}
	}

	@Override
	public void init(EffectsManager effectsManager) {
		// setComposition refreshes the sprite only if spriteModel is non-null after super.init.
		super.init(effectsManager);
		if (params.composition != null)
			setComposition(params.composition);
	}

	@Override
	public boolean isWoman() {
		return params.woman;
	}

	public void setComposition(ArrayList<String> composition) {
		this.composition = composition;
		this.composition2 = null;

		// In MMORTS the list must not be empty here, because get(size - 1) on an empty list throws
		// IndexOutOfBoundsException.
		if (GS.isMMORTS()) {
			if (composition.get(composition.size() - 1).contains("/back/")) {
				// Back item last: composition keeps it on top, and composition2 moves it to the
				// front; for example, [body, back] becomes [back, body].
				composition2 = new ArrayList<String>(composition);
				composition2.add(0, composition2.remove(composition2.size() - 1));
			} else if (composition.get(composition.size() - 1).contains("/offhand/")) {
				// Offhand item last: composition2 keeps the given order, while the passed list
				// itself is rotated so the offhand comes first. The caller's list is therefore
				// changed.
				composition2 = new ArrayList<String>(composition);
				this.composition.add(0, composition.remove(composition.size() - 1));
			}
		}

		if (spriteModel != null) {
			// The frame is reset to 0 so the new layers start from their first frame.
			spriteModel.setTextureNumber(0);
			spriteModel.setTextureInfo(getTextureInfo(state));
		}
	}

	public ArrayList<String> getComposition() {
		return composition;
	}

	private float[] getColorMatrix() {
		// The override is ignored while currentWorkType is set, so work animations use the params
		// colours.
		if (uniqueColorMatrix != null && currentWorkType == null)
			return uniqueColorMatrix;
		else
			return params.colorMatrix;
	}

	public void setColorMatrix(float[] matrix) {
		uniqueColorMatrix = matrix;
		// The sprite is refreshed only when the new override is actually in use, which means no
		// work type is set.
		if (spriteModel != null && currentWorkType == null) {
			spriteModel.setTextureNumber(0);
			spriteModel.setTextureInfo(getTextureInfo(state));
		}
	}
}
