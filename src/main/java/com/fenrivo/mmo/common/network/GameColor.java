package com.fenrivo.mmo.common.network;

/**
 * Colour of a light, carried by PacketEntityLight and PacketPointLight.
 */
public class GameColor {
	public float R;
	public float G;
	public float B;
	public float alpha;

	public GameColor() {

	}
}
