/*
 * Defines plain message objects for a network protocol. Each nested static class holds public
 * fields, an empty no-argument constructor and, in most cases, a constructor that fills every
 * field from its arguments. The static packetTypes array lists these message classes together with
 * the value and container types their fields carry. Most constructors store the references they
 * are given, so a list passed in stays shared with the caller. A few constructors compute what
 * they store: PacketEffect packs three codes into one long, the backpack packets clamp free space
 * at zero, PacketOutfit joins strings with "$", PacketPlayersList creates empty companion
 * collections, and PacketItemAction narrows its action to a byte.
 */
package com.fenrivo.mmo.common.network;

import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.WeaponType;
import com.fenrivo.mmo.common.items.ItemPriceCount;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The outer class has no instance state of its own; it groups packetTypes and the nested message
 * classes. The nested classes are static, so each can be created with new MMONetwork.PacketX(...)
 * without any MMONetwork instance.
 */
public class MMONetwork {

	/**
	 * Besides the message classes, the array holds the types that appear inside their fields:
	 * ArrayList and HashMap for collections, float[] for the values of PacketPlayersList.colors,
	 * and V2d, Direction, WeaponType, Sentence, GameColor, ServerAddress, CraftedItem, SkillLevel,
	 * Tile, BigTile and ItemPriceCount for field values. The field is public, static and not
	 * final, so any code can reassign it or overwrite an entry. Each class's index is its
	 * position, so inserting an entry in the middle moves every later class to a new index.
	 */
	public static Class[] packetTypes = new Class[] {
			ArrayList.class,
			V2d.class,
			Direction.class,
			WeaponType.class,
			Sentence.class,
			ServerAddress.class,
			PacketRequestInfo.class,
			PacketInformations.class,
			PacketLoginPacket.class,
			GameColor.class,
			PacketMoveHero.class,
			PacketEntityLight.class,
			PacketAttackHero.class,
			PacketPointLight.class,
			PacketOpenTextInput.class,
			PacketServerSettings.class,
			PacketDropItems.class,
			PacketEffect.class,
			PacketEditMode.class,
			PacketActiveElements.class,
			PacketEditEntity.class,
			PacketCheckItem.class,
			PacketItemValid.class,
			PacketPlayerAttributes.class,
			PacketConversation.class,
			PacketConversationFinished.class,
			PacketLogged.class,
			PacketChangeMap.class,
			PacketChatMsg.class,
			PacketCommand.class,
			PacketSetAnimationFrequency.class,
			PacketNotification.class,
			PacketStopCastingSpell.class,
			NotUsed8.class,
			PacketChangedMana.class,
			PacketChangedMaxMana.class,
			PacketAddToolboxItem.class,
			PacketRemoveToolboxItem.class,
			PacketAuthorizationFailed.class,
			PacketBackpackSize.class,
			PacketClickedMapPoint.class,
			PacketProtocolVersion.class,
			PacketShowOnTheMap.class,
			PacketFriends.class,
			PacketPlayerItems.class,
			PacketQuestLog.class,
			PacketClanCreate.class,
			PacketClanMemberRankChange.class,
			PacketClanBuild.class,
			PacketTranslate.class,
			PacketUseSkill.class,
			PacketAvailableSkills.class,
			PacketSkillsReady.class,
			PacketConversationCancelled.class,
			PacketChatMsgColored.class,
			HashMap.class,
			CraftedItem.class,
			PacketCraftList.class,
			NotUsed4.class,
			PacketClanBuildingItems.class,
			PacketCheckValidBuildPosition.class,
			PacketValidBuildPosition.class,
			PacketFollowerCommand.class,
			PacketClanGold.class,
			PacketClanFullName.class,
			PacketClanMembers.class,
			PacketCurrentWeapon.class,
			PacketAvailableSkins.class,
			PacketBackpackCapacity.class,
			PacketNewClanBuildingInfo.class,
			PacketClanAllies.class,
			PacketAddLevelPoints.class,
			SkillLevel.class,
			PacketSkillsLevels.class,
			PacketGetSkills.class,
			PacketCreateEntityV3.class,
			PacketEntitySetTargetV3.class,
			PacketMoveEntityV2.class,
			PacketStopEntityV2.class,
			PacketAttackEntityV2.class,
			PacketRemoveEntityV2.class,
			PacketDeathEntityV2.class,
			PacketChangeLifeV2.class,
			PacketChestEnterV2.class,
			PacketQuestReadyV2.class,
			NotUsed3.class,
			PacketClanNameV2.class,
			PacketUnSelectPVPV2.class,
			PacketChangeEntitySpeedV2.class,
			PacketCastingSpellV2.class,
			PacketLevelChangeV2.class,
			PacketStartWorkingV2.class,
			PacketGetInfoV2.class,
			PacketQuestLevelV2.class,
			PacketSpecialCharactersEntityV2.class,
			PacketFollowerCommandV2.class,
			PacketClanBuildingUpgradeV2.class,
			PacketOpenCraftV2.class,
			NotUsed6.class,
			PacketPlayerStats.class,
			PacketGetPlayerStats.class,
			PacketMessageNotification.class,
			PacketClearGravepack.class,
			Tile.class,
			PacketUpdateTails.class,
			PacketOutfit.class,
			PacketSecondWeapon.class,
			PacketSwapWeapon.class, 
			PacketCurrentAmmo.class,
			PacketRefreshBackpackItemsV2.class,
			PacketClanGoldAddV2.class,
			PacketValidBuildPositionV2.class,
			PacketChangeTextureV3.class,
			PacketGetContextMenu.class,
			PacketContextMenu.class,
			PacketBuildingInfoV4.class,
			PacketPlayerParameters.class,
			PacketRefreshBackpackItemsV3.class,
			PacketEnterShopV3.class,
			PacketWorld.class,
			PacketScavengeItem.class,
			PacketBackpackItemsV3.class,
			PacketUpdatePlayerLife.class,
			PacketPerkCooldown.class,
			PacketClientSettings.class,
			PacketPerks.class,
			PacketLearnPerk.class,
			PacketShowStateIcon.class,
			PacketEnablePerk.class,
			PacketLifeParameters.class,
			PacketContexPoint.class,
			PacketCraftItemV2.class,
			PacketPlaySoundFile.class,
			PacketCloudedMaps.class,
			NotUsed2.class,
			PacketMultiTrade.class,
			PacketMultiTradeOffer.class,
			PacketMultiTradeAccept.class,
			PacketAFKCheck.class,
			PacketAFKAnswer.class,
			PacketUpdateGround.class,
			PacketStartCastSpell.class,
			PacketEndCastSpell.class,
			PacketItemAction.class,
			PacketQuestPoint.class,
			PacketEntityInfoV2.class,
			PacketLabelColorV3.class,
			BigTile.class,
			PacketUpdateBigTiles.class,
			PacketAvailableBuildings.class,
			PacketBuildingInfoV5.class,
			PacketRefreshShopItems.class,
			ItemPriceCount.class,
			PacketManageShop.class,
			PacketHouseGold.class,
			PacketEntityDefinition.class,
			PacketItemDefinition.class,
			PacketCreateList.class,
			PacketShadows.class,
			float[].class,
			PacketPlayersList.class,
			PacketPlayerItemsAndInfo.class,
			PacketBuyItem.class,
			PacketSellItem.class
	};
	
	/**
	 * Pairs an entity's uniqueId with a texture number, and the constructor takes them in field
	 * order. Built empty, both stay 0.
	 */
	public static class PacketChangeTextureV3 {
		public int uniqueId;
		public int textureNumber;
		
		/**
		 * Like every packet here, this constructor sets nothing: ints stay 0, booleans false and
		 * references null, except where a field has its own initializer. Code that builds a packet
		 * this way must assign the public fields itself.
		 */
		public PacketChangeTextureV3() {
			
		}
		
		public PacketChangeTextureV3(int uniqueId, int textureNumber) {
			this.uniqueId = uniqueId;
			this.textureNumber = textureNumber;
		}
	}

	/**
	 * Carries only a spellId, exactly like PacketEndCastSpell. The receiver tells start from end
	 * by the class alone, so the two must not be merged into one type.
	 */
	public static class PacketStartCastSpell {
		public int spellId;
		
