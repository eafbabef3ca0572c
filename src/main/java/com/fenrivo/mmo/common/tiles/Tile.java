/*
 * One small tile with a position, terrain id, subtype and transformation byte. equals compares
 * position, terrain and subtype but ignores the transformation. hashCode uses only terrain and
 * subtype, which equal tiles always share.
 */
package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.util.V2d;

public class Tile
{
	private V2d position = new V2d();
	private byte terrainId;
	private byte subtype;
	private byte transformation;

	public Tile()
	{

	}

	public Tile(final String tileStr)
	{
		// Expects "terrain.subtype", so "3.12" gives terrain 3 and subtype 12; a part outside
		// -128..127 throws NumberFormatException.
		String[] t = tileStr.split("\\.");
		terrainId = Byte.parseByte(t[0]);
		subtype = Byte.parseByte(t[1]);
	}

	public Tile(byte terrainId, byte subtype)
	{
		this.terrainId = terrainId;
		this.subtype = subtype;
	}

	public Tile(int terrainId, int subtype)
	{
		// The cast keeps the low 8 bits, so 200 becomes -56.
		this.terrainId = (byte) terrainId;
		this.subtype = (byte) subtype;
	}

	public Tile(V2d position, byte terrainId, byte subtype)
	{
		super();
		this.position = position;
		this.terrainId = terrainId;
		this.subtype = subtype;
	}

	public Tile(V2d position, byte terrainId, byte subtype, byte rotation)
	{
		super();
		this.position = position;
		this.terrainId = terrainId;
		this.subtype = subtype;
		this.transformation = rotation;
	}

	public void replace(byte terrainId, byte subtype)
	{
		this.terrainId = terrainId;
		this.subtype = subtype;
	}

	public V2d getPosition()
	{
		return position;
	}

	public byte getTerrain()
	{
		return terrainId;
	}

	public byte getSubtype()
	{
		return subtype;
	}

	public int getTransformation()
	{
		// Widens the stored byte to int, so stored values above 127 come back negative.
		return transformation;
	}

	public void setTransformation(byte transformation)
	{
		this.transformation = transformation;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Tile)
		{
			Tile t = (Tile) obj;
			return getPosition().equals(t.position) && t.getTerrain() == getTerrain() && t.getSubtype() == getSubtype();
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Terrain 3 with subtype 12 gives 3012.
		return terrainId * 1000 + subtype;
	}

	public void setSubtype(byte subtype)
	{
		this.subtype = subtype;
	}

	public boolean isTheSameType(Tile tile)
	{
		// Unlike equals, ignores position.
		return tile.getTerrain() == getTerrain() && tile.getSubtype() == getSubtype();
	}
}
