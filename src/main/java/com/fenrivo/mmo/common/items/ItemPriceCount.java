package com.fenrivo.mmo.common.items;

/**
 * An item of a player's shop: its id, price and count (PacketRefreshShopItems).
 */
public class ItemPriceCount {
	public int itemId;
	public int price;
	public int count;

	public ItemPriceCount() {

	}
}
