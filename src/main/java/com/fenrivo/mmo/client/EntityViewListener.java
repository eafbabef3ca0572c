/*
 * Callback interface for entity views and packet listeners to reach the client. It lets them send
 * packets, register and unregister listeners by packet class, read or replace the hero, and query
 * map size, hero distance and level.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.common.util.V2d;

public interface EntityViewListener {
	void onChooseBuildingPosition(int buildingId);

    void sendPacket(Object packet);

	void onChangeWeapon(int weaponId, int pos);
	
    Unit getHero();

    void setHero(Unit hero);
    
    EntityView getEntity(int entityId);

	boolean closeForeground();

    void registerPacketListener(Class packetType, PacketListener packetListener);

    void unregisterPacketListener(PacketListener packetListener);

	int getCapacity();

    V2d getMapPixelSize();

    boolean isNearHero(V2d entityPosition);
    
    void openMessageInput(String initialText);

	int getLevel();

}
