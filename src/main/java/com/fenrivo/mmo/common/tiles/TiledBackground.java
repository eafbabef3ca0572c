/*
 * Models a map as a grid of BigTile blocks, each a square of tileSize*bigTileSize pixels. A binary
 * reader and a writer share one layout: a block-size int, width and height ints, then for each
 * column x and each row y a ground byte, a tile count int and five bytes per tile. The update
 * methods raise a refresh flag that stays set until a caller clears it with setRefresh.
 */
package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TiledBackground
{
	private final BigTile[][] bigTiles;
	private final V2d mapTilesSize;
	private final int bigTilePixelsSize;
	private final V2d mapPixelSize;

	/**
	 * Set by either update, even when the position falls outside the grid.
	 */
	private boolean refresh = false;


	public TiledBackground(V2d mapTilesSize, int tileSize, int bigTileSize)
	{
		this.mapTilesSize = mapTilesSize;
		// tileSize 32 and bigTileSize 8 give 256-pixel blocks; a 10x6 grid is then 2560x1536
		// pixels.
		this.bigTilePixelsSize = tileSize * bigTileSize;
		this.mapPixelSize = new ConstantV2d(mapTilesSize.getX() * bigTilePixelsSize, mapTilesSize.getY() * bigTilePixelsSize);
		this.bigTiles = new BigTile[mapTilesSize.getX()][mapTilesSize.getY()];
		for (int x = 0; x < mapTilesSize.getX(); x++)
		{
			for (int y = 0; y < mapTilesSize.getY(); y++)
			{
				bigTiles[x][y] = new BigTile();
				// Block (2,1) with 256-pixel blocks has its pixel origin at (512,256).
				bigTiles[x][y].setMapPos(new V2d(x, y));
				bigTiles[x][y].getPosition().setXY(x * tileSize * bigTileSize, y * tileSize * bigTileSize);
			}
		}
	}

	public static TiledBackground readTiledBackground(InputStream is, final int tileSize, final int bigTileSize)
			throws IOException
	{
		DataInputStream in = new DataInputStream(is);
		try
		{
			// The header int is skipped; the block size comes from the parameters instead.
			in.readInt();
			int width = in.readInt();
			int height = in.readInt();
			TiledBackground tiledBackground = new TiledBackground(new V2d(width, height), tileSize, bigTileSize);
			for (int x = 0; x < tiledBackground.getMapTilesSize().getX(); x++)
			{
				for (int y = 0; y < tiledBackground.getMapTilesSize().getY(); y++)
				{
					BigTile bigTile = tiledBackground.getBigTile(x, y);

					bigTile.setGroundType(in.readByte());
					{
						// The count pre-sizes the list, so a negative count throws
						// IllegalArgumentException.
						int tilesCount = in.readInt();
						ArrayList<Tile> tiles = new ArrayList<Tile>(tilesCount);
						for (int i = 0; i < tilesCount; i++)
						{
							// Tile position is read as two signed bytes, each in -128..127.
							V2d pos = new V2d(in.readByte(), in.readByte());
							byte terrainId = in.readByte();
							byte terrainSubId = in.readByte();
							byte terrainMod = in.readByte();
							tiles.add(new Tile(pos, terrainId, terrainSubId, terrainMod));
						}
						bigTile.setTiles(tiles);
					}
				}
			}
			return tiledBackground;
		} finally
		{
			// Closes the caller's stream on both success and failure.
			IOUtil.closeQuietly(in);
		}
	}

	public static void writeTiledBackground(final String path, final TiledBackground tiledBackground)
			throws IOException
	{
		FileOutputStream os = new FileOutputStream(path);
		DataOutputStream on = new DataOutputStream(os);
		try
		{
			// The write order must match readTiledBackground field for field.
			on.writeInt(tiledBackground.getBigTilePixelsSize());
			on.writeInt(tiledBackground.getMapTilesSize().getX());
			on.writeInt(tiledBackground.getMapTilesSize().getY());
			for (int x = 0; x < tiledBackground.getMapTilesSize().getX(); x++)
			{
				for (int y = 0; y < tiledBackground.getMapTilesSize().getY(); y++)
				{
					BigTile bigTile = tiledBackground.getBigTile(x, y);
					on.writeByte(bigTile.getGroundType());
					{
						on.writeInt(bigTile.getTiles().size());
						for (Tile tile : bigTile.getTiles())
						{
							// writeByte stores only the low 8 bits, so a coordinate of 300 reads
							// back as 44.
							on.writeByte(tile.getPosition().getX());
							on.writeByte(tile.getPosition().getY());
							on.writeByte(tile.getTerrain());
							on.writeByte(tile.getSubtype());
							on.writeByte(tile.getTransformation());
						}
					}
				}
			}
		} finally
		{
			IOUtil.closeQuietly(on);
		}
	}


	public V2d getMapTilesSize()
	{
		return mapTilesSize;
	}


	public BigTile getBigTile(final int x, final int y)
	{
		try
		{
			// Out-of-range or negative coordinates return null instead of throwing, which both
			// update methods depend on.
			return bigTiles[x][y];
		} catch (Exception e)
		{
			return null;
		}
	}


	public int getBigTilePixelsSize()
	{
		return bigTilePixelsSize;
	}

	public V2d getMapPixelSize()
	{
		return mapPixelSize;
	}

	public void updateBigTile(V2d pos, ArrayList<Tile> tiles)
	{
		refresh = true;
		BigTile bigTile = getBigTile(pos.getX(), pos.getY());
		if (bigTile != null)
		{
			bigTile.setTiles(tiles);
		}
	}

	public void updateBigTile(V2d pos, byte ground)
	{
		refresh = true;
		BigTile bigTile = getBigTile(pos.getX(), pos.getY());
		if (bigTile != null)
		{
			bigTile.setGroundType(ground);
		}
	}

	public boolean isRefresh()
	{
		return refresh;
	}

	public void setRefresh(boolean refresh)
	{
		this.refresh = refresh;
	}


}
