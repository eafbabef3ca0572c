/*
 * Callback handing received packet information over as a plain Object.
 */
package com.fenrivo.mmo.client;

public interface PacketListener {
    void onReceivePacket(Object information);
}
