/*
 * Lays out the six-slot quick bar of skills and items on the HUD and animates skill cooldowns.
 * Every change (resize, new skills, a use toggle, a cooldown start or end) calls show. show
 * computes slot positions for the screen orientation and passes them to display, which tears down
 * the previous bar through close and rebuilds the slot backgrounds, skill buttons and then item
 * buttons. Cooldowns run as a chain of CooldownPerkEvent tasks that onEvent reschedules, each one
 * step lower.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.Toolbox;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.event.CooldownPerkEvent;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class OmegaToolbox extends Toolbox {
    private static final int TOOLBOX_SIZE = 6;
    private final Icon slots;
    private final ArrayList<Icon> icons = new ArrayList<>();
    /**
     * Skills currently toggled on; display draws these with the active skill texture.
     */
    private final ArrayList<Integer> activeSkills = new ArrayList<>();
    private ArrayList<Integer> skills = new ArrayList<>();

    public OmegaToolbox(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener, Icon slots) {
        super(ctx, itemManager, entityViewListener);
        this.slots = slots;
    }

    @Override
    public void resize(V2d screenSize) {
        // The size argument is unused; show reads the current size from the layer manager.
        show();
    }

    @Override
    public void updateSkills(ArrayList<Integer> skills) {
        this.skills = skills;
        show();
    }

    @Override
    public void setUseSkill(int skillId) {
        // Each call toggles the skill between active and inactive.
        if (!activeSkills.contains(skillId)) {
            activeSkills.add(skillId);
        } else {
            // The cast to Integer makes remove drop that value rather than the element at that
            // index.
            activeSkills.remove((Integer) skillId);
        }
        show();
    }

    @Override
    public void setCooldownSkill(int skillId, int time) {
        // A skill going on cooldown stops being active, and the first countdown step runs with no
        // delay.
        activeSkills.remove((Integer) skillId);
        show();
        ctx.getTaskExecutor().addTask(this, new CooldownPerkEvent(skillId, time), 0);
    }

    @Override
    public boolean onEvent(Event event) {
        // 122: cooldown perk event
        if (event.getEventType() == GameEvent.COOLDOWN_PERK) {
            CooldownPerkEvent ev = (CooldownPerkEvent) event;
            // Time 0 ends the countdown: show rebuilds the bar, which drops the overlay. Otherwise
            // the overlay shows frame time - 1, and the event is queued again with time - 1 after
            // a delay of 1000. A start at 3 therefore shows frames 2, 1 and 0, then redraws.
            if (ev.getTime() == 0) {
                show();
            } else {
                // Skill buttons sit in the same map as item buttons, keyed by id + 100000. The
                // lookup runs on every step, so a bar rebuilt in between still gets the overlay.
                Button button = toolboxButtons.get(ev.getPerkId() + 100000);
                if (button != null) {
                    // Replaces whatever the button holds with a shadow and the current cooldown
                    // frame.
                    button.getContainedPlayables().clear();
                    Icon iconShadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 5));
                    iconShadow.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.1));
                    button.add(iconShadow);
                    Icon cooldownIcon = new Icon(ctx, new TextureInfo(OmegaPack.COOLDOWN, ev.getTime() - 1));
                    cooldownIcon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
                    button.add(cooldownIcon);
                }
                ctx.getTaskExecutor().addTask(this, new CooldownPerkEvent(ev.getPerkId(), ev.getTime() - 1), 1000);
            }
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        for (Icon icon : icons) {
            ctx.getLayerManager().getHudLayer().remove(icon);
        }
        icons.clear();
        super.close();
    }

    private void display(ArrayList<V2d> positions) {
        // Clears the previous bar first, so repeated calls don't stack buttons and slot icons.
        close();
        int slotPos = 0;
        for (V2d position : positions) {
            Icon iconSlot = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 4));
            iconSlot.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.1));
            iconSlot.getSpriteModel().setPosition(position);
            ctx.getLayerManager().getHudLayer().addPlayable(iconSlot);
            icons.add(iconSlot);
        }

        // Skills take slots first, in list order; skills beyond the last slot are not shown.
        for (int i = 0; i < skills.size() && slotPos < positions.size(); i++) {
            int skillId = skills.get(i);
            CountButton button = new CountButton(ctx, new TextureInfo(activeSkills.contains(skillId) ? CommonPack.SKILLS_ACTIVE : CommonPack.SKILLS, skillId));
            button.setPosition(positions.get(slotPos++));
            button.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.1));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public boolean onClick() {
                    entityViewListener.sendPacket(new MMONetwork.PacketUseSkill(skillId));
                    return true;
                }
            });
            toolboxButtons.put(skillId + 100000, button);
            buttons.add(button);
            ctx.getLayerManager().getHudLayer().addPlayable(button);
        }

        for (Integer toolboxItem : toolboxItems) {
            Item item = itemManager.createItemById(toolboxItem);
            // Repeated item ids share one button whose count goes up. A new item needs a free slot
            // and is skipped otherwise, while later duplicates of items already shown still add to
            // the count.
            if (toolboxButtons.containsKey(item.getId())) {
                toolboxButtons.get(item.getId()).incCount();
            } else {
                if (slotPos >= positions.size()) continue;
                CountButton button = new CountButton(ctx, new TextureInfo(CommonPack.CONTEXT_BUTTONS, 0));
                button.setPosition(positions.get(slotPos++));
                ItemView itemView = new ItemView(ctx, item, false);
                // The item's own texture is drawn at 0.8 icon size inside a context button frame.
                Icon icon = new Icon(ctx, itemView.getSpriteModel().getTextureInfo());
                button.add(icon);
                button.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
                icon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
                toolboxButtons.put(item.getId(), button);
                buttons.add(button);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public boolean onClick() {
                        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.USE.ordinal(), item.getId(), -1, 1));
                        return true;
                    }
                });
                ctx.getLayerManager().getHudLayer().addPlayable(button);
            }
        }
    }

    @Override
    public void show() {
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        boolean vertical = screenSize.getX() < screenSize.getY();
        int slotSize = UIHelper.getIconSize().getX();
        ArrayList<V2d> positions = new ArrayList<>(TOOLBOX_SIZE);
        for (int i = 0; i < TOOLBOX_SIZE; i++) {
            V2d p;
            // Portrait uses two rows of three. Each row starts 2.24 icons from the right edge and
            // steps left 0.865 icons, at heights of 1.54 and 0.65 icons. With 100-pixel icons on a
            // screen 1080 wide, slots 0 and 3 sit at x 856 and slot 1 at 769.
            if (vertical) {
                if (i < TOOLBOX_SIZE / 2) {
                    p = new V2d((int) (screenSize.getX() - slotSize * 2.24 - i * slotSize * 0.865), (int) (slotSize * 1.54));
                } else {
                    p = new V2d((int) (screenSize.getX() - slotSize * 2.24 - (i - TOOLBOX_SIZE / 2) * slotSize * 0.865), (int) (slotSize * 0.65));
                }
            } else {
                // Landscape uses one row offset from the slots icon, starting 2.13 icons to its
                // right and stepping left 0.85 icons. With 100-pixel icons the x offsets are 213,
                // 128, 43, -42, -127 and -212.
                p = V2d.add(slots.getSpriteModel().getPosition(), (int) (slotSize * 2.13 - i * slotSize * 0.85), (int) (slotSize * 0.02));
            }
            positions.add(p);
        }
        display(positions);
    }

    @Override
    public void clear() {
        // Also drops all active toggles, so the next show draws every skill as inactive.
        super.clear();
        activeSkills.clear();
    }
}
