/*
 * Moves a sprite linearly from its position at attach time to a target over a fixed duration in
 * milliseconds. Each position is derived from the elapsed time rather than from accumulated steps.
 * When a receiver is given, it detaches itself and queues MoveModifierFinishedEvent once the
 * duration passes. Without a receiver it stays attached.
 */
package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class PositionModifier3 implements SpriteModifier {

	private SpriteModel spriteModel;
	private final V2d to;
	private final float time;
	private long startTime;
	private float directionX;
	private float directionY;
	private final V2f startingPos = new V2f();
	private Playable moveFinishedReceiver;
	private GameContext ctx;

	public PositionModifier3(final V2d to, final double time) {
		this.to = new V2d(to);
		this.time = (float) time;
	}

	public PositionModifier3(final V2d to, double time,
			Playable moveFinishedReceiver, GameContext ctx) {
		this.to = new V2d(to);
		// Only this constructor scales the duration by the executor speed; the two-argument form
		// keeps the raw time and has no context.
		time *= ctx.getTaskExecutor().getSpeed();
		this.time = (float) time;
		this.moveFinishedReceiver = moveFinishedReceiver;
		this.ctx = ctx;
	}

	@Override
	public void update() {
		float deltaTime = System.currentTimeMillis() - startTime;
		// Positions keep being written until 1.5 times the duration, so with no receiver the
		// sprite carries on past the target. For example, with time 1000, at 1200 ms it sits 1.2
		// of the way along.
		if (deltaTime <= time * 1.5) {
			float newX = startingPos.getX() + directionX * deltaTime;
			float newY = startingPos.getY() + directionY * deltaTime;
			spriteModel.getPosition().setXY(newX, newY);
		}
		if (deltaTime >= time && moveFinishedReceiver != null) {
			spriteModel.setPositionModifier(null);
			if (ctx.getTaskExecutor() != null) {
				ctx.getTaskExecutor().addTask(moveFinishedReceiver,
						GameEvent.MoveModifierFinishedEvent, 0);
			}
			// Clearing the receiver means the event is queued only once.
			moveFinishedReceiver = null;
		}
	}

	@Override
	public void setSpriteModel(SpriteModel model) {
		spriteModel = model;
		V2f directionVector = new V2f(to);
		startingPos.setXY(model.getPosition());
		directionVector.sub(model.getPosition());
		// Per-millisecond velocity: a distance of 100 over 500 ms gives 0.2.
		directionX = directionVector.getX() / time;
		directionY = directionVector.getY() / time;
		startTime = System.currentTimeMillis();
	}

}
