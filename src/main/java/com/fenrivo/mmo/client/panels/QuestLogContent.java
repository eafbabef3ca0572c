/*
 * Shows the quest log one quest per page. The constructor asks the server for the log, and each
 * PacketQuestLog received while the tab is listening adds one page. show wraps the current page's
 * text and replaces item references in it with item views, laid out in a grid beneath the text.
 * Clicking an item either asks the server for entity info or opens an item description window.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.Conversation;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemViewsAndTxt;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;

public class QuestLogContent extends PageTabContent implements PacketListener, ItemsContainer
{
	private final EntityViewListener entityViewListener;
	private final ClientItemManager itemManager;
	/**
	 * One entry per page; page indexes this list directly.
	 */
	private final ArrayList<String> quests = new ArrayList<>();
	
	public QuestLogContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager)
	{
		super(ctx, new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)), new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
		this.entityViewListener = entityViewListener;
		this.itemManager = itemManager;		
		entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_QUEST_LOG.ordinal()));
	}
	
	@Override
	public void hide()
	{
		super.hide();
		entityViewListener.unregisterPacketListener(this);
	}
	
	@Override
	public void show(int slotSize, int margin)
	{
		entityViewListener.registerPacketListener(MMONetwork.PacketQuestLog.class, this);
		// An empty log gives -1 and shows the "no_quests" text.
		this.lastPageIndex = quests.size() - 1;
		this.slotSize = slotSize;
		this.margin = margin;
		addFrame();
		addCaption(ctx.getNotificationsManager().getString("quest_log"));
		super.show(slotSize, margin);
		V2d framePos = frame.getSpriteModel().getPosition().toV2d();
		// The page buttons share this height and sit mirrored either side of the frame centre: 2.2
		// slots out in the vertical layout, 3.6 in the horizontal one.
		int buttonY = (int)(isVertical() ? framePos.getY() + 2.9 * slotSize : framePos.getY() + 1.6 * slotSize);
		V2d textPos = isVertical() ? new V2d(framePos.getX() - slotSize * 2, framePos.getY() + slotSize * 2.6) : new V2d((int)(framePos.getX() - slotSize * 3.5), (int)(framePos.getY() + slotSize * 1.3));
		if (GS.isMMORTS())
		{
			// The MMORTS mode places the vertical layout's text two slots higher than the default;
			// the horizontal position is unchanged.
			textPos = isVertical() ? new V2d(framePos.getX() - slotSize * 2, framePos.getY() + slotSize * 4.6) : new V2d((int)(framePos.getX() - slotSize * 3.5), (int)(framePos.getY() + slotSize * 1.3));
		}
		nextButton.setPosition(new V2d((int)(framePos.getX() + (isVertical() ? 2.2 : 3.6) * slotSize), buttonY));
		prevButton.setPosition(new V2d((int)(framePos.getX() - (isVertical() ? 2.2 : 3.6) * slotSize), buttonY));
		prevButton.setSize(new V2d(slotSize / 2));
		nextButton.setSize(new V2d(slotSize / 2));
		String txt = quests.size() > 0 ? quests.get(page) : ctx.getNotificationsManager().getString("no_quests");
		// Item references are taken out of the text and returned as separate views; only the
		// remaining text is wrapped and drawn.
		ItemViewsAndTxt itemsAndTxt = Conversation.extractItemsFromText(ctx, txt, false);
		txt = itemsAndTxt.txt;
		// The wrap width is 33 characters in the vertical layout and 66 in the horizontal one.
		int charCount = isVertical() ? 33 : 66;
		txt = ClientHelper.wrapText(charCount, txt);
		TextInfo ti = new TextInfo(txt, slotSize / 5, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
		TextLabel text = new TextLabel(ctx, ti, textPos);
		add(text);
		// The measured height of the wrapped text places the item grid just below it.
		V2f textSize = ctx.getGameListener().measureText(txt, ClientGS.settings.DEFAULT_FONT, slotSize / 5);
		int row = 0;
		int col = 0;
		for (int i = 0; i < itemsAndTxt.itemViews.size(); ++i)
		{
			ItemView itemView = itemsAndTxt.itemViews.get(i);
			itemView.setPosition(new V2d(textPos.getX() + slotSize * 0.3 + col * slotSize, textPos.getY() - textSize.getY() - row * slotSize - slotSize * 0.7));
			itemView.resize(new V2d(slotSize));
			itemView.setItemContainer(this);
			add(itemView);
			++col;
			// Four items fit in a row; for example, the fifth item starts row 1 at column 0.
			if (col % 4 == 0)
			{
				++row;
				col = 0;
			}
		}
	}

	@Override
	public void onReceivePacket(Object object)
	{
		if (object instanceof MMONetwork.PacketQuestLog)
		{
			MMONetwork.PacketQuestLog packet = (MMONetwork.PacketQuestLog)object;
			// Entries are appended rather than replaced, so every log packet received while
			// registered adds a page.
			quests.add(packet.questLog);
			if (isVisible()) refresh();
		}
	}

	@Override
	public void itemClicked(ItemView item)
	{
		// Entity items ask the server for info, sending the negated core id; other items open a
		// description window.
		if (item.getItem().isEntity())
		{
			entityViewListener.sendPacket(new MMONetwork.PacketGetInfoV2(-item.getItem().getCoreId()));
	   	}
	   	else
	   	{
	   		new ItemDescription(ctx, itemManager, item, true, true, true);
	   	}
	}
	
}
