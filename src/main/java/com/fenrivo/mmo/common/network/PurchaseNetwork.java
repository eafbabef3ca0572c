/*
 * Groups the purchase packet classes and lists them in packetTypes, with NotUsed first. The signed
 * data, its signature and the player name all travel as plain strings, and nothing here checks
 * them.
 */
package com.fenrivo.mmo.common.network;

public class PurchaseNetwork {
	public static class NotUsed {
		
	}
	
	public static class PacketPurchaseV2 {
		public String signedData;
		public String signature;
		public String playerName;
		
		public PacketPurchaseV2() {
			
		}
		
		public PacketPurchaseV2(String signedData, String signature, String playerName) {
			this.signedData = signedData;
			this.signature = signature;
			this.playerName = playerName;
		}
	}
	
	public static class PacketPurchaseAccepted {
		
	}
	
	public static class PacketPurchaseDuplicated {
		
	}
	
	public static Class[] packetTypes = { NotUsed.class, PacketPurchaseAccepted.class, PacketPurchaseDuplicated.class,
		PacketPurchaseV2.class };
}
