/*
 * Defines the account and login packets: registration, login, password changes, character listing,
 * deletion and commands. Each packet is a plain class with public fields and an empty constructor
 * that leaves them null or zero. Most also have a constructor that sets every field. The
 * packetTypes array gathers every nested packet class and RegisterStatus, along with ArrayList,
 * HashMap, V2d, ServerAddress and MMONetwork.PacketProtocolVersion.
 */
package com.fenrivo.mmo.common.network;

import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class InitialNetwork {
	public static enum RegisterStatus {
		OK, ID_OCCUPIED;
	}
	
	public static class PacketRegisterUserResponse {
		/**
		 * Null when the packet is built with the empty constructor.
		 */
		public RegisterStatus status;
		
		public PacketRegisterUserResponse() {
			
		}
		
		public PacketRegisterUserResponse(RegisterStatus status) {
			this.status = status;
		}
	}
	
	public static class PacketForgotPassword {
		public String loginOrEmail;
		public String lang;
		
		public PacketForgotPassword() {
			
		}
		
		public PacketForgotPassword(String loginOrEmail, String lang) {
			this.loginOrEmail = loginOrEmail;
			this.lang = lang;
		}
	}
	
	public static class PacketChangePassword {
		public String userName;
		public String oldPassword;
		public String newPassword;
		
		public PacketChangePassword() {
			
		}
		
		public PacketChangePassword(String userName, String oldPassword, String newPassword) {
			this.userName = userName;
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}
	}
	
	public static class PacketInitialLogged {
		public ServerAddress serverAddress;
		public String mapName;
		
		public PacketInitialLogged() {
			
		}
		
		public PacketInitialLogged(ServerAddress serverAddress, String mapName) {
			this.serverAddress = serverAddress;
			this.mapName = mapName;
		}
	}
	
	public static class PacketInitialLoginV4 {
		/**
		 * Login data travels as free-form string pairs rather than as fixed fields.
		 */
		public HashMap<String, String> params;
		
		public PacketInitialLoginV4() {
			
		}
		
		public PacketInitialLoginV4(HashMap<String, String> params) {
			this.params = params;
		}
	}
	
	/**
	 * Carries no fields, so its type alone is the whole message, as with PacketClientTooOld and
	 * PacketGetAvailableCharacters.
	 */
	public static class PacketLoginError {
		
	}
	
	public static class PacketClientTooOld {
		
	}
	
	public static class PacketLoginErrorV2 {
		public String message;
		
		public PacketLoginErrorV2() {
			
		}
		
		public PacketLoginErrorV2(String message) {
			this.message = message;
		}
	}
	
	public static class PacketRegisterUserV2 {
		public String id;
		public String pass;
		/**
		 * Zero when the packet is built with the empty constructor.
		 */
		public int characterType;
		public String email;
		
		public PacketRegisterUserV2() {
			
		}
		
		public PacketRegisterUserV2(String id, String pass, int characterType, String email) {
			this.id = id;
			this.pass = pass;
			this.characterType = characterType;
			this.email = email;
		}
	}
	
	public static class PacketRegisterUserV3 {
		public String id;
		public String pass;
		public String race;
		public String look;
		
		public PacketRegisterUserV3() {
			
		}
		
		public PacketRegisterUserV3(String id, String pass, String race, String look) {
			this.id = id;
			this.pass = pass;
			this.race = race;
			this.look = look;
		}
	}
	
	public static class PacketDeleteUser {
		public String id;
		public String pass;
		
		public PacketDeleteUser() {
			
		}
		
		public PacketDeleteUser(String id, String pass) {
			this.id = id;
			this.pass = pass;
		}
	}
	
	public static class PacketCmd {
		public String cmd;
		public String map;
		
		public PacketCmd() {
			
		}
		
		/**
		 * Leaves map null. The two-argument form takes map first, then cmd.
		 */
		public PacketCmd(String cmd) {
			this.cmd = cmd;
		}
		
		public PacketCmd(String map, String cmd) {
			this.map = map;
			this.cmd = cmd;
		}
	}
	
	public static class PacketGetAvailableCharacters {
		
	}
	
	public static class PacketListAvailableCharacters {
		/**
		 * Both collections start empty, so an empty-constructed packet never holds null lists. The
		 * two-argument constructor stores the given references as passed, so they can be null.
		 */
		public HashMap<String, ArrayList<String>> characters = new HashMap<String, ArrayList<String>>();
		public ArrayList<String> racesAvailable = new ArrayList<String>();
		
		public PacketListAvailableCharacters() {
			
		}
		
		public PacketListAvailableCharacters(HashMap<String, ArrayList<String>> characters, ArrayList<String> racesAvailable) {
			this.characters = characters;
			this.racesAvailable = racesAvailable;
		}
	}
	
	/**
	 * ArrayList and HashMap appear here alongside the packets, matching the collection fields that
	 * PacketInitialLoginV4 and PacketListAvailableCharacters carry.
	 */
	public static Class[] packetTypes = { ArrayList.class, V2d.class, ServerAddress.class, RegisterStatus.class,
		PacketLoginErrorV2.class, PacketInitialLogged.class, PacketRegisterUserResponse.class, PacketLoginError.class,
		MMONetwork.PacketProtocolVersion.class, PacketClientTooOld.class, PacketRegisterUserV2.class,
		PacketForgotPassword.class, PacketChangePassword.class, PacketCmd.class, HashMap.class, PacketInitialLoginV4.class,
		PacketGetAvailableCharacters.class, PacketListAvailableCharacters.class, PacketRegisterUserV3.class, PacketDeleteUser.class };
}
