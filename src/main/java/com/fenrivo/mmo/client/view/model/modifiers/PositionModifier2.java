package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

/**
 * Modify one sprite position from actual point to destination point.
 * Will operate "time" milliseconds (scaled by the task executor speed), and after that will notify Playable object.
 * Will change SpriteModel position at each "update()" call with calculated pixels
 * values of movement for elapsed "update()" time.
 */
public class PositionModifier2 implements SpriteModifier {
    /**
     * Copied in the constructor, so later changes to the caller's vector do not move the target.
     */
    private final V2d to;
    private final float time;
    private final V2f startingPos = new V2f();
    private SpriteModel spriteModel;
    private long startTime;
    private float directionX, directionY;
    private Playable moveFinishedReceiver;
    private final GameContext ctx;

    public PositionModifier2(V2d to, double time, GameContext gameContext, Playable moveFinishedReceiver) {
        this.to = new V2d(to);
        // The duration is scaled by the task executor speed, so a speed of 2 doubles how long the
        // move lasts.
        time *= gameContext.getTaskExecutor().getSpeed();

        this.time = (float) time;
        this.moveFinishedReceiver = moveFinishedReceiver;
        this.ctx=gameContext;
    }

    @Override
    public void update() {
        // Elapsed milliseconds since setSpriteModel(), so update() must not run before it.
        float deltaTime = System.currentTimeMillis() - startTime;
        // The finished event is posted once, because the receiver is cleared afterwards. With no
        // receiver the modifier stays attached and keeps the sprite on the target.
        if (deltaTime >= time) {
            spriteModel.getPosition().setXY(to);
            if (moveFinishedReceiver != null) {
                spriteModel.setPositionModifier(null);
                if(ctx.getTaskExecutor()!=null) {
                    ctx.getTaskExecutor().addTask(moveFinishedReceiver,
                            GameEvent.MoveModifierFinishedEvent, 0);
                }
                moveFinishedReceiver = null;
            }
        } else {
            float newX = startingPos.getX() + directionX * deltaTime;
            float newY = startingPos.getY() + directionY * deltaTime;

            // The clamp keeps each axis from passing the target even if the step overshoots. A
            // zero direction takes the else branch and leaves the axis at its start.
            if (directionX > 0) {
                if (newX > to.getX()) {
                    newX = to.getX();
                    L.d("WARN1");
                }
            } else {
                if (newX < to.getX()) {
                    newX = to.getX();
                    L.d("WARN1");
                }
            }

            if (directionY > 0) {
                if (newY > to.getY()) {
                    newY = to.getY();
                    L.d("WARN1");
                }
            } else {
                if (newY < to.getY()) {
                    newY = to.getY();
                    L.d("WARN1");
                }
            }

            spriteModel.getPosition().setXY(newX,newY);
        }
    }

    @Override
    public void setSpriteModel(SpriteModel spriteModel) {
        this.spriteModel = spriteModel;

        V2f directionVector = new V2f(to);
        // The start is copied before the subtraction so it keeps the original position.
        startingPos.setXY(spriteModel.getPosition());

        directionVector.sub(spriteModel.getPosition());
        // Pixels per elapsed millisecond on each axis. The sign follows the direction vector, so
        // update() adds direction * deltaTime to the start.
        directionX = directionVector.getX() / time;
        directionY = directionVector.getY() / time;

        startTime = System.currentTimeMillis();


    }


}
