/*
 * Reads animation definitions from the animations.list asset once, at construction, and turns them
 * into animated icons on request. load() parses each space-separated line into an Animation keyed
 * by its name. createAnimation looks a definition up by name, loads its texture from "animations/"
 * plus that name, and attaches an AnimationModifier built from the frame length, loop flag and
 * sound to the icon's sprite model. A failed load is logged and keeps only the lines parsed before
 * the failure.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Set;

public class AnimationsManager {

	private final GameContext ctx;
	private final HashMap<String, Animation> animations;

	public AnimationsManager(GameContext ctx) {
		animations = new HashMap<String, Animation>();
		this.ctx = ctx;
		// Called after ctx is assigned, because load reads the assets through ctx.
		load();
	}

	private void load() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream("animations.list")));
			String strLine;
			while ((strLine = br.readLine()) != null)   {
				// Tokens 0 to 4 are name, size, length, frame length and position and must all be
				// present; any later tokens are optional flags.
				String[] line = strLine.split(" ");
				String name = line[0];
				V2d size = V2d.fromString(line[1]);
				int length = Integer.parseInt(line[2]);
				int frameLength = Integer.parseInt(line[3]); 
				V2d position = V2d.fromString(line[4]);
				// Looping is the default; only a "noloop" token turns it off, and unknown tokens
				// are ignored.
				boolean loop = true;
				String sound = null;
				for(int i = 5; i < line.length; i++) {
					// A "sound" token without a colon has no param[1], and the resulting exception
					// ends the whole load.
					String param[] = line[i].split(":");
					if(param[0].equals("noloop")) loop = false;
					else if(param[0].equals("sound")) sound = param[1];
				}
				Animation animation = new Animation(name, size, length, frameLength, position, loop, sound);
				// A repeated name replaces the earlier definition.
				animations.put(name, animation);
			}
		} catch (Exception e) {
			// Any parse or read error stops at that line; animations already put in the map stay
			// available.
			L.error("Error loading magic animations", e);
			e.printStackTrace();
		}
		finally {
			IOUtil.closeQuietly(br);
		}
	}

	private Animation getAnimation(String name) {
		return animations.get(name);
	}

	/**
	 * Returns null for a name that was not loaded, so callers must check.
	 */
	public Icon createAnimation(String name) {
		Animation animation = getAnimation(name);
		if(animation != null) {
			TexturePack textPack = TexturePack.getTexture("animations/" + animation.getName());
			Icon icon = new Icon(ctx, new TextureInfo(textPack), new V2d(animation.getPosition()));
			AnimationModifier anim = new AnimationModifier(ctx, animation.getFrameLength(), animation.isLoop());
			if(animation.getSound() != null) {
				anim.setSound(animation.getSound(), -1);
			}
			icon.getSpriteModel().setAnimateModifier(anim);
			return icon;
		}
		return null;
	}

	public Set<String> getAnimations() {
		// This is the map's live key view, not a copy, so removing through it removes the
		// animation.
		return animations.keySet();
	}
	
}
