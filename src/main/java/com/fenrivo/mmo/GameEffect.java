/*
 * Drives one pooled particle effect that either follows an entity, stays at a fixed point, or
 * travels toward a destination. The constructor places and starts the effect. For travelling
 * effects it also precomputes a step vector for every 85 ms. Then update is called repeatedly to
 * move or re-anchor the effect and to end it. A travelling effect ends when it reaches the
 * destination on either moving axis: its duration is set to zero and the finished callback runs
 * once. An effect attached to an entity is also stopped when the entity no longer reports its id.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.common.util.V2f;

public class GameEffect {
    private final ParticleEffectPool.PooledEffect particleEffect;
    private V2f position;
    private V2f destination;
    private final Runnable finished;
    private long lastFrameTime;
    private V2f directionVector;
    private final V2f delta = new V2f();
    private final EntityView entity;
    private final int id;
    private float timeDelta;
    private boolean ended;

    /**
     * timeOrSpeed is a speed when a destination is given and a duration otherwise.
     */
    public GameEffect(ParticleEffectPool.PooledEffect particleEffect, int id, EntityView entity, V2f position, V2f destination, int timeOrSpeed, Runnable finished) {
        this.particleEffect = particleEffect;
        this.id = id;
        this.entity = entity;
        this.position = position;

        // When an entity is given, it overrides the position argument. The start is a new vector
        // built from the sprite position and offset by the entity's center.
        if (entity != null) {
            this.position = new V2f(entity.getSpriteModel().getPosition());
            if (entity.getCenter() != null) {
                this.position.add(entity.getCenter());
            }
        }
        particleEffect.setPosition(this.position.getX(), this.position.getY());

        this.destination = destination;
        this.finished = finished;

        // The step vector points from the start to the destination and has length timeOrSpeed. For
        // example, start (0,0), destination (30,40) and speed 10 give length 50, scaled by 10/50
        // to (6,8).
        if (destination != null) {
            this.directionVector = new V2f(destination);
            directionVector.sub(this.position);
            directionVector.mul(timeOrSpeed / directionVector.vectorLength());
            lastFrameTime = System.currentTimeMillis();
        }
        particleEffect.start();
        // With no destination, only a positive timeOrSpeed sets the run time. Zero or less leaves
        // the duration as loaded.
        if (destination == null && timeOrSpeed > 0) {
            particleEffect.setDuration(timeOrSpeed);
        }
    }

    public void update() {
        if (ended)
            return;
        if (this.destination != null) {
            long time = System.currentTimeMillis();
            long deltaTime = time - lastFrameTime;

            // The step is scaled by elapsed milliseconds over 85, so 170 ms since the last move
            // applies twice directionVector.
            double multiplier = deltaTime / (double) 85;
            delta.setXY(directionVector);
            delta.mul(multiplier);

            // Movement is applied only once it exceeds one unit on some axis. lastFrameTime is
            // reset only then, so small deltas keep growing over several frames instead of being
            // dropped.
            if (Math.abs(delta.getX()) > 1 || Math.abs(delta.getY()) > 1) {
                lastFrameTime = time;

                // nextPosition is the same object as position, so this moves the stored position
                // in place. Each axis is then clamped so the effect cannot overshoot the
                // destination.
                V2f nextPosition = position;
                nextPosition.add(delta);
                if (directionVector.getX() > 0) {
                    if (nextPosition.getX() > destination.getX()) {
                        nextPosition.setX(destination.getX());
                    }
                } else {
                    if (nextPosition.getX() < destination.getX()) {
                        nextPosition.setX(destination.getX());
                    }
                }
                if (directionVector.getY() > 0) {
                    if (nextPosition.getY() > destination.getY()) {
                        nextPosition.setY(destination.getY());
                    }
                } else {
                    if (nextPosition.getY() < destination.getY()) {
                        nextPosition.setY(destination.getY());
                    }
                }
                // Reaching the destination on either moving axis ends the effect. Clearing
                // destination and setting ended stops later updates, and ended is set before the
                // callback runs.
                if ((directionVector.getX() != 0 && destination.getX() == nextPosition.getX())
                        || (directionVector.getY() != 0 && destination.getY() == nextPosition.getY())) {
                    destination = null;
                    particleEffect.setDuration(0);
                    ended = true;
                    if (finished != null) {
                        finished.run();
                    }
                }
                particleEffect.setPosition(nextPosition.getX(), nextPosition.getY());
            }
        } else {
            // Without a destination, the effect is re-anchored to the entity's current center on
            // every update, or kept at its fixed position.
            if (entity != null) {
                position.setXY(entity.getSpriteModel().getPosition());
                if (entity.getCenter() != null) {
                    position.add(entity.getCenter());
                }
            }
            particleEffect.setPosition(position.getX(), position.getY());

        }
        // When the entity no longer lists this effect's id, zero duration stops the emitters.
        if (entity != null && !entity.hasEffect(id)) {
            particleEffect.setDuration(0);
        }
    }

    public ParticleEffectPool.PooledEffect getParticleEffect() {
        return particleEffect;
    }

    public V2f getPosition() {
        return position;
    }

    /**
     * Only removes the id from the entity; it does not free the pooled effect.
     */
    public void finish() {
        if (entity != null) {
            entity.removeEffect(id);
        }
    }

    /**
     * Sums frame time until clearTimeDelta resets it to zero.
     */
    public void addTimeDelta(float timeDelta) {
        this.timeDelta += timeDelta;
    }

    public void clearTimeDelta() {
        timeDelta = 0.0f;
    }

    public float getTimeDelta() {
        return timeDelta;
    }
}