		public PacketStartCastSpell() {
			
		}
		
		public PacketStartCastSpell(int spellId) {
			this.spellId = spellId;
		}
	}
	
	public static class PacketEndCastSpell {
		public int spellId;
		
		public PacketEndCastSpell() {
			
		}
		
		public PacketEndCastSpell(int spellId) {
			this.spellId = spellId;
		}
	}
	
	/**
	 * Holds the entire quest log as a single String rather than a list. With the empty
	 * constructor, questLog is null, not an empty string.
	 */
	public static class PacketQuestLog {
		public String questLog;
		public PacketQuestLog() {
			
		}
		
		public PacketQuestLog(String questLog) {
			this.questLog = questLog;
		}
	}
	
	public static class PacketEffect {
		/**
		 * Holds up to three 16-bit effect codes packed by the six-argument constructor, or any
		 * value passed whole to the four-argument one. Both constructors write the same field, so
		 * the stored long does not record which one filled it.
		 */
		public long effects;
		/**
		 * The V2d object is stored by reference, not copied. Later changes by the caller to that
		 * V2d show up in the packet.
		 */
		public V2d startPositionOrEntity;
		public V2d endPositionOrEntity;
		public int repeat;
		
		public PacketEffect() {
			
		}
		
		//3 effects less than short
		public PacketEffect(long startEffect, long moveEffect, long endEffect, V2d startPositionOrEntity, V2d endPositionOrEntity, int repeat) {
			// The codes are laid out as start in bits 32 and up, move in bits 16–31, and end in
			// bits 0–15. Example: start=3, move=2, end=1 gives 3<<32 = 12884901888, 2<<16 =
			// 131072, and 1, so effects = 12885032961. A move or end value of 65536 or more spills
			// into the next slot and merges with it through the OR. A negative argument sets every
			// bit above its slot.
			this.effects = (startEffect << 32) | (moveEffect << 16) | endEffect;
			this.startPositionOrEntity = startPositionOrEntity;
			this.endPositionOrEntity = endPositionOrEntity;
			this.repeat = repeat;
		}
		
		//larger than short
		public PacketEffect(long effects, V2d startPositionOrEntity, V2d endPositionOrEntity, int repeat) {
			// The value is stored unchanged, so callers can pass codes that do not fit the 16-bit
			// layout, or a layout built elsewhere.
			this.effects = effects;
			this.startPositionOrEntity = startPositionOrEntity;
			this.endPositionOrEntity = endPositionOrEntity;
			this.repeat = repeat;
		}
	}
	
	//MESSAGES
	public static class PacketRequestInfo {
		/**
		 * The request kind is a bare int; nothing here limits its range.
		 */
		public int requestType;
		public PacketRequestInfo() {
			
		}
		
		public PacketRequestInfo(int requestType) {
			this.requestType = requestType;
		}
	}
	
	/**
	 * Identifies the entity by uniqueId, as the other V2 and V3 entity packets do. The target
	 * position is a V2d reference shared with the caller.
	 */
	public static class PacketMoveEntityV2 {
		
		public int uniqueId;
		
		public V2d position;
		
		public PacketMoveEntityV2() {
			
		}
		
		public PacketMoveEntityV2(int uniqueId, V2d position) {
			this.uniqueId = uniqueId;
			this.position = position;
		}
	}
	
	/**
	 * The three lists are stored as given. Nothing here checks that they are non-null or that
	 * their sizes match.
	 */
	public static class PacketCreateList {
		public ArrayList<Integer> ids;
		public ArrayList<V2d> positions;
		public ArrayList<Integer> uniqueIds;
		
		public PacketCreateList() {
			
		}
		
		public PacketCreateList(ArrayList<Integer> ids, ArrayList<V2d> positions, ArrayList<Integer> uniqueIds) {
			this.ids = ids;
			this.positions = positions;
			this.uniqueIds = uniqueIds;
		}
	}
	
	/**
	 * Carries one free-form text String, which stays null when the packet is built empty.
	 */
	public static class PacketInformations {
		public String txt;
		public PacketInformations() {
			
		}
		
		public PacketInformations(String txt) {
			this.txt = txt;
		}
	}
	
	/**
	 * entityId is a boxed Integer, so it can be null, unlike the int fields, which default to 0.
	 */
	public static class PacketCreateEntityV3 {
		
		public Integer entityId;
		
		public V2d position;
		
		public int life;
		
		public int speed;
		
		public String label;
		
		public int type;
		
		public int uniqueId;
		
		public PacketCreateEntityV3() {
			
		}
		
		/**
		 * Argument order differs from field order: type comes second. Example: new
		 * PacketCreateEntityV3(7, 2, pos, 100, 5, "x", 42) gives entityId 7, type 2, life 100,
		 * speed 5, label "x" and uniqueId 42.
		 */
		public PacketCreateEntityV3(Integer entityId, int type, V2d position, int life, int speed, String label, int uniqueId) {
			this.entityId = entityId;
			this.position = position;
			this.life = life;
			this.speed = speed;
			this.label = label;
			this.type = type;
			this.uniqueId = uniqueId;
		}
	}
	
	/**
	 * The skin ids go out as one list reference; an empty list and null are different states for
	 * whatever reads it.
	 */
	public static class PacketAvailableSkins {
		public ArrayList<Integer> skinIds;
		
		public PacketAvailableSkins() {
			
		}
		
		public PacketAvailableSkins(ArrayList<Integer> skinIds) {
			this.skinIds = skinIds;
		}
	}
	
	public static class PacketLoginPacket {
		/**
		 * Both strings are declared on one line and stored exactly as passed; no trimming or
		 * checking happens here.
		 */
		public String id, pass;
		public PacketLoginPacket() {
			
		}
		
		public PacketLoginPacket(String id, String pass) {
			this.id = id;
			this.pass = pass;
		}
	}
	
	/**
	 * Holds the text to prefill; null with the empty constructor.
	 */
	public static class PacketOpenTextInput {
		public String initialText;
		
		public PacketOpenTextInput() {
			
		}
		
		public PacketOpenTextInput(String initialText) {
			this.initialText = initialText;
		}
	}
	
	/**
	 * Only the entity's uniqueId is sent; any position has to come from an earlier move packet.
	 */
	public static class PacketStopEntityV2 {
		
		public int uniqueId;
		
		public PacketStopEntityV2() {
			
		}
		
		public PacketStopEntityV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	/**
	 * Attaches light to an entity by uniqueId. distance is a float, and color is a GameColor
	 * reference stored without copying.
	 */
	public static class PacketEntityLight {
		
		public int uniqueId;
		
		public float distance;
		
		public GameColor color;
		
		public PacketEntityLight() {
			
		}
		
		public PacketEntityLight(int uniqueId, float distance, GameColor color) {
			this.uniqueId = uniqueId;
			this.distance = distance;
			this.color = color;
		}
	}
	
	/**
	 * Same light data as PacketEntityLight, but anchored at a V2d position instead of an entity
	 * id.
	 */
	public static class PacketPointLight {
		
		public V2d position;
		
		public float distance;
		
		public GameColor color;
		
		public PacketPointLight() {
			
		}
		
		public PacketPointLight(V2d position, float distance, GameColor color) {
			this.position = position;
			this.distance = distance;
			this.color = color;
		}
	}
	
	public static class PacketAttackEntityV2 {

		public Direction direction;
		
		public int uniqueId;
		
		public PacketAttackEntityV2() {
			
		}
		
		/**
		 * Takes uniqueId first and direction second, the reverse of the field declaration order.
		 */
		public PacketAttackEntityV2(int uniqueId, Direction direction) {
			this.uniqueId = uniqueId;
			this.direction = direction;
		}
	}
	
	/**
	 * Has no fields and no explicit constructor; Java's implicit no-argument constructor builds
	 * it, and only its class carries meaning.
	 */
	public static class PacketAttackHero {
		
	}

	/**
	 * Direction is a reference type, so an empty-built packet has a null direction that the reader
	 * must handle.
	 */
	public static class PacketMoveHero {
		
		public Direction direction;
		
		public PacketMoveHero() {
			
		}
		
		public PacketMoveHero(Direction direction) {
			this.direction = direction;
		}
	}
	
