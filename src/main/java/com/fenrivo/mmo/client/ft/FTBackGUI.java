/*
 * Backpack window made of a row of tab buttons, each opening one TabContent panel, with a black
 * full-screen overlay, a background and a close button. display builds every playable onto the
 * window layer and records it in icons, so hide can remove them all. Both show methods set shown,
 * notify the window listener and call display. refresh is hide followed by display, and update
 * calls it while shown. currentTabNum survives these rebuilds, so the same tab reopens.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.Backpack;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.SpecificPack;
import com.fenrivo.mmo.client.Tutorial;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.panels.ClanContent;
import com.fenrivo.mmo.client.panels.CraftingContent;
import com.fenrivo.mmo.client.panels.FTBackpack;
import com.fenrivo.mmo.client.panels.FriendsContent;
import com.fenrivo.mmo.client.panels.InfoContent;
import com.fenrivo.mmo.client.panels.QuestLogContent;
import com.fenrivo.mmo.client.panels.SkillsContent;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.panels.ViewType;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class FTBackGUI extends Backpack{

	private final GameContext 	ctx;
	private final UIWindowListener uiWindowListener;
	/**
	 * Every playable this window put on the window layer, including the overlay; hide removes and
	 * clears them all.
	 */
	private final ArrayList<Playable> icons = new ArrayList<>();
	/**
	 * Visible tab buttons in left-to-right order; currentTabNum indexes this list.
	 */
	private final ArrayList<Button> tabs = new ArrayList<>();
	private final EntityViewListener entityViewListener;
	private final ClientItemManager itemManager;
	
	private int 	slotSize;
	private boolean	shown = 	false;
	private TabContent 	tabContent;
	private Button currentTab;
	private Gravepack gravepack;
	private int backMargin;
	private Tutorial tutorial;
	private String informationTxt = "";
	/**
	 * Position in tabs, not the tab's texture index, and not cleared by hide.
	 */
	private int currentTabNum;
	
	public FTBackGUI(GameContext ctx, UIWindowListener uiWindowListener, EntityViewListener entityViewListener, 
					 ClientItemManager itemManager, Gravepack gravepack, String login){
		this.ctx = ctx;
		this.uiWindowListener = uiWindowListener;
		this.entityViewListener = entityViewListener;
		this.itemManager = itemManager;
		this.gravepack = gravepack;
	}
	
	private void display() {
		int margin = UIHelper.getTopMargin();
		final V2d screenSize = ctx.getLayerManager().getScreenSize();
		final boolean vertical = screenSize.getX() < screenSize.getY();
		
		//calculate slot size
		if(vertical){
			slotSize = (int) ((screenSize.getY() - margin) / 7.1);
			if(screenSize.getX() / 5.1 < slotSize){
				slotSize = (int) (screenSize.getX() / 5.1);
			}			
		}
		else{			
			slotSize = (int) (screenSize.getX() / 8.1);
			if((screenSize.getY() - margin) / 4.7 < slotSize){
				slotSize = (int) ((screenSize.getY() - margin) / 4.7);
			}
		}
		
		final Icon black = new Icon(ctx, new TextureInfo(OmegaPack.BLACK), V2d.div(screenSize, 2), false);
		black.getSpriteModel().setRequestedSize(screenSize);
		
		final Icon background = new Icon(ctx, new TextureInfo(RpgPack.BACKPACK), ConstantV2d.V0, false);
		// The tab strip is 0.56 slots tall, so the background spans 0 to backH. For slot size 153
		// and margin 0, backMargin is 85 and backH is 635.
		backMargin = (int) (margin + slotSize * 0.56);
		final int backH = screenSize.getY() - backMargin;
		background.getSpriteModel().setRequestedSize(new V2d(screenSize.getX(), backH));		
		background.setPosition(new V2d(screenSize.getX() / 2, backH / 2));
				
		ctx.getLayerManager().getWindowLayer().addPlayable(black);
		icons.add(black);		
		add(background);
		
		// Textures are scaled relative to a 96-pixel slot; slot size 153 gives 1.59375.
		final double scale = (double)slotSize / (double)96;
		
		int tabNum = 0;
		final int TABS_COUNT = 7;
		for(int i = 0; i < TABS_COUNT; i++){
			// Tab 4 is left out when informationTxt is empty. tabNum advances only for added tabs,
			// so the visible ones stay side by side.
			if(i == 4 && informationTxt.length() == 0){
				continue;
			}
			
			final Button tabButton = new Button(ctx, new TextureInfo(SpecificPack.TAB_BUTTONS, i == 0 ? 0 : 2));			
			final Icon icon = new Icon(ctx, new TextureInfo(SpecificPack.TAB_ICONS, i), ConstantV2d.V0, false);
	
			tabButton.add(icon);
			
			tabButton.getSpriteModel().setRequestedSize(new V2d(slotSize * 0.6, slotSize * 0.56));
			icon.getSpriteModel().scale(scale * 0.7);
			// Centers the tab vertically so its edge sits 0.06 slot inside the top margin.
			final int posY = (int) (screenSize.getY() - margin - tabButton.getSpriteModel().getRequestedSize().getY() / 2 - slotSize * 0.06);
			// Tabs are 0.6 slot wide and the first center is at 0.3, so they touch with no gap.
			tabButton.setPosition(new V2d((int)(slotSize * 0.3 + slotSize * tabNum++ * 0.6), posY));			
			add(tabButton);
			tabs.add(tabButton);
		
			tabButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public boolean onClick() {
					openTab(tabButton);
					return true;
				}
			});
		}
		
		// Keeps tabs.get in range when fewer tabs are visible than before. Tabs 0-3, 5 and 6 are
		// always added, so the list is never empty.
		if(currentTabNum >= tabs.size()){ //visible tabs changed
			currentTabNum = tabs.size() - 1;
		}
		// display is called with currentTabNum already clamped to the visible tabs.
		currentTab = tabs.get(currentTabNum);
		final Button closeButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 11), ConstantV2d.V0);
		closeButton.getSpriteModel().scale(scale);
		final int posY = screenSize.getY() - margin - (int)(closeButton.getSpriteModel().getRequestedSize().getY() * 0.4);
		final V2d buttonPos = new V2d(screenSize.getX() - slotSize * 0.4, posY);
		closeButton.setPosition(buttonPos);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public boolean onClick() {
				close();
				return true;
			}
		});
		add(closeButton);
		
		// Opens the tab only after every button exists, because openTab restyles all entries of
		// tabs.
		openTab(currentTab);
	}

	/**
	 * Marks every tab unselected, then highlights this one. The icon's texture position equals the
	 * loop index i from display(), so it identifies the tab even when others were skipped.
	 * currentTabNum keeps the tab's place in tabs, which is how display() reads it back.
	 */
	private void openTab(Button tabButton) {
		for(Button tab : tabs){
			// Texture 2 is the unselected look.
			tab.setTextureInfo(new TextureInfo(SpecificPack.TAB_BUTTONS, 2));
		}
		// The first contained playable is the icon added in display.
		final int idx = tabButton.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition();
		currentTabNum = tabs.indexOf(tabButton);
		tabButton.setTextureInfo(new TextureInfo(SpecificPack.TAB_BUTTONS, idx == 0 ? 0 : 1));
		if(tabContent != null){
			// The old panel is hidden before being replaced.
			tabContent.hide();
		}
		switch(idx){
			case 0: tabContent = new FTBackpack(ctx, itemManager, uiWindowListener, entityViewListener, gravepack); break;
			case 1: tabContent = new FriendsContent(ctx, entityViewListener, ViewType.FRIENDS); break;
			case 2: tabContent = new ClanContent(ctx, entityViewListener); break;
			case 3: tabContent = new SkillsContent(ctx, entityViewListener); break;
			case 4: tabContent = new InfoContent(ctx, entityViewListener); break;
			case 5: tabContent = new QuestLogContent(ctx, entityViewListener, itemManager); break;
			case 6: tabContent = new CraftingContent(ctx, entityViewListener, itemManager); break;
			default: tabContent = null;
		}
		currentTab = tabButton;
		if(tabContent != null){
			tabContent.show(slotSize, backMargin);
			if(tutorial != null){
				// attributes comes from the Backpack superclass; tutorial is set only by the long
				// show method.
				tutorial.isBackpackFirstShown(attributes.get(3) > 0);
			}
		}
	}

	private void add(Playable playable) {
		ctx.getLayerManager().getWindowLayer().addPlayable(playable);
		icons.add(playable);
	}

	@Override
	public boolean isVisible() {
		return shown;
	}

	/**
	 * Leaves shown unchanged, which lets refresh rebuild without closing the window.
	 */
	private void hide() {
		if(tabContent != null){
			tabContent.hide();
		}
		for(Playable icon : icons){
			ctx.getLayerManager().getWindowLayer().remove(icon);
		}
		icons.clear();
		tabs.clear();
	}
	
	/**
	 * Rebuilds from the current screen size and informationTxt, reopening the tab at
	 * currentTabNum.
	 */
	public void refresh(){
		hide();
		display();
	}

	public void close(){
		// Clearing shown stops update from rebuilding a closed window.
		shown = false;
		hide();
		uiWindowListener.onWindowClosed();
	}

	@Override
	public void show(V2d screenSize, Tutorial tutorial, Gravepack gravepack, ArrayList<Integer> items,
			ArrayList<Integer> unitItems, long gold, int level, int life, int maxLife, int xp, int xpLevel, int levelPoints, boolean woman, String userLogin, ArrayList<Integer> attributes) {
		// Stored before display so openTab can report to the tutorial.
		this.tutorial = tutorial;
		super.show(screenSize, tutorial, gravepack, items, unitItems, gold, level, life, maxLife, xp, xpLevel, levelPoints, woman, userLogin, attributes);
		shown = true;
		uiWindowListener.onWindowOpened();
		// Set before display so a newly built backpack tab receives this gravepack.
		this.gravepack = gravepack;
		display();
	}	

	/**
	 * Opens on the remembered tab. Without a hero nothing opens, since the backpack tab reads it.
	 */
	public void show() {
		// Reuses the tutorial and gravepack kept from the last long show call.
		if(entityViewListener.getHero() != null){
			shown = true;
			uiWindowListener.onWindowOpened();
			display();
		}
	}

	public void fling(V2d direction, V2d position) {
		// Needs a tab to have been opened, since tabContent starts null.
		tabContent.fling(direction, position);
	}
	
	@Override
	public void update(ArrayList<Integer> items, int life, int maxLife, long gold, int xp, int xpLevel, ArrayList<Integer> attributes, int levelPoints) {
		super.update(items, life, maxLife, gold, xp, xpLevel, attributes, levelPoints);
		// Any stat change rebuilds the whole window while it is shown.
		if(shown){
			refresh();
		}
	}

	public void setInformationTxt(String txt) {
		// Takes effect on the next display; an empty text hides tab 4.
		this.informationTxt = txt;
	}

	public void setCurrentTabNum(int currentTabNum) {
		// Counts visible tabs only, so with tab 4 hidden, index 4 opens the tab whose icon texture
		// is 5.
		this.currentTabNum = currentTabNum;
	}

}
