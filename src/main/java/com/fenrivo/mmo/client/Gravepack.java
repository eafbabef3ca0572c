/*
 * Lays out items dropped to the player in a HUD grid and removes them over time. Each added item
 * takes the first free grid slot and schedules a delayed clear task; on a GRAVEPACK_CLEAR event
 * the oldest item goes, unless items were taken out by hand, whose pending events are then used up
 * one by one through manualRemoved. Clicking an item sends a TAKE packet, and the clear button
 * empties the grid and sends a clear packet. Layout depends on screenSize and position, and
 * setScreenSize reflows the grid.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class Gravepack  extends Playable implements ItemsContainer {
    protected final GameContext ctx;
    private final EntityViewListener entityViewListener;
    protected final ClientItemManager itemManager;
    private final ArrayList<ItemView> items = new ArrayList<>();
    /**
     * Slots scanned when placing an item and when reflowing; with all 30 taken a new item keeps
     * whatever position it had.
     */
    private final int gravepackCapacity = 30;
    private final Button clearButton;
    private boolean visible = true;
    /**
     * Number of upcoming clear events to ignore because their items were already removed by click
     * or clear.
     */
    private int manualRemoved = 0;
    private V2d screenSize = ConstantV2d.V0;
    private V2d position = ConstantV2d.V0;

    /**
     * Grid cursor that getItemPosition reads and advances; callers reset it to 0 before each pass.
     */
    private int col = 0;
    private int row = 0;
    public Gravepack(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager) {
        super(ctx);
        this.ctx = ctx;
        this.entityViewListener = entityViewListener;
        this.itemManager = itemManager;
        clearButton = new Button(ctx, GS.isOmega()?new TextureInfo(CommonPack.FRAMES,8):new TextureInfo(CommonPack.UI_CONTROLLS, 14));
        // clear counts each item as removed by hand, removeAll tells the server, and with the list
        // now empty the button takes itself off the HUD.
        clearButton.setOnClickListener(() -> {
            clear();
            removeAll();
            updateClearButtonPos();
            return true;
        });
    }

    public void setScreenSize(V2d screenSize) {
        this.screenSize = screenSize;
        col = 0;
        row = 0;
        clearButton.setSize(GS.isOmega()  ? getIconSize() : UIHelper.getScaledIconSize(0.7));
        // Items are repositioned in list order, so gaps left by removals close up.
        for (int i = 0; i < items.size() && i < gravepackCapacity; i++) {
            final ItemView item = items.get(i);
            item.resize(getIconSize());
            item.setPosition(getItemPosition());
        }
        updateClearButtonPos();
    }

    private void updateClearButtonPos() {
        if (!visible) return;
        boolean vertical = screenSize.getX() < screenSize.getY();

        if (items.size() > 0) {
            int iconSize = getIconSize().getX();
            if(GS.isOmega()) {
                // Example: landscape 1920x1080, icon 100, no margin and position y 0 put the
                // button at x 1920 - 350 = 1570, y 1030.
                clearButton.setPosition(new V2d(screenSize.getX() - (vertical ? 2.5 : 3.5) * iconSize - UIHelper.getRightMargin(), screenSize.getY() - iconSize * 0.5-position.getY()));
            }else {
                clearButton.setPosition(new V2d((int) (iconSize * 1.16), screenSize.getY() - iconSize * 2.21 - UIHelper.getTopMargin()));
            }
            if (!GS.isMMORTS() && !ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(clearButton)) {
                ctx.getLayerManager().getHudLayer().addPlayable(clearButton);
            }
        } else {
            ctx.getLayerManager().getHudLayer().remove(clearButton);
        }
    }

    public void addItem(int code) {
        addItem(new ItemView(ctx, itemManager.createItemById(code)));
    }

    private V2d getIconSize(){
        return UIHelper.getIconSize();
    }
    protected void addItem(ItemView item) {
        // A hidden gravepack still records the item; show adds it to the HUD later.
        if (visible)
            ctx.getLayerManager().getHudLayer().addPlayable(item);
        item.resize(getIconSize());
        col = 0;
        row = 0;
        // place the item in the first slot not taken by another item
        for (int i = 0; i < gravepackCapacity; i++) {
            final V2d pos = getItemPosition();
            boolean empty = true;
            for (ItemView itemView : items) {
                // A slot counts as taken only when an item sits exactly on its position.
                if (itemView.getSpriteModel().getPosition().toV2d().equals(pos)) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                item.setPosition(pos);
                break;
            }
        }
        item.setItemContainer(this);
        items.add(item);
        ctx.getTaskExecutor().addTask(this, GameEvent.gravePackClearEvent, ClientGS.settings.DROP_ITEM_TIME);
        updateClearButtonPos();
    }

    private V2d getItemPosition() {
        int iconSize = getIconSize().getX();
        if (GS.isMMORTS()) {
            // The compound assignment truncates back to int, e.g. 64 becomes 70.
            iconSize *= 1.1;
        }
        boolean vertical = screenSize.getX() < screenSize.getY();
        V2d pos;
        // The Omega grid is anchored at the right edge with 2 columns in portrait or 3 in
        // landscape: width 1920, icon 100 and no margin give x 1670, 1770, 1870, then a new row
        // 100 smaller in y.
        if (GS.isOmega()){
            pos = new V2d((int) (screenSize.getX() - (vertical ? 1.5 : 2.5) * iconSize) + col * iconSize - UIHelper.getRightMargin(), screenSize.getY() - iconSize / 2 - row * iconSize - position.getY());
        }else  {
            pos = new V2d(position.getX()+iconSize / 2 + col * iconSize , screenSize.getY() - iconSize / 2 - row * iconSize - position.getY());
        }
        col++;
        if(GS.isOmega()){
            if (col == (vertical ? 2 : 3)) {
                col = 0;
                row++;
            }
        }else {
            // Other modes wrap after the first slot past screen width minus 3.44 icons: width
            // 1920, icon 100 and position x 0 give x 50 to 1650, 17 slots per row.
            if(pos.getX()> screenSize.getX()-3*iconSize-iconSize/2.25){
                col = 0;
                row++;
            }
        }

        return pos;
    }

    @Override
    public boolean onEvent(Event event) {
        if (event.getEventType() == GameEvent.GRAVEPACK_CLEAR) {
            // clear events of items already removed by hand are skipped
            if (manualRemoved > 0) {
                manualRemoved--;
                return true;
            }
            if (!items.isEmpty()) {
                // Index 0 is the earliest added item still present.
                ctx.getLayerManager().getHudLayer().remove(items.remove(0));
                refresh();
                updateClearButtonPos();
            }
            return true;
        }
        return false;
    }

    private void refresh() {
        // Reflows only when the last item's y is exactly 0.
        if (items.size() > 0 && items.get(items.size() - 1).getSpriteModel().getPosition().getY() == 0) {
            setScreenSize(ctx.getLayerManager().getScreenSize());
        }
    }

    @Override
    public void itemClicked(ItemView itemView) {
        // Counted as manual so one upcoming clear event is skipped and another item is left in
        // place.
        items.remove(itemView);
        ctx.getLayerManager().getHudLayer().remove(itemView);
        manualRemoved++;
        refresh();
        updateClearButtonPos();
        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.TAKE.ordinal(), itemView.getItem().getId(), items.indexOf(itemView), 1));
    }

    private void removeAll() {
        entityViewListener.sendPacket(new MMONetwork.PacketClearGravepack());
    }

    public void show() {
        for (ItemView itemView : items) {
            ctx.getLayerManager().getHudLayer().addPlayable(itemView);
        }
        visible = true;
        updateClearButtonPos();
    }

    /**
     * Hides without dropping items, so clear events keep removing them from the list while hidden.
     */
    public void close() {
        for (ItemView itemView : items) {
            ctx.getLayerManager().getHudLayer().remove(itemView);
        }
        ctx.getLayerManager().getHudLayer().remove(clearButton);
        visible = false;
    }

    public void clear() {
        for (ItemView itemView : items) {
            ctx.getLayerManager().getHudLayer().remove(itemView);
            manualRemoved++;
        }
        items.clear();
    }

    /**
     * The offset shifts every slot; the grid is rebuilt with the layer manager's current screen
     * size.
     */
    public void setPosition(V2d position) {
        this.position = position;
        setScreenSize(ctx.getLayerManager().getScreenSize());
    }
}