	/**
	 * Like PacketDeathEntityV2, it carries only a uniqueId, so the two differ only by class.
	 */
	public static class PacketRemoveEntityV2 {
		
		public int uniqueId;
		
		public PacketRemoveEntityV2() {
			
		}
		
		public PacketRemoveEntityV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	/**
	 * Sends a single item id, unlike PacketItemValid, which adds a list of Boolean results to the
	 * id.
	 */
	public static class PacketCheckItem {
		public int itemId;
		
		public PacketCheckItem() {
			
		}
		
		public PacketCheckItem(int itemId) {
			this.itemId = itemId;
		}
	}
	
	public static class PacketDeathEntityV2 {
		
		public int uniqueId;
		
		public PacketDeathEntityV2() {
			
		}
		
		public PacketDeathEntityV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	/**
	 * All settings travel in one String; any structure inside it is up to the code that writes and
	 * parses it.
	 */
	public static class PacketServerSettings {
		public String settings;
		
		public PacketServerSettings() {
			
		}
		
		public PacketServerSettings(String settings) {
			this.settings = settings;
		}
	}
	
	public static class PacketChangeLifeV2 {
		public int life;
		public int uniqueId;
		
		public PacketChangeLifeV2() {
			
		}
		
		/**
		 * Takes uniqueId before life, although life is declared first.
		 */
		public PacketChangeLifeV2(int uniqueId, int life) {
			this.uniqueId = uniqueId;
			this.life = life;
		}
	}
	
	public static class PacketDropItems {
		
		/**
		 * The initializer gives an empty-built packet a non-null empty list. The one-argument
		 * constructor replaces it with the caller's list, which can be null.
		 */
		public ArrayList<Integer> items = new ArrayList<>();
		
		public PacketDropItems() {
			
		}
		
		public PacketDropItems(ArrayList<Integer> items) {
			this.items = items;
		}
	}
	
	public static class PacketEditMode {
		
		/**
		 * Maps String keys to lists of Integer ids, which is why both HashMap and ArrayList appear
		 * in packetTypes.
		 */
		public HashMap<String, ArrayList<Integer>> unitTypes;
		
		public PacketEditMode() {
			
		}
		
		public PacketEditMode(HashMap<String, ArrayList<Integer>> unitTypes) {
			this.unitTypes = unitTypes;
		}
	}
	
	/**
	 * The two String lists are independent and neither is checked for null.
	 */
	public static class PacketActiveElements {
		
		public ArrayList<String> activeElements;
		
		public ArrayList<String> spawns;
		
		public PacketActiveElements() {
			
		}
		
		public PacketActiveElements(ArrayList<String> activeElements, ArrayList<String> spawns) {
			this.activeElements = activeElements;
			this.spawns = spawns;
		}
	}
	
	public static class PacketBackpackItemsV3 {
		
		/**
		 * This list and unitItems start empty when the packet is built with no arguments, but
		 * attributes stays null.
		 */
		public ArrayList<Integer> items = new ArrayList<>();
		
		public ArrayList<Integer> unitItems = new ArrayList<>();
		
		public long gold;
		
		public int level;
		
		public int life;
		
		public int maxLife;
		
		public int xp;
		
		public int xpLevel;
		
		public WeaponType weaponType;
		
		public int levelPoints;
		
		public ArrayList<Integer> attributes;
		
		public PacketBackpackItemsV3() {
			
		}
		
		/**
		 * Argument order is items, unitItems, gold, level, weaponType, life, maxLife, xp, xpLevel,
		 * levelPoints, attributes, which is not the declaration order. Example: swapping life and
		 * xp at a call site compiles without error because both are ints.
		 */
		public PacketBackpackItemsV3(ArrayList<Integer> items, ArrayList<Integer> unitItems, long gold, int level, WeaponType weaponType, int life, int maxLife, int xp, int xpLevel, int levelPoints, ArrayList<Integer> attributes) {
			this.items = items;
			this.unitItems = unitItems;
			this.gold = gold;
			this.level = level;
			this.xp = xp;
			this.xpLevel = xpLevel;
			this.life = life;
			this.maxLife = maxLife;
			this.weaponType = weaponType;
			this.attributes = attributes;
			this.levelPoints = levelPoints;
		}
	}
	
	
	
	/**
	 * Has no fields, so only its class identifies it.
	 */
	public static class PacketOpenBackpack {
		
	}
	
	public static class PacketEnterShopV3 {
		
		public ArrayList<Integer> backpackItems;
		
		public long gold;
		
		public ArrayList<Integer> shopItems;
		
		public ArrayList<Integer> backpackPrices;
		
		public ArrayList<Integer> shopPrices;
		
		public int backpackSpace;
		
		public PacketEnterShopV3() {
			
		}
		
		/**
		 * gold and backpackSpace come between backpackItems and the three shop lists, unlike the
		 * field order. All four lists are stored by reference.
		 */
		public PacketEnterShopV3(ArrayList<Integer> backpackItems, long gold, int backpackSpace, ArrayList<Integer> shopItems, ArrayList<Integer> backpackPrices, ArrayList<Integer> shopPrices) {
			this.backpackItems = backpackItems;
			this.gold = gold;
			this.backpackSpace = backpackSpace;
			this.shopItems = shopItems;
			this.backpackPrices = backpackPrices;
			this.shopPrices = shopPrices;
		}
	}
	
	public static class PacketItemValid {
		
		public int itemId;
		
		/**
		 * Elements are boxed Boolean, so the list may hold null as well as true and false.
		 */
		public ArrayList<Boolean> valid;
		
		public PacketItemValid() {
			
		}
		
		public PacketItemValid(int itemId, ArrayList<Boolean> valid) {
			this.itemId = itemId;
			this.valid = valid;
		}
	}
	
	/**
	 * Ties a list of item ids to one entity uniqueId. Built empty, both the id and the list are
	 * unset.
	 */
	public static class PacketChestEnterV2 {
		
		public int uniqueId;
		
		public ArrayList<Integer> items;
		
		public PacketChestEnterV2() {
			
		}
		
		public PacketChestEnterV2(int uniqueId, ArrayList<Integer> items) {
			this.uniqueId = uniqueId;
			this.items = items;
		}
	}
	
	public static class PacketPlayerAttributes {
		
		/**
		 * The attribute values are positional ints in one list; this class gives no names to their
		 * positions.
		 */
		public ArrayList<Integer> attributes;
		
		public PacketPlayerAttributes() {
			
		}
		
		public PacketPlayerAttributes(ArrayList<Integer> attributes) {
			this.attributes = attributes;
		}
	}
	
	public static class PacketQuestReadyV2 {
		
		public boolean ready;
		
		public int uniqueId;
		
		public PacketQuestReadyV2() {
			
		}
		
		/**
		 * Takes uniqueId first, then the flag, the reverse of the field order.
		 */
		public PacketQuestReadyV2(int uniqueId, boolean ready) {
			this.uniqueId = uniqueId;
			this.ready = ready;
		}
	}
	
	public static class PacketConversation {
		
		/**
		 * Holds Sentence objects, one of the helper types listed in packetTypes.
		 */
		public ArrayList<Sentence> sentences;
		
		public PacketConversation() {
			
		}
		
		public PacketConversation(ArrayList<Sentence> sentences) {
			this.sentences = sentences;
		}
	}
	
	
	/**
	 * Carries no data; its class alone marks the end of a conversation.
	 */
	public static class PacketConversationFinished {
		
	}
	
	public static class PacketLogged {
		
		/**
		 * The single map name is null when the packet is built empty.
		 */
		public String mapName;
		
		public PacketLogged() {
			
		}
		
		public PacketLogged(String mapName) {
			this.mapName = mapName;
		}
	}
	
	public static class PacketChangeMap {
		
		/**
		 * Bundles a ServerAddress with a map name; both are references and either may be null.
		 */
		public ServerAddress serverAddress;
		
		public String mapName;
		
		public PacketChangeMap() {
			
		}
		
		public PacketChangeMap(ServerAddress serverAddress, String mapName) {
			this.serverAddress = serverAddress;
			this.mapName = mapName;
		}
	}
	
	public static class PacketChatMsg {
		public String id;
		public String msg;
		public PacketChatMsg() {
			
		}
		
