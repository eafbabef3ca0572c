package com.fenrivo.mmo.common.network;

/**
 * Host and port of a game server, sent by the account server (PacketInitialLogged) and on map change.
 */
public class ServerAddress {
	public String address;
	public int port;

	public ServerAddress() {

	}

	public ServerAddress(String address, int port) {
		this.address = address;
		this.port = port;
	}
}
