/*
 * Abstract base for a HUD toolbox that tracks item ids and the CountButton widgets drawn for them.
 * Adding or removing items and showing the toolbox all go through show, which is empty in this
 * class, so any redrawing comes from the concrete subclass. Hiding goes through close, which takes
 * the mapped buttons off the HUD layer. The skill and resize hooks are likewise empty here.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Toolbox extends Playable {
    final protected GameContext ctx;
    final protected ClientItemManager itemManager;
    final protected EntityViewListener entityViewListener;
    final protected HashMap<Integer, CountButton> toolboxButtons = new HashMap<>();
    final protected ArrayList<CountButton> buttons = new ArrayList<>();
    final protected ArrayList<Integer> toolboxItems = new ArrayList<>();
    protected boolean visible = true;

    protected Toolbox(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener) {
        super(ctx);
        this.ctx = ctx;
        this.itemManager = itemManager;
        this.entityViewListener = entityViewListener;
    }

    /**
     * Empties only the item id list; the buttons stay on the HUD until close runs.
     */
    public void clear(){
        toolboxItems.clear();
    }

    /**
     * Removes each mapped button from the HUD layer, then empties both the map and the ordered
     * button list.
     */
    public void close(){
        Iterator<Map.Entry<Integer, CountButton>> it = toolboxButtons.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, CountButton> integerCountButtonEntry = it.next();
            ctx.getLayerManager().getHudLayer().remove(integerCountButtonEntry.getValue());
        }
        toolboxButtons.clear();
        buttons.clear();
    }

    public void show() { }

    public void resize(V2d screenSize) { }

    public void updateSkills(ArrayList<Integer> skills) { }

    public void setSkillsReady() { }

    public void setUseSkill(int skillId) { }

    public void setCooldownSkill(int skillId, int time) { }

    /**
     * The flag is stored before close or show runs, so either one sees the new value.
     */
    public void setVisible(boolean vis){
        this.visible = vis;
        if (!vis){
            close();
        }else{
            show();
        }
    }

    public void addItem(int itemId){
        toolboxItems.add(itemId);
        show();
    }

    public void removeItem(int itemId){
        // The cast selects List.remove(Object), which removes the first entry equal to itemId
        // rather than the element at that index; e.g. with [5, 9], removeItem(9) leaves [5].
        toolboxItems.remove((Object)itemId);
        show();
    }

    /**
     * Clicks the button at position i in the ordered list; an index at or past the list's size
     * does nothing.
     */
    public void activate(int i) {
        if (i < buttons.size()) {
            buttons.get(i).click();
        }
    }
}