		/**
		 * This form leaves id null and sets only msg, so readers must allow a missing id.
		 */
		public PacketChatMsg(String msg) {
			this.msg = msg;
		}
		
		public PacketChatMsg(String id, String msg) {
			this.id = id;
			this.msg = msg;
		}
	}
	
	public static class PacketCommand {
		/**
		 * The command is one raw String; nothing here splits or checks it.
		 */
		public String cmd;
		public PacketCommand() {
			
		}
		
		public PacketCommand(String cmd) {
			this.cmd = cmd;
		}
	}
	
	/**
	 * Links one entity to another by uniqueId and adds a missile type. All three are ints, so an
	 * empty build reads as ids 0.
	 */
	public static class PacketEntitySetTargetV3 {
		
		public int uniqueId;
		
		public int targetUniqueId;
		
		public int missileType;
		
		public PacketEntitySetTargetV3() {
			
		}
		
		public PacketEntitySetTargetV3(int uniqueId, int targetUniqueId, int missileType) {
			this.uniqueId = uniqueId;
			this.targetUniqueId = targetUniqueId;
			this.missileType = missileType;
		}
	}
	
	public static class PacketNotification {
		
		/**
		 * A single notification String, null if the packet is built empty.
		 */
		public String notification;
		
		public PacketNotification() {
			
		}
		
		public PacketNotification(String notification) {
			this.notification = notification;
		}
	}
	
	public static class PacketItemAction {
		
		/**
		 * Stored as a byte to keep the field small, while the constructor accepts an int.
		 */
		public byte actionId;
		
		public int itemId;
		
		public int itemIdx;
		
		public int count;
		
		public PacketItemAction() {
			
		}
		
		public PacketItemAction(int actionId, int itemId, int itemIdx, int count) {
			// The cast keeps only the low 8 bits. Example: 5 stays 5, 200 becomes -56, and 256
			// becomes 0. Action ids must stay within -128..127 to survive unchanged.
			this.actionId = (byte) actionId;
			this.itemId = itemId;
			this.itemIdx = itemIdx;
			this.count = count;
		}
	}
	
	/**
	 * Current and maximum mana travel in separate packets, so one can change without resending the
	 * other.
	 */
	public static class PacketChangedMana {
		public int mana;
		
		public PacketChangedMana() {
			
		}
		
		public PacketChangedMana(int mana) {
			this.mana = mana;
		}
	}
	
	public static class PacketChangedMaxMana {
		public int maxMana;
		
		public PacketChangedMaxMana() {
			
		}
		
		public PacketChangedMaxMana(int maxMana) {
			this.maxMana = maxMana;
		}
	}
	
	/**
	 * Adding and removing toolbox items use two classes with the same single itemId, distinguished
	 * only by class.
	 */
	public static class PacketAddToolboxItem {
		public int itemId;
		
		public PacketAddToolboxItem() {
			
		}
		
		public PacketAddToolboxItem(int itemId) {
			this.itemId = itemId;
		}
	}
	
	public static class PacketRemoveToolboxItem {
		public int itemId;
		
		public PacketRemoveToolboxItem() {
			
		}
		
		public PacketRemoveToolboxItem(int itemId) {
			this.itemId = itemId;
		}
	}
	
	/**
	 * Has no fields; its arrival alone is the message.
	 */
	public static class PacketAuthorizationFailed {
		
	}
	
	public static class PacketBackpackSize {
		public int freeSpace;
		
		public PacketBackpackSize() {
			
		}
		
		public PacketBackpackSize(int freeSpace) {
			// Negative input is clamped to zero. Example: -3 gives 0 and 5 gives 5. Only this
			// constructor clamps; a packet built empty and assigned directly can hold any int.
			this.freeSpace = Math.max(freeSpace, 0);
		}
	}
	
	public static class PacketClickedMapPoint {
		/**
		 * The point is a V2d reference shared with whoever built the packet.
		 */
		public V2d mapPoint;
		
		public PacketClickedMapPoint() {
			
		}
		
		public PacketClickedMapPoint(V2d mapPoint) {
			this.mapPoint = mapPoint;
		}
	}
	
	public static class PacketProtocolVersion {
		/**
		 * The version number is stored as given; comparing it with another version is left to the
		 * receiver.
		 */
		public int version;
		
		public PacketProtocolVersion() {
			
		}
		
		public PacketProtocolVersion(int version) {
			this.version = version;
		}
	}
	
	public static class PacketLabelColorV3 {
		
		public int color;
		
		public int borderColor;
		
		public int uniqueId;
		
		public PacketLabelColorV3() {
			
		}
		
		/**
		 * Takes uniqueId first, then color and borderColor. Colors are plain ints rather than
		 * GameColor objects.
		 */
		public PacketLabelColorV3(int uniqueId, int color, int borderColor) {
			this.color = color;
			this.borderColor = borderColor;
			this.uniqueId = uniqueId;
		}
	}
	
	public static class PacketClanNameV2 {
		
		public String name;
		
		public int uniqueId;
		
		public PacketClanNameV2() {
			
		}
		
		/**
		 * Argument order is (uniqueId, name), the reverse of the field order.
		 */
		public PacketClanNameV2(int uniqueId, String name) {
			this.name = name;
			this.uniqueId = uniqueId;
		}
	}
	
	public static class PacketShowOnTheMap {
		public String label;
		public String mapName;
		public V2d position;
		public int type;
		public PacketShowOnTheMap() {
			
		}
		
		/**
		 * Stores a label, map name, position and int type together. Only type is a primitive, so
		 * the three others can be null.
		 */
		public PacketShowOnTheMap(String label, String mapName, V2d position, int type) {
			this.label = label;
			this.mapName = mapName;
			this.position = position;
			this.type = type;
		}
	}
	
	/**
	 * Friend names travel as a list of Strings, by reference.
	 */
	public static class PacketFriends {
		
		public ArrayList<String> friends;
		
		public PacketFriends() {
			
		}
		
		public PacketFriends(ArrayList<String> friends) {
			this.friends = friends;
		}
	}
	
	public static class PacketPlayerItems {
		
		public ArrayList<Integer> items;
		
		public PacketPlayerItems() {
			
		}
		
		public PacketPlayerItems(ArrayList<Integer> items) {
			this.items = items;
		}
	}

	/**
	 * Extends the PacketPlayerItems payload with one info String sent alongside the same item
	 * list.
	 */
	public static class PacketPlayerItemsAndInfo {
		
		public ArrayList<Integer> items;
		
		public String info;
		
		public PacketPlayerItemsAndInfo() {
			
		}
		
		public PacketPlayerItemsAndInfo(ArrayList<Integer> items, String info) {
			this.items = items;
			this.info = info;
		}
	}
	
	/**
	 * Only the uniqueId travels; the class itself says what happens to it.
	 */
	public static class PacketUnSelectPVPV2 {
		
		public int uniqueId;
		
		public PacketUnSelectPVPV2() {
			
		}
		
		public PacketUnSelectPVPV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	public static class PacketChangeEntitySpeedV2 {
		
		public int speed;
		
		public int uniqueId;
		
		public PacketChangeEntitySpeedV2() {
			
		}
		
		/**
		 * Takes uniqueId before speed, the reverse of the field order.
		 */
		public PacketChangeEntitySpeedV2(int uniqueId, int speed) {
			this.uniqueId = uniqueId;
			this.speed = speed;
		}
	}
	
	
	/**
	 * Carries an entity uniqueId, whereas PacketStartCastSpell carries a spellId. The two ints
	 * mean different things despite the similar names.
	 */
	public static class PacketCastingSpellV2 {
		
		public int uniqueId;
		
		public PacketCastingSpellV2() {
			
		}
		
		public PacketCastingSpellV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	/**
	 * Carries the uniqueId of the entity whose casting stops.
	 */
	public static class PacketStopCastingSpell {
		
		public int uniqueId;
		
		public PacketStopCastingSpell() {
			
		}
		
