/*
 * Plain data holder for a building's texture number, name and description.
 */
package com.fenrivo.mmo.client;

public class BuildingInfo {
	public int textureNumber;
	public String name;
	public String description;
}
