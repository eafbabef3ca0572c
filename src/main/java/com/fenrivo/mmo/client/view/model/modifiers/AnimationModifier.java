/*
 * Steps a sprite through its texture frames on a timer, one frame per update() call once enough
 * time has passed. The frame count is read lazily from the sprite's texture info; an optional
 * sound plays at one frame or at each loop restart. An optional callback runs on a chosen frame,
 * and another runs when a finite loop count runs out. setSpriteModel must come before update,
 * setFrameDuration or setLoop, since both advancing and reset write the texture number to the
 * sprite.
 */
package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.util.RandomGenerator;

import java.util.HashMap;

public class AnimationModifier implements SpriteModifier {

	private final GameContext ctx;
	private int frameNumber;
	private long lastFrameTime;
	private boolean stop = false;
	/**
	 * -1 loops forever because the end-of-pass decrement never lands on zero; 1 plays once and
	 * then stops.
	 */
	private int loopCount;
	private int frameDuration;
	private SpriteModel spriteModel;
	private HashMap<String, Integer> sound = null;
	/**
	 * -1 plays the sound on each loop restart; -2 is replaced by the middle frame once the length
	 * is known.
	 */
	private int frameSound = -1;
	/**
	 * -2 becomes the middle frame and Integer.MAX_VALUE becomes the last frame, both resolved in
	 * update once the length is known.
	 */
	private int frameAction = -1;
	private Runnable endRunnable;
	private Runnable frameRunnable;
	private int pauseTime = -1;
	private int length;
	private int frequency = -1;

	public AnimationModifier(final GameContext ctx, final int frame_duration) {
		this(ctx, frame_duration, true);
	}

	public AnimationModifier(final GameContext ctx, final int frame_duration,
			boolean loop) {
		this.ctx = ctx;
		frameDuration = frame_duration;
		loopCount = loop ? -1 : 1;
	}

	public AnimationModifier(final GameContext ctx, final int frame_duration,
			String s, int fs) {
		this.ctx = ctx;
		frameDuration = frame_duration;
		loopCount = -1;
		sound = new HashMap<String, Integer>();
		sound.put(s, 10);
		frameSound = fs;
	}

	@Override
	public void update() {
		// The length is computed only while it is zero, so reset() forces a recount. A texture
		// info length above 1 wins; otherwise the pack's length is used. For example, with length
		// 8, -2 becomes frame 4.
		if (length <= 0 && spriteModel != null
				&& spriteModel.getTextureInfo() != null) {
			if (spriteModel.getTextureInfo().getLength() > 1)
				length = spriteModel.getTextureInfo().getLength();
			else
				length = spriteModel.getTextureInfo().getPack().getLength();
			if (length > 0) {
				if (frameAction == -2)
					frameAction = length / 2;
				else if (frameAction == Integer.MAX_VALUE)
					frameAction = length - 1;
				if (frameSound == -2)
					frameSound = length / 2;
			}
		}

		// The whole cycle time is spread over the frames, so 800 with 8 frames gives 100 per
		// frame. The request waits until the length is known.
		if (frequency != -1) {
			if (length > 0) {
				frameDuration = frequency / length;
				frequency = -1;
			}

		}

		long time = System.currentTimeMillis();
		// The wait scales with the executor speed: a duration of 100 at speed 2 needs 200 ms
		// between frames.
		if (!stop && (time - lastFrameTime >= frameDuration
				* ctx.getTaskExecutor().getSpeed())) {
			lastFrameTime = time;
			frameNumber++;

			if (sound != null && frameSound == frameNumber)
				ctx.getEffectsManager().playSound(
						RandomGenerator.getRandomString(sound));
			// This is evaluated before the wrap below, so it matches the counted frame. The
			// callback runs only after the texture has been set.
			boolean runOnFrame = frameAction == frameNumber
					&& frameRunnable != null;
			// The counter is incremented before it is shown, so with length 4 a pass shows 1, 2, 3
			// and then wraps to 0.
			if (frameNumber >= length) {
				loopCount--;
				if (loopCount == 0) {
					// A finished run holds the last frame instead of frame 0.
					frameNumber = length - 1;
					stop = true;
					if (endRunnable != null)
						endRunnable.run();
				} else {
					if (sound != null && frameSound == -1)
						ctx.getEffectsManager().playSound(
								RandomGenerator.getRandomString(sound));
					frameNumber = 0;
					// Moving lastFrameTime into the future delays the next frame by pauseTime plus
					// the frame duration.
					if (pauseTime > 0)
						lastFrameTime = time + pauseTime;
				}
			}
			spriteModel.setTextureNumber(frameNumber);
			if (runOnFrame)
				frameRunnable.run();
		}
	}

	public void setSound(String s, int fs) {
		sound = new HashMap<String, Integer>();
		sound.put(s, 10);
		frameSound = fs;
	}

	public void setSound(HashMap<String, Integer> s, int fs) {
		sound = s;
		frameSound = fs;
	}

	public void setNullSound() {
		sound = null;
	}

	public void setFrameDuration(final int frameDuration) {
		reset();
		this.frameDuration = frameDuration;
	}

	public void setFrameAction(int number, final Runnable runnable) {
		frameAction = number;
		frameRunnable = runnable;
	}

	public void setEndAction(final Runnable runnable) {
		endRunnable = runnable;
	}

	@Override
	public void setSpriteModel(SpriteModel model) {
		this.spriteModel = model;
	}

	public void setLoop(boolean flag) {
		reset();
		loopCount = flag ? -1 : 1;
	}

	/**
	 * Unlike setLoop, this does not reset the frame or the timer.
	 */
	public void setLoopCount(int lc) {
		loopCount = lc;
	}

	/**
	 * Zeroing length makes the next update re-read the frame count and re-resolve -2 markers.
	 */
	private void reset() {
		length = 0;
		stop = false;
		frameNumber = 0;
		lastFrameTime = System.currentTimeMillis();
		spriteModel.setTextureNumber(0);
	}

	public void stop() {
		stop = true;
	}

	public void setPauseTime(int time) {
		pauseTime = time;
	}

	/**
	 * Runs the end callback without stopping the animation.
	 */
	public void end() {
		if (endRunnable != null)
			endRunnable.run();
	}

	public void setFrameNumber(int fn) {
		frameNumber = fn;
	}
	
	public void updateFrequency(int f){
		frequency = f;
	}

}
