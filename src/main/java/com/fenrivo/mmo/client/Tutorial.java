/*
 * Shows tutorial notifications, some once per instance and some as timed chains. start and
 * isBackpackFirstShown each set currentAction and schedule a TUTORIAL event. onEvent then shows
 * the current step's tip, advances currentAction and schedules the next event, until a step with
 * no successor ends the chain. Both chains share currentAction, so starting one while the other
 * has an event pending changes what that event shows.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;

public class Tutorial extends Playable {

    /**
     * Steps of the two chains: FIRST_TIP then SECOND_TIP, and MANA_FACTOR through DEXTERITY_FACTOR
     * in declared order.
     */
    private enum TutorialAction {
        FIRST_TIP,
        SECOND_TIP,
        MANA_FACTOR,
        DAMAGE_FACTOR,
        ARMOR_FACTOR,
        DEXTERITY_FACTOR
    }

    /**
     * One-shot guards: each notification method checks and flips its flag, so calls after the
     * first do nothing.
     */
    private boolean backpackFirstShown = true;
    private boolean foresterShown = false;
    private boolean droppedItem = false;

    private TutorialAction currentAction;

    public Tutorial(GameContext gameContext) {
        super(gameContext);
    }

    public void isBackpackFirstShown(boolean hasMana) {
        if (backpackFirstShown) {
            ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_FACTORS, 1);
            // Without mana the MANA step is skipped, so the chain runs DAMAGE, ARMOR and
            // DEXTERITY, giving three tips after the factors notice instead of four.
            currentAction = hasMana ? TutorialAction.MANA_FACTOR : TutorialAction.DAMAGE_FACTOR;
            ctx.getTaskExecutor().addTask(this, new Event(Event.TUTORIAL), 8000);
            backpackFirstShown = false;
        }
    }

    @Override
    public boolean onEvent(Event event) {
        if (event.getEventType() == Event.TUTORIAL) {
            // currentAction must be set by start or isBackpackFirstShown before any TUTORIAL event
            // arrives, since switching on a null enum throws NullPointerException.
            switch (currentAction) {
                case FIRST_TIP: {
                    ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_TIP1, 1);
                    // Outside MMO games the chain ends after the first tip and SECOND_TIP is never
                    // reached.
                    if (GS.gameType == GAME.MMO) {
                        currentAction = TutorialAction.SECOND_TIP;
                        ctx.getTaskExecutor().addTask(this, new Event(Event.TUTORIAL), 8000);
                    }
                    return true;
                }
                case SECOND_TIP: {
                    ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_TIP2, 1);
                    return true;
                }
                case MANA_FACTOR: {
                    ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_MANA, 1);
                    currentAction = TutorialAction.DAMAGE_FACTOR;
                    ctx.getTaskExecutor().addTask(this, new Event(Event.TUTORIAL), 8000);
                    return true;
                }
                case DAMAGE_FACTOR: {
                    ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_DAMAGE, 1);
                    currentAction = TutorialAction.ARMOR_FACTOR;
                    ctx.getTaskExecutor().addTask(this, new Event(Event.TUTORIAL), 8000);
                    return true;
                }
                case ARMOR_FACTOR: {
                    ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_ARMOR, 1);
                    currentAction = TutorialAction.DEXTERITY_FACTOR;
                    ctx.getTaskExecutor().addTask(this, new Event(Event.TUTORIAL), 8000);
                    return true;
                }
                case DEXTERITY_FACTOR: {
                    ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_DEXTERITY, 1);
                    return true;
                }
                default: {
                    return true;
                }
            }
        }
        // Events of any other type are reported as not handled.
        return false;
    }

    public void npcShow() {
        if (!foresterShown) {
            foresterShown = true;
            ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_FORESTER_SHOW, 1);
        }
    }

    public void droppedItem() {

        if (!droppedItem) {
            droppedItem = true;
            ctx.getNotificationsManager().showNotification(RpgGS.TUTORIAL_DROPPED_ITEM, 1);
        }

    }

    public void start() {
        currentAction = TutorialAction.FIRST_TIP;
        // The first delay is 12000, longer than the 8000 used between later steps.
        ctx.getTaskExecutor().addTask(this, new Event(Event.TUTORIAL), 12000);
    }
}
