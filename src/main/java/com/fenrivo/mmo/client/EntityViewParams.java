/*
 * Plain holder of the display settings for one entity type: size, scale, labels, textures, icon,
 * shadow, sounds, unit states and life-bar mode. It has no behaviour, and each field keeps its
 * initial value until something assigns it.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class EntityViewParams {
    public String spec;
    public V2d viewSize = ConstantV2d.V32;
	public double scale = 1;
	public ArrayList<String> composition;
	/**
	 * Read from ClientGS.settings when the object is built, so settings must be loaded before any
	 * instance is created.
	 */
	public int hpBarMargin = ClientGS.settings.HP_BAR_VCENTER;
	public String label;
	public String name;
	public int labelMargin;
	public V2d labelPosition = new V2d();
	public int labelColor;
	public boolean centerTexture = false;
	public V2d center;
	public V2d texturePosition;
	/**
	 * The choice between SHOW_NOT_FULL and SHOW is made from GS.isMMORTS() when each instance is
	 * built.
	 */
	public ShowLifeBar showLifeBar = GS.isMMORTS() ? ShowLifeBar.SHOW_NOT_FULL : ShowLifeBar.SHOW;
	public boolean displayOnMiniMap = true;
	public V2d clickSize;
	public boolean walkWithWeapon;
	public HashMap<String, HashMap<String, Integer>> sounds = new HashMap<>();
	public boolean woman = false;
	public float[] colorMatrix = null;
	public HashSet<UnitState> states = new HashSet<>();
	public HashMap<UnitState, UnitStateReplace> stateReplaces = new HashMap<>();
	public V2d resize;
	/**
	 * Defaults to -1, the same as frameLength.
	 */
	public int pauseTime = -1;
	public String texture;
	public String shadow;
	public int shadowNumber;
	public int textureNumber;
	public String iconTexture;
	public int iconTextureNumber;
	public V2d iconTexturePosition;
	public String atlasName;
	public String animation;
	public int frameLength = -1;
	public int lifeLevels;
}
