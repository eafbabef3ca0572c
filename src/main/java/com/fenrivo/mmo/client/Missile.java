/*
 * Builds a client-side projectile sprite that flies from a shooter toward a target. The
 * constructor works out start and end points from the two sprite positions plus any center
 * offsets. It then picks a compass direction and chooses a texture by missile type: angle-indexed
 * frames for arrows, per-direction textures for thrown and spell missiles. Finally it registers
 * itself on the foreground layer and attaches a position modifier moving it at the given speed,
 * plus a looping animation for some types.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.model.modifiers.PositionModifier;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.MissileType;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.V2d;

public class Missile extends Playable
{
  private final EntityView target;
  private final MissileType type;
  private Direction direction;

  public Missile(GameContext gameContext, EntityView shooter, EntityView target, int missileSpeed, MissileType type)
  {
    super(gameContext);
    this.target = target;
    this.type = type;
    V2d from = new V2d(shooter.getSpriteModel().getPosition().toV2d());
    if (shooter.getCenter() != null)
      from.add(shooter.getCenter());
    V2d destination = new V2d(target.getSpriteModel().getPosition().toV2d());
    if (target.getCenter() != null)
      destination.add(target.getCenter());
    // The direction comes from the raw center points, before the start point is pushed outward
    // below.
    direction = Direction.getDirection(from, destination);
    V2d shooterSize = shooter.getSpriteModel().getTextureInfo() != null ? shooter.getSpriteModel().getRequestedSize() : shooter.getViewSize();
    // Shifts the start a quarter of the shooter's size along the direction vector, so the missile
    // leaves from off the shooter's center. The size is the requested sprite size when a texture
    // is set, otherwise the view size.
    from.add(V2d.mul(direction.getVector(), V2d.div(shooterSize, 4)));
    TextureInfo textureInfo;
    if (type == MissileType.ARROW || type == MissileType.FIRE_ARROW)
    {
      // Treats the angle as degrees split into sixteen 22.5-degree steps; for example 350 / 22.5 =
      // 15.56 rounds to 16, which the next line wraps to frame 0.
      int angleStep = (int) Math.round(Calculator.calcAngle(from, destination) / 22.5d);
      if (angleStep == 16)
        angleStep = 0;
      textureInfo = new TextureInfo(type == MissileType.ARROW ? RpgPack.ARROW : RpgPack.FIRE_ARROW, angleStep);
    }
    else if (type == MissileType.CANON)
      textureInfo = new TextureInfo(RpgPack.MISSILES);
    else if (type == MissileType.FISH || type == MissileType.KNIFE || type == MissileType.AXE)
    {
      // Knives use one fixed texture; fish and axes look up a name built from the lowercased type
      // and the direction name.
      if (type == MissileType.KNIFE)
        textureInfo = new TextureInfo(RpgPack.KNIFE);
      else
        textureInfo = new TextureInfo(TexturePack.getTexture("throw/" + type.toString().toLowerCase() + "_" + direction.getDirectionName()));
    }
    else if (type == MissileType.ICE || type == MissileType.MAGIC)
    {
      direction = Direction.getDirection(from, destination);
      textureInfo = new TextureInfo(TexturePack.getTexture("throw/ice_" + direction.getDirectionName()));
    }
    else
      if (GS.isAlphaOrOmega())
        textureInfo = new TextureInfo(RpgPack.MISSILES);
      else
      {
        direction = Direction.getDirection(from, destination);
        textureInfo = new TextureInfo(TexturePack.getTexture("throw/fireball_" + direction.getDirectionName()));
      }

    spriteModel = new SpriteModel(textureInfo, new V2d(from));
    ctx.getLayerManager().getForegroundLayer().addPlayable(this);
    spriteModel.setPositionModifier(new PositionModifier(ctx, destination, missileSpeed, this));

    // Spell types loop animation at 50 and thrown weapons at 100; arrows, cannon and any other
    // type get no animation modifier.
    if (type == MissileType.MAGIC || type == MissileType.ICE || type == MissileType.FIRE)
      spriteModel.setAnimateModifier(new AnimationModifier(ctx, 50, true));
    else if (type == MissileType.FISH || type == MissileType.KNIFE || type == MissileType.AXE)
      spriteModel.setAnimateModifier(new AnimationModifier(ctx, 100, true));
  }

  @Override
  public boolean onEvent(Event event)
  {
    // Returns false for every event.
    return false;
  }

  public Direction getDirection()
  {
    return direction;
  }
}
