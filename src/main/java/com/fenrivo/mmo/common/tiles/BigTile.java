/*
 * One block of the background grid: its pixel origin, its grid coordinates, a ground type and the
 * small tiles inside it. The grid coordinates are transient and can be set only from this package.
 */
package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class BigTile
{
	private final V2d position = new V2d();
	private ArrayList<Tile> tiles = new ArrayList<Tile>();
	private byte groundType;
	private transient V2d mapPos;

	public V2d getMapPos()
	{
		return mapPos;
	}

	void setMapPos(V2d mapPos)
	{
		this.mapPos = mapPos;
	}

	public ArrayList<Tile> getTiles()
	{
		return tiles;
	}

	public void setTiles(ArrayList<Tile> tiles)
	{
		this.tiles = tiles;
	}

	public byte getGroundType()
	{
		return groundType;
	}

	public void setGroundType(byte groundType)
	{
		this.groundType = groundType;
	}

	public V2d getPosition()
	{
		return position;
	}
}
