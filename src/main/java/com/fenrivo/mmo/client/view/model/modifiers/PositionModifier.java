/*
 * Moves a sprite in a straight line toward a target at a constant speed. It adds a step only once
 * the pending motion exceeds one unit on either axis, and it clamps each axis at the target. On
 * arrival it detaches itself from the sprite and queues MoveModifierFinishedEvent for the
 * receiver. setSpriteModel computes the direction and must be called before update.
 */
package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.event.EventReceiver;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class PositionModifier implements SpriteModifier {

	private final GameContext ctx;
	private final V2d to;
	private final EventReceiver moveFinishedReceiver;
	private final float speed;
	private long lastFrameTime;
	private SpriteModel spriteModel;
	private final V2f delta = new V2f();
	private V2f directionVector;

	public PositionModifier(final GameContext ctx, final V2d to,
			final double speed, final EventReceiver moveFinishedReceiver) {
		this.ctx = ctx;
		this.to = to;
		this.moveFinishedReceiver = moveFinishedReceiver;
		this.speed = (float) speed;
	}

	@Override
	public void update() {
		long time = System.currentTimeMillis();
		// Elapsed milliseconds are divided by 85 times the executor speed, so 170 ms at speed 1
		// gives a step of twice the direction vector.
		double deltaTime = (time - lastFrameTime)
				/ (85.0 * ctx.getTaskExecutor().getSpeed());
		delta.setXY(directionVector);
		delta.mul(deltaTime);
		// Small steps return without touching lastFrameTime, so the elapsed time keeps building
		// until a step of more than one unit is due.
		if (!(Math.abs(delta.getX()) > 1 || Math.abs(delta.getY()) > 1))
			return;
		lastFrameTime = time;
		V2f p = spriteModel.getPosition();

		p.add(delta);
		if (directionVector.getX() > 0) {
			if (p.getX() > to.getX())
				p.setX(to.getX());
		} else {
			if (p.getX() < to.getX())
				p.setX(to.getX());
		}

		if (directionVector.getY() > 0) {
			if (p.getY() > to.getY())
				p.setY(to.getY());
		} else {
			if (p.getY() < to.getY())
				p.setY(to.getY());
		}

		// The clamps above make equality exact, so the move ends as soon as either moving axis
		// reaches its target.
		if (directionVector.getX() != 0 && to.getX() == p.getX()
				|| directionVector.getY() != 0 && to.getY() == p.getY()) {
			spriteModel.setPositionModifier(null);
			if (ctx.getTaskExecutor() != null) {
				ctx.getTaskExecutor().addTask(moveFinishedReceiver,
						GameEvent.MoveModifierFinishedEvent, 0);
			}

		}
	}

	@Override
	public void setSpriteModel(SpriteModel model) {
		spriteModel = model;
		directionVector = new V2f(to);
		directionVector.sub(model.getPosition());
		// The direction is scaled to length speed, which makes it the per-unit step that update
		// multiplies by elapsed time.
		directionVector.mul(speed / directionVector.vectorLength());
		lastFrameTime = System.currentTimeMillis();
	}

}