		public PacketStopCastingSpell(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	/**
	 * Holds two names for one clan, both as plain Strings stored without checks.
	 */
	public static class PacketClanCreate {
		public String shortName;
		public String fullName;
		public PacketClanCreate() {
			
		}
		
		public PacketClanCreate(String shortName, String fullName) {
			this.shortName = shortName;
			this.fullName = fullName;
		}
	}
	
	/**
	 * Identifies the member by name, not by uniqueId, and gives the new rank as an int.
	 */
	public static class PacketClanMemberRankChange {
		public String member;
		public int rank;

		public PacketClanMemberRankChange() {
			
		}
		
		public PacketClanMemberRankChange(String member, int rank) {
			this.member = member;
			this.rank = rank;
		}
	}
	
	public static class PacketClanGoldAddV2 {
		
		/**
		 * Gold is a long here and in the other gold packets, so amounts above the int range fit.
		 */
		public long gold;

		public PacketClanGoldAddV2() {
			
		}
		
		public PacketClanGoldAddV2(long gold) {
			this.gold = gold;
		}
	}
	
	/**
	 * Pairs a building id with a V2d position; PacketCheckValidBuildPosition carries the same two
	 * fields.
	 */
	public static class PacketClanBuild {
		
		public int buildingId;
		
		public V2d position;

		public PacketClanBuild() {
			
		}
		
		public PacketClanBuild(int buildingId, V2d position) {
			this.buildingId = buildingId;
			this.position = position;
		}
	}
	
	/**
	 * Names the building by its uniqueId rather than its buildingId.
	 */
	public static class PacketClanBuildingUpgradeV2 {
		
		public int uniqueId;

		public PacketClanBuildingUpgradeV2() {
			
		}
		
		public PacketClanBuildingUpgradeV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	public static class PacketLevelChangeV2 {
		
		public int level;
		
		public int uniqueId;
		
		public PacketLevelChangeV2() {
			
		}
		
		/**
		 * Takes uniqueId before level, the reverse of the field order.
		 */
		public PacketLevelChangeV2(int uniqueId, int level) {
			this.uniqueId = uniqueId;
			this.level = level;
		}
	}
	
	
	/**
	 * Sends a single skill id; PacketAvailableSkills sends the full list of ids.
	 */
	public static class PacketUseSkill {
		
		public int skillId;
		
		public PacketUseSkill() {
			
		}
		
		public PacketUseSkill(int skillId) {
			this.skillId = skillId;
		}
	}
	
	public static class PacketAvailableSkills {
		
		public ArrayList<Integer> availableSkills;
		
		public PacketAvailableSkills() {
			
		}
		
		public PacketAvailableSkills(ArrayList<Integer> availableSkills) {
			this.availableSkills = availableSkills;
		}
	}
	
	
	/**
	 * Has no fields; it signals by class alone.
	 */
	public static class PacketSkillsReady {
		
	}
	
	/**
	 * Has no fields, so its class is the whole message.
	 */
	public static class PacketConversationCancelled {
		
	}
	
	public static class PacketChatMsgColored {
		public String id;
		public String msg;
		public int color;
		
		public PacketChatMsgColored() {
			
		}
		
		/**
		 * This form sets only msg; id stays null and color stays 0.
		 */
		public PacketChatMsgColored(String msg) {
			this.msg = msg;
		}
		
		public PacketChatMsgColored(String id, String msg, int color) {
			this.id = id;
			this.msg = msg;
			this.color = color;
		}
	}
	
	public static class PacketStartWorkingV2 {
		
		public int uniqueId;
		
		public int workType;
		
		public Direction direction;
		
		public PacketStartWorkingV2() {
			
		}
		
		/**
		 * Combines the entity uniqueId, an int work kind and a Direction, stored in that order.
		 */
		public PacketStartWorkingV2(int uniqueId, int workType, Direction direction) {
			this.uniqueId = uniqueId;
			this.workType = workType;
			this.direction = direction;
		}
	}
	
	/**
	 * Carries only the uniqueId of the thing being opened.
	 */
	public static class PacketOpenCraftV2 {
		public int uniqueId;
		public PacketOpenCraftV2() {
			
		}
		
		public PacketOpenCraftV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	public static class PacketCraftList {
		
		/**
		 * Unlike backpackItems below, this list has no initializer and is null after an empty
		 * build.
		 */
		public ArrayList<CraftedItem> craftedItems;
		
		public ArrayList<Integer> backpackItems = new ArrayList<>(); 
		
		public PacketCraftList() {
			
		}
		
		public PacketCraftList(ArrayList<CraftedItem> craftedItems, ArrayList<Integer> backpackItems) {
			this.craftedItems = craftedItems;
			this.backpackItems = backpackItems;
		}
	}
	
	/**
	 * Pairs an item id with an int variant; an empty build yields item 0, variant 0.
	 */
	public static class PacketCraftItemV2 {
		
		public int itemId;
		
		public int variant;

		public PacketCraftItemV2() {
			
		}
		
		public PacketCraftItemV2(int itemId, int variant) {
			this.itemId = itemId;
			this.variant = variant;
		}
	}
	
	public static class PacketClanBuildingItems {
		
		public ArrayList<Integer> items;

		public ArrayList<Integer> backpackItems;

		/**
		 * The storage limit is a plain int, not checked against the size of items.
		 */
		public int buildingMaxStorage;

		public PacketClanBuildingItems() {
			
		}
		
		public PacketClanBuildingItems(ArrayList<Integer> items, ArrayList<Integer> backpackItems, int buildingMaxStorage) {
			this.items = items;
			this.backpackItems = backpackItems;
			this.buildingMaxStorage = buildingMaxStorage;
		}
	}
	
	/**
	 * Request side: building id and position, answered by one of the ValidBuildPosition packets.
	 */
	public static class PacketCheckValidBuildPosition {
		
		public int buildingId;
		
		public V2d position;

		public PacketCheckValidBuildPosition() {
			
		}
		
		public PacketCheckValidBuildPosition(int buildingId, V2d position) {
			this.buildingId = buildingId;
			this.position = position;
		}
	}
	
	/**
	 * Carries only the yes/no result. The V2 class adds an adjusted position and a size.
	 */
	public static class PacketValidBuildPosition {
		
		public boolean valid;

		public PacketValidBuildPosition() {
			
		}
		
		public PacketValidBuildPosition(boolean valid) {
			this.valid = valid;
		}
	}
	
	/**
	 * An empty build leaves valid false and both V2d fields null.
	 */
	public static class PacketValidBuildPositionV2 {
		
		public boolean valid;

		public V2d adjustedPos;
		
		public V2d size;
		
		public PacketValidBuildPositionV2() {
			
		}
		
		public PacketValidBuildPositionV2(boolean valid, V2d adjustedPos, V2d size) {
			this.valid = valid;
			this.adjustedPos = adjustedPos;
			this.size = size;
		}
	}
	
	/**
	 * Items default to an empty list and gold to 0 when built empty. The constructor replaces the
	 * list with the caller's.
	 */
	public static class PacketRefreshBackpackItemsV2 {
		
		public ArrayList<Integer> items = new ArrayList<>();
		
		public long gold;
		
		public PacketRefreshBackpackItemsV2() {
			
		}
		
		public PacketRefreshBackpackItemsV2(ArrayList<Integer> items, long gold) {
			this.items = items;
			this.gold = gold;
		}
	}
	
	/**
	 * Adds a prices list to the V2 fields. prices has no initializer, so it is null after an empty
	 * build, while items is not.
	 */
	public static class PacketRefreshBackpackItemsV3 {
		
		public ArrayList<Integer> items = new ArrayList<>();
		
		public long gold;
		
		public ArrayList<Integer> prices;
		
		public PacketRefreshBackpackItemsV3() {
			
		}
		
		public PacketRefreshBackpackItemsV3(ArrayList<Integer> items, long gold, ArrayList<Integer> prices) {
			this.items = items;
			this.gold = gold;
			this.prices = prices;
		}
	}
	
	public static class PacketRefreshShopItems {
		
		/**
		 * Only items has an initializer; prices is null unless the constructor or caller sets it.
		 */
		public ArrayList<Integer> items = new ArrayList<>();
		
		public ArrayList<Integer> prices;
		
		public PacketRefreshShopItems() {
			
		}
		
		public PacketRefreshShopItems(ArrayList<Integer> items, ArrayList<Integer> prices) {
			this.items = items;
			this.prices = prices;
		}
	}
	
	/**
	 * Targets a V2d position, whereas PacketFollowerCommandV2 targets an entity uniqueId with the
	 * same int command field.
	 */
	public static class PacketFollowerCommand {
		
		public V2d position;
		
		public int command;
		
		public PacketFollowerCommand() {
			
		}
		
		public PacketFollowerCommand(V2d position, int command) {
			this.position = position;
			this.command = command;
		}
	}
	
	public static class PacketFollowerCommandV2 {
		
		public int uniqueId;
		
		public int command;
		
		public PacketFollowerCommandV2() {
			
		}
		
		public PacketFollowerCommandV2(int uniqueId, int command) {
			this.uniqueId = uniqueId;
			this.command = command;
		}
	}
	
	/**
	 * Asks about one entity by uniqueId.
	 */
	public static class PacketGetInfoV2 {
		
		public int uniqueId;
		
		public PacketGetInfoV2() {
			
		}
		
		public PacketGetInfoV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	/**
	 * Names the clan as a String and carries a long gold total.
	 */
	public static class PacketClanGold {
		public String clanName;
		public long gold;
		
		public PacketClanGold() {
			
		}
		
		public PacketClanGold(String clanName, long gold) {
			this.clanName = clanName;
			this.gold = gold;
		}
	}
	
	/**
	 * Maps a clan name to its full name; both are Strings.
	 */
	public static class PacketClanFullName {
		public String clanName;
		public String fullName;
		
		public PacketClanFullName() {
			
		}
		
		public PacketClanFullName(String clanName, String fullName) {
			this.clanName = clanName;
			this.fullName = fullName;
		}
	}
	
	/**
	 * Members and ranks are separate lists; nothing here checks that their lengths match or that
	 * either is non-null.
	 */
	public static class PacketClanMembers {
		public String clanName;
		public ArrayList<String> members;
		public ArrayList<Integer> ranks;

		public PacketClanMembers() {
			
		}
		
		public PacketClanMembers(String clanName, ArrayList<String> members, ArrayList<Integer> ranks) {
			this.clanName = clanName;
			this.members = members;
			this.ranks = ranks;
		}
	}
	
	/**
	 * The primary and second weapon use two classes with the same single weaponId field.
	 */
	public static class PacketCurrentWeapon {
		
		public int weaponId;
		
		public PacketCurrentWeapon() {
			
		}
		
		public PacketCurrentWeapon(int weaponId) {
			this.weaponId = weaponId;
		}
	}
	
	public static class PacketSecondWeapon {
		
		public int weaponId;
		
		public PacketSecondWeapon() {
			
		}
		
		public PacketSecondWeapon(int weaponId) {
			this.weaponId = weaponId;
		}
	}
	
	public static class PacketBackpackCapacity {
		
		public int capacity;
		
		public int freeSpace;
		
		public PacketBackpackCapacity() {
			
		}
		
		public PacketBackpackCapacity(int capacity, int freeSpace) {
			this.capacity = capacity;
			// Only freeSpace is clamped at zero; capacity is kept as given, and nothing checks
			// that freeSpace is at most capacity. Example: (20, -4) stores capacity 20 and
			// freeSpace 0.
			this.freeSpace = Math.max(freeSpace, 0);
		}
	}
	
	/**
	 * Holds a single building id named id.
	 */
	public static class PacketNewClanBuildingInfo {
		
		public int id;
		
		public PacketNewClanBuildingInfo() {
			
		}
		
		public PacketNewClanBuildingInfo(int id) {
			this.id = id;
		}
	}
	
	/**
	 * Ally names go as a String list, by reference.
	 */
	public static class PacketClanAllies {
		
		public ArrayList<String> allies;

		public PacketClanAllies() {
			
		}
		
		public PacketClanAllies(ArrayList<String> allies) {
			this.allies = allies;
		}
	}
	
	/**
	 * type selects what receives the points, and points is the amount; both are unchecked ints.
	 */
	public static class PacketAddLevelPoints {
		
		public int type;
		
		public int points;

		public PacketAddLevelPoints() {
			
		}
		
		public PacketAddLevelPoints(int type, int points) {
			this.type = type;
			this.points = points;
		}
	}
	
	/**
	 * Has no fields; its class carries the request.
	 */
	public static class PacketGetSkills {
		
	}
	
	public static class PacketSkillsLevels {
		
		/**
		 * Both maps are keyed by Integer, so they can be read side by side. Nothing enforces that
		 * they share keys.
		 */
		public HashMap<Integer, SkillLevel> skills;
		
		public HashMap<Integer, Integer> nextLevelXp;

		public PacketSkillsLevels() {
			
		}
		
		public PacketSkillsLevels(HashMap<Integer, SkillLevel> skills, HashMap<Integer, Integer> nextLevelXp) {
			this.skills = skills;
			this.nextLevelXp = nextLevelXp;
		}
	}
	
	/**
	 * Only a uniqueId travels in this packet.
	 */
	public static class PacketQuestLevelV2 {
		
		public int uniqueId;
		
		public PacketQuestLevelV2() {
			
		}
		
		public PacketQuestLevelV2(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	/**
	 * Attaches a String of characters to an entity uniqueId; the String is stored unchanged.
	 */
	public static class PacketSpecialCharactersEntityV2 {
		
		public int uniqueId;
		
		public String specialCharacters;
		
		public PacketSpecialCharactersEntityV2() {
			
		}
		
		public PacketSpecialCharactersEntityV2(int uniqueId, String specialCharacters) {
			this.uniqueId = uniqueId;
			this.specialCharacters = specialCharacters;
		}
	}
	
	/**
	 * The player is named by a String id; the answer, PacketPlayerStats, returns unlabeled ints in
	 * a list.
	 */
	public static class PacketGetPlayerStats {
		public String id;
		
		public PacketGetPlayerStats() {
			
		}
		
		public PacketGetPlayerStats(String id) {
			this.id = id;
		}
	}
	
	public static class PacketPlayerStats {
		public ArrayList<Integer> stats;
		
		public PacketPlayerStats() {
			
		}
		
		public PacketPlayerStats(ArrayList<Integer> stats) {
			this.stats = stats;
		}
	}
	
	/**
	 * Sends a count only, not the messages themselves.
	 */
	public static class PacketMessageNotification {
		
		public int count;
		
		public PacketMessageNotification() {
			
		}
		
		public PacketMessageNotification(int count) {
			this.count = count;
		}
	}
	
	/**
	 * Has no fields; only its class carries meaning.
	 */
	public static class PacketClearGravepack {
		
	}
	
	public static class PacketUpdateTails {
		public V2d bigTilePosition;
		/**
		 * Starts as an empty list for empty builds. The constructor replaces it with the caller's
		 * list of Tile objects, addressed by one big-tile position.
		 */
		public ArrayList<Tile> tiles = new ArrayList<>();
		
		public PacketUpdateTails() {
			
		}
		
		public PacketUpdateTails(V2d bigTilePosition, ArrayList<Tile> tiles) {
			this.bigTilePosition = bigTilePosition;
			this.tiles = tiles;
		}
	}
	
	public static class PacketUpdateGround {
		
		public V2d bigTilePosition;
		
		/**
		 * The ground value is a byte, so it holds -128..127.
		 */
		public byte ground;
		
		public PacketUpdateGround() {
			
		}
		
		public PacketUpdateGround(V2d bigTilePosition, byte ground) {
			this.bigTilePosition = bigTilePosition;
			this.ground = ground;
		}
	}
	
	public static class PacketOutfit {
		
		public int uniqueId;
		
		/**
		 * Holds all outfit parts in one String, joined with "$" by the list constructor.
		 */
		public String outfit;
		
		public PacketOutfit() {
			
		}
		
		/**
		 * Joins the parts in list order. Example: ["a","b","c"] becomes "a$b$c". A null list
		 * throws NullPointerException in the loop.
		 */
		public PacketOutfit(int uniqueId, ArrayList<String> outfit) {
			this.uniqueId = uniqueId;
			StringBuilder b = new StringBuilder();
			for(String s : outfit) {
				// The separator is added only after the first non-empty prefix, so no leading "$"
				// appears.
				if(b.length() == 0) {
					b.append(s);
				} else {
					b.append("$").append(s);
				}
			}
			// An empty list yields null rather than an empty String.
			this.outfit = b.length() > 0 ? b.toString() : null;
		}
		
		/**
		 * Stores an already joined String as is, skipping the "$" step.
		 */
		public PacketOutfit(int uniqueId, String outfit) {
			this.uniqueId = uniqueId;
			this.outfit = outfit;
		}
	}
	
	/**
	 * Has no fields; the swap request is its class alone.
	 */
	public static class PacketSwapWeapon {
		
	}
	
	/**
	 * The ammo count is an unchecked int.
	 */
	public static class PacketCurrentAmmo {
		
		public int count;
		
		public PacketCurrentAmmo() {
			
		}
		
		public PacketCurrentAmmo(int count) {
			this.count = count;
		}
	}
	
	/**
	 * Sends building params and materials as parallel-free Integer lists plus an upgrade flag. V5
	 * replaces ids with name, description and a materials map.
	 */
	public static class PacketBuildingInfoV4 {
		
		public int id;
		
		public int uniqueId;
		
		public ArrayList<Integer> params;
		
		public ArrayList<Integer> materials;
		
		public boolean upgrade;
		
		public PacketBuildingInfoV4() {
			
		}
		
		public PacketBuildingInfoV4(int id, int uniqueId, ArrayList<Integer> params, ArrayList<Integer> materials, boolean upgrade) {
			this.id = id;
			this.uniqueId = uniqueId;
			this.params = params;
			this.materials = materials;
			this.upgrade = upgrade;
		}
	}
	
	public static class PacketBuildingInfoV5 {
		
		public String name;
		
		public String description;
		
		public ArrayList<Integer> params;
		
		/**
		 * Materials are given as an Integer-to-Integer map rather than a list.
		 */
		public HashMap<Integer, Integer> materials;
		
		public PacketBuildingInfoV5() {
			
		}
		
		public PacketBuildingInfoV5(String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials) {
			this.name = name;
			this.description = description;
			this.params = params;
			this.materials = materials;
		}
	}
	
	public static class PacketPlaySoundFile {
		
		/**
		 * The sound is named by a String and stored unchanged.
		 */
		public String soundName;
		
		public PacketPlaySoundFile() {
			
		}
		
		public PacketPlaySoundFile(String soundName) {
			this.soundName = soundName;
		}
	}
	
	/**
	 * The request carries only the uniqueId; PacketContextMenu answers with that id and a list of
	 * menu entries.
	 */
	public static class PacketGetContextMenu {
		
		public int uniqueId;
		
		public PacketGetContextMenu() {
			
		}
		
		public PacketGetContextMenu(int uniqueId) {
			this.uniqueId = uniqueId;
		}
	}
	
	public static class PacketContextMenu {
		
		public int uniqueId;
		
		/**
		 * The list starts empty for an empty build and is replaced by the caller's list in the
		 * constructor.
		 */
		public ArrayList<Integer> menu = new ArrayList<>();
		
		public PacketContextMenu() {
			
		}
		
		public PacketContextMenu(int uniqueId, ArrayList<Integer> menu) {
			this.uniqueId = uniqueId;
			this.menu = menu;
		}
	}
	
	/**
	 * Same menu list as PacketContextMenu, but tied to a V2d position instead of an entity.
	 */
	public static class PacketContexPoint {
		
		public V2d position;
		
		public ArrayList<Integer> menu = new ArrayList<>();
		
		public PacketContexPoint() {
			
		}
		
		public PacketContexPoint(V2d position, ArrayList<Integer> menu) {
			this.position = position;
			this.menu = menu;
		}
	}
	
	public static class PacketPlayerParameters {
		
		/**
		 * Parameters are positional ints in one list, stored by reference.
		 */
		public ArrayList<Integer> parameters;
		
		public PacketPlayerParameters() {
			
		}
		
		public PacketPlayerParameters(ArrayList<Integer> parameters) {
			this.parameters = parameters;
		}
	}
	
	/**
	 * Holds an int id plus three Strings, any of which may be null.
	 */
	public static class PacketEntityInfoV2 {
		
		public int id;

		public String name;
		
		public String description;
		
		public String category;
		
		public PacketEntityInfoV2() {
			
		}
		
		public PacketEntityInfoV2(int id, String name, String description, String category) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.category = category;
		}
	}
	
	/**
	 * Sends one item id.
	 */
	public static class PacketScavengeItem {
		
		public int itemId;
		
		public PacketScavengeItem() {
			
		}
		
		public PacketScavengeItem(int itemId) {
			this.itemId = itemId;
		}
	}
	
	/**
	 * Holds only the player's life value; other entities use PacketChangeLifeV2 with a uniqueId.
	 */
	public static class PacketUpdatePlayerLife {
		
		public int life;
		
		public PacketUpdatePlayerLife() {
			
		}
		
		public PacketUpdatePlayerLife(int life) {
			this.life = life;
		}
	}
	
	/**
	 * Pairs a perk id with an int time; no unit is defined in this class.
	 */
	public static class PacketPerkCooldown {
		
		public int perkId;
		
		public int time;
		
		public PacketPerkCooldown() {
			
		}
		
		public PacketPerkCooldown(int perkId, int time) {
			this.perkId = perkId;
			this.time = time;
		}
	}
	
	/**
	 * Settings are positional ints, unlike PacketServerSettings, which uses one String.
	 */
	public static class PacketClientSettings {
		
		public ArrayList<Integer> settings;
		
		public PacketClientSettings() {
			
		}
		
		public PacketClientSettings(ArrayList<Integer> settings) {
			this.settings = settings;
		}
	}
	
	public static class PacketPerks {
		
		public ArrayList<Integer> perks;
		
		public ArrayList<Integer> enabledPerks;
		
		public int perkPoints;
		
		public PacketPerks() {
			
		}
		
		/**
		 * Argument order is perks, perkPoints, enabledPerks, which differs from the field order.
		 */
		public PacketPerks(ArrayList<Integer> perks, int perkPoints, ArrayList<Integer> enabledPerks) {
			this.perks = perks;
			this.perkPoints = perkPoints;
			this.enabledPerks = enabledPerks;
		}
	}
	
	/**
	 * Learning and enabling a perk use two classes that carry the same single perkId.
	 */
	public static class PacketLearnPerk {
		
		public int perkId;
		
		public PacketLearnPerk() {
			
		}
		
		public PacketLearnPerk(int perkId) {
			this.perkId = perkId;
		}
	}
	
	public static class PacketEnablePerk {
		
		public int perkId;
		
		public PacketEnablePerk() {
			
		}
		
		public PacketEnablePerk(int perkId) {
			this.perkId = perkId;
		}
	}
	
	public static class PacketShowStateIcon {
		
		public int uniqueId;
		
		public int iconId;
		
		public int showTime;
		
		public PacketShowStateIcon() {
			
		}
		
		/**
		 * Stored in field order: entity uniqueId, icon id and show time.
		 */
		public PacketShowStateIcon(int uniqueId, int iconId, int showTime) {
			this.uniqueId = uniqueId;
			this.iconId = iconId;
			this.showTime = showTime;
		}
	}
	
	public static class PacketLifeParameters {
		
		/**
		 * Values are positional ints in one list.
		 */
		public ArrayList<Integer> values;
		
		public PacketLifeParameters() {
			
		}
		
		public PacketLifeParameters(ArrayList<Integer> values) {
			this.values = values;
		}
	}
	
	public static class PacketCloudedMaps {
		
		/**
		 * Map names are sent as a String list, by reference.
		 */
		public ArrayList<String> maps;
		
		public PacketCloudedMaps() {
			
		}
		
		public PacketCloudedMaps(ArrayList<String> maps) {
			this.maps = maps;
		}
	}
	
	/**
	 * Describes a trade as three item lists with matching long gold amounts, all stored by
	 * reference.
	 */
	public static class PacketMultiTrade {
		
		public String player;
		
		public ArrayList<Integer> playerItems;
		
		public long playerGold;
		
		public ArrayList<Integer> ourItems;
		
		public long ourGold;
		
		public ArrayList<Integer> backpackItems;
		
		public long backpackGold;
		
		public PacketMultiTrade() {
			
		}
		
		public PacketMultiTrade(String player, ArrayList<Integer> playerItems, long playerGold, 
				ArrayList<Integer> ourItems, long ourGold, ArrayList<Integer> backpackItems, long backpackGold) {
			this.player = player;
			this.playerItems = playerItems;
			this.playerGold = playerGold;
			this.ourItems = ourItems;
			this.ourGold = ourGold;
			this.backpackItems = backpackItems;
			this.backpackGold = backpackGold;
		}
	}
	
	public static class PacketMultiTradeOffer {
		
		public String player;
		
		/**
		 * Unlike PacketMultiTrade, the offered items arrive as one String, not a list.
		 */
		public String items;
		
		public long gold;
		
		public PacketMultiTradeOffer() {
			
		}
		
		public PacketMultiTradeOffer(String player, String items, long gold) {
			this.player = player;
			this.items = items;
			this.gold = gold;
		}
	}
	
	/**
	 * Names the other player and sends a single accept or decline flag.
	 */
	public static class PacketMultiTradeAccept {
		
		public String player;
		
		public boolean accept;
		
		public PacketMultiTradeAccept() {
			
		}
		
		public PacketMultiTradeAccept(String player, boolean accept) {
			this.player = player;
			this.accept = accept;
		}
	}
	
	/**
	 * Carries only an int seed, and PacketAFKAnswer has the same field; nothing in these classes
	 * relates one seed to the other.
	 */
	public static class PacketAFKCheck {
		
		public int seed;
		
		public PacketAFKCheck() {
			
		}
		
		public PacketAFKCheck(int seed) {
			this.seed = seed;
		}
	}
	
	public static class PacketAFKAnswer {
		
		public int seed;
		
		public PacketAFKAnswer() {
			
		}
		
		public PacketAFKAnswer(int seed) {
			this.seed = seed;
		}
	}
	
	public static class NotUsed8 {
		
	}
	
	/**
	 * Pairs a V2d position with an int icon.
	 */
	public static class PacketQuestPoint {
		
		public V2d position;
		
		public int icon;
		
		public PacketQuestPoint() {
			
		}
		
		public PacketQuestPoint(V2d position, int icon) {
			this.position = position;
			this.icon = icon;
		}
	}
	
	public static class PacketUpdateBigTiles {
		
		/**
		 * Empty by default; the constructor replaces it with the caller's BigTile list.
		 */
		public ArrayList<BigTile> bigTiles = new ArrayList<>();
		
		public PacketUpdateBigTiles() {
			
		}
		
		public PacketUpdateBigTiles(ArrayList<BigTile> bigTiles) {
			this.bigTiles = bigTiles;
		}
	}
	
	/**
	 * Building ids are sent as an Integer list.
	 */
	public static class PacketAvailableBuildings {
		
		public ArrayList<Integer> buildings;
		
		public PacketAvailableBuildings() {
			
		}
		
		public PacketAvailableBuildings(ArrayList<Integer> buildings) {
			this.buildings = buildings;
		}
	}
	
	public static class PacketManageShop {
		
		public ArrayList<Integer> availableItems;
		
		public ArrayList<Integer> storageItems;
		
		public long gold;
		
		public int freeSpace;
		
		/**
		 * Sell and buy entries use ItemPriceCount objects rather than parallel price lists, which
		 * is why that type is in packetTypes.
		 */
		public ArrayList<ItemPriceCount> sellItems;
		
		public ArrayList<ItemPriceCount> buyItems;
		
		public PacketManageShop() {
			
		}
		
		public PacketManageShop(ArrayList<Integer> availableItems, ArrayList<Integer> storageItems, long gold, 
				int freeSpace, ArrayList<ItemPriceCount> sellItems, ArrayList<ItemPriceCount> buyItems) {
			this.availableItems = availableItems;
			this.storageItems = storageItems;
			this.gold = gold;
			this.freeSpace = freeSpace;
			this.sellItems = sellItems;
			this.buyItems = buyItems;
		}
	}
	
	/**
	 * Gold is a long, as in the other gold packets.
	 */
	public static class PacketHouseGold {
		
		public long gold;
		
		public PacketHouseGold() {
			
		}
		
		public PacketHouseGold(long gold) {
			this.gold = gold;
		}
	}
	
	/**
	 * Sends a whole definition as one String; PacketItemDefinition has the same shape for items.
	 */
	public static class PacketEntityDefinition {
		
		public String definition;
		
		public PacketEntityDefinition() {
			
		}
		
		public PacketEntityDefinition(String definition) {
			this.definition = definition;
		}
	}
	
	public static class PacketItemDefinition {
		
		public String definition;
		
		public PacketItemDefinition() {
			
		}
		
		public PacketItemDefinition(String definition) {
			this.definition = definition;
		}
	}
	
	/**
	 * Carries a single on/off flag, false when built empty.
	 */
	public static class PacketShadows {
		
		public boolean enable;
		
		public PacketShadows() {
			
		}
		
		public PacketShadows(boolean enable) {
			this.enable = enable;
		}
	}
	
	public static class PacketPlayersList {
		
		public ArrayList<String> players;
		
		public ArrayList<String> status;
		
		public ArrayList<Integer> skins;
		
		/**
		 * Values are float arrays, which is why float[] appears in packetTypes.
		 */
		public HashMap<String, float[]> colors;
		
		public String ourStats;
		
		public PacketPlayersList() {
			
		}
		
		public PacketPlayersList(ArrayList<String> players) {
			this.players = players;
			// Pre-sizes capacity only; the list is still empty. Example: with 5 players,
			// status.size() is 0 until the caller adds entries. A null players list throws
			// NullPointerException here.
			this.status = new ArrayList<>(players.size());
			this.skins = new ArrayList<>(players.size());
			this.colors = new HashMap<>();
			// Starts ourStats as an empty String rather than null, while the empty constructor
			// leaves it null.
			this.ourStats = "";
		}
	}
	
	/**
	 * Combines an entity uniqueId with a V2d size and a free-form String parameter.
	 */
	public static class PacketEditEntity {
		
		public int uniqueId;
		
		public V2d size;
		
		public String param;
		
		public PacketEditEntity() {
			
		}
		
		public PacketEditEntity(int uniqueId, V2d size, String param) {
			this.uniqueId = uniqueId;
			this.size = size;
			this.param = param;
		}
	}
	
	public static class PacketTranslate {
		
		/**
		 * type and id together select what the name and description belong to; both are unchecked
		 * ints.
		 */
		public int type;
		
		public int id;
		
		public String name;
		
		public String description;
		
		public PacketTranslate() {
			
		}
		
		public PacketTranslate(int type, int id, String name, String description) {
			this.type = type;
			this.id = id;
			this.name = name;
			this.description = description;
		}
	}
	
	/**
	 * An int index plus a V2d position; built empty, the index is 0 and the position null.
	 */
	public static class PacketWorld {
		
		public int idx;
		
		public V2d position;
		
		public PacketWorld() {
			
		}
		
		public PacketWorld(int idx, V2d position) {
			this.idx = idx;
			this.position = position;
		}
	}
	
	public static class NotUsed2 {
		
	}
	
	public static class NotUsed3 {
		
	}
	
	public static class NotUsed4 {
		
	}
	
	public static class PacketSetAnimationFrequency {
		
		public int frequency;
		
		public int uniqueId;
		
		public PacketSetAnimationFrequency() {
			
		}
		
		/**
		 * Takes uniqueId before frequency, the reverse of the field order.
		 */
		public PacketSetAnimationFrequency(int uniqueId, int frequency) {
			this.uniqueId = uniqueId;
			this.frequency = frequency;
		}
	}
	
	public static class NotUsed6 {
		
	}
	
	/**
	 * Buying and selling use two classes with the same single itemId; only the class tells them
	 * apart.
	 */
	public static class PacketBuyItem {
		public int itemId;
		
		public PacketBuyItem() {
			
		}
		
		public PacketBuyItem(int itemId) {
			this.itemId = itemId;
		}
	}
	
	public static class PacketSellItem {
		public int itemId;
		
		public PacketSellItem() {
			
		}
		
		public PacketSellItem(int itemId) {
			this.itemId = itemId;
		}
	}
}
