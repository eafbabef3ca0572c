/*
 * Renders one game unit on the client: it builds the unit's sprite, shadow, icon, life bar and
 * name label from an EntityViewParams, then maps server-driven calls (walk, stop, attack, death,
 * startWorking) to a UnitState and Direction. forceUnitState applies a state. It swaps the texture
 * the subclass supplies for that state and sets up or reuses the AnimationModifier. State changes
 * that arrive while a PositionModifier3 is still moving the sprite wait in
 * nextState/nextDirection, and onEvent applies them when the move finishes. onEvent also handles
 * clicks: it toggles a context menu whose buttons come from a ContextMenuListener, and it removes
 * corpses and finished state icons. Call setParams before init, and call init before any state or
 * movement call, because those use params and spriteModel.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.RemovePlayableEvent;
import com.fenrivo.mmo.client.event.SpellEndEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.LifeBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.IsometricLayer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.model.modifiers.PositionModifier3;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.RandomGenerator;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base class for every unit view. Subclasses supply the texture for each UnitState. The Runnable
 * implementation is registered as an attack-animation frame action, so run() fires during attack
 * animations.
 */
public abstract class EntityView extends Playable implements Runnable {

    /**
     * Logical position in tile units. It is kept as one instance and updated with setXY, so
     * callers holding the reference returned by getPosition see later moves.
     */
    protected final V2d position=new V2d();
    /**
     * Buttons and the range indicator shown while the context menu is open. onEvent reads their
     * positions relative to this unit's sprite.
     */
    private final ArrayList<Playable> contextButtons=new ArrayList<>();
    private final ArrayList<Playable> foreGroundPlayables=new ArrayList<>();
    private final ArrayList<Icon> stateIcons=new ArrayList<>();
    protected LifeBar lifeBar;
    protected TextureInfo textureInfo;
    protected UnitState state=UnitStateDefinitions.STOP;
    protected V2d viewPosition;
    protected EffectsManager effectsManager;
    protected int contextMenuStartRow=1;
    protected String currentAttackSound;
    /**
     * Integer effect ids currently applied to the unit. As a set, adding the same id twice has no
     * further effect.
     */
    private final HashSet<Integer> effects=new HashSet<>();
    private int id;
    /**
     * Animation frequency set through setAnimationFrequency. -1 means none was set, and then the
     * modifiers keep the frameLength timing.
     */
    private int frequency =-1;
    private Direction direction =Direction.S;
    private TextLabel nameLabel;
    private Icon icon;
    private Icon shadowIcon;
    private Icon questIcon;
    private int frameLength;
    private int range;
    private Icon rangeIcon;
    protected ClientWorkType currentWorkType;
    private boolean visible;
    private ManaBar manaBar;
    private int uniqueId;
    private int speed;
    private String UId;
    /**
     * Shared by all views, so a click on any unit can tell whether some context menu is already
     * open.
     */
    public static boolean contextMenuShown=false;
    private Icon targetIcon;
    private String specialCharacters;
    /**
     * A state requested while the sprite is still walking. It is applied on
     * MOVE_MODIFIER_FINISHED.
     */
    private UnitStateDefinitions nextState;
    private Direction nextDirection;
    private boolean noLabel;
    private ContextMenuListener contextMenuListener;
    private TextureInfo iconTextureInfo;
    private TextureInfo shadowTexture;
    private V2d iconPosition;
    private GameLight light;
    protected Runnable runOnAttack;
    protected EntityViewParams params;
    private Icon workAnimation;

    protected EntityView(GameContext ctx) {
        super(ctx);
    }

    public void setParams(EntityViewParams params){
        this.params=params;
    }

    public ArrayList<Playable> getForeGroundPlayables() {
        return foreGroundPlayables;
    }

    public String getAtlasName(){
        return params.atlasName;
    }


    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Builds all visual parts from params, so params must already be set. A texture string with
     * "&" is split, e.g. "body&cape" gives a TextureInfo from "body" with "cape" added as a second
     * layer. A frameLength of -1 falls back to the global ANIMATION_FRAME_LENGTH.
     */
    public void init(EffectsManager effectsManager) {
        this.effectsManager = effectsManager;
        this.frameLength = params.frameLength == -1 ? ClientGS.settings.ANIMATION_FRAME_LENGTH : params.frameLength;
        if(params.texture!=null) {
            if(params.texture.contains("&")){
                String[] textures=params.texture.split("&");
                textureInfo = new TextureInfo(TexturePack.getTexture(textures[0], params.colorMatrix), params.textureNumber);
                for(int i=1;i<textures.length;i++){
                    textureInfo.addTexture(TexturePack.getTexture(textures[i], params.colorMatrix));
                }

            }else{
                textureInfo = new TextureInfo(TexturePack.getTexture(params.texture, params.colorMatrix, getSpec()), params.textureNumber);
            }
        }
        if(params.iconTexture!=null){
            iconTextureInfo = new TextureInfo(TexturePack.getTexture(params.iconTexture), params.iconTextureNumber);
            iconPosition=params.iconTexturePosition;
        }
        if(params.shadow!=null){
            shadowTexture = new TextureInfo(TexturePack.getTexture(params.shadow), params.shadowNumber);
        }
        // Two placement modes. Centered textures use sprite-model coordinates lifted by
        // ENTITY_VCENTER. Otherwise the tile position is scaled by TILE_SIZE and offset by half
        // the view size: position (3,4) with tile 32 and view size (64,64) gives
        // (96,128)+(32,32)=(128,160).
        if(params.centerTexture) {
            viewPosition = SpriteModel.toSpriteModelPosition(position);
            viewPosition.add(0, ClientGS.settings.ENTITY_VCENTER);
        }else{
            viewPosition=V2d.mul(position,ClientGS.settings.TILE_SIZE);
            viewPosition.add(V2d.div(getViewSize(),2));
        }
        if(params.texturePosition!=null){
            viewPosition.add(params.texturePosition);
        }
        // The abstract getTextureInfo is called here, so a subclass must be able to answer for the
        // initial STOP state during init.
        spriteModel=new SpriteModel(getTextureInfo(getUnitState()),viewPosition);
        if(params.resize!=null){
            spriteModel.setRequestedSize(params.resize);
        }
        if(params.scale!=1){
            spriteModel.scale(params.scale);
        }
        if(params.animation!=null && effectsManager!=null){
            String[] animations=params.animation.split("&");
            for (String s : animations) {
                effectsManager.createAnimation(s, this);
            }
        }
        // The bar is built with 7, and changeLife treats any life below 7 as not full.
        lifeBar = new LifeBar(ctx,7);
        lifeBar.setPosition(new V2d(0,params.hpBarMargin));
        if(params.center!=null)     lifeBar.getSpriteModel().getPosition().add(params.center);
        // With SHOW_AFTER_CLICK the bar is kept off screen until displayContextMenu adds it.
        if(params.showLifeBar ==ShowLifeBar.SHOW) foreGroundPlayables.add(lifeBar);
        if(iconTextureInfo!=null){
            icon=new Icon(ctx,iconTextureInfo,V2d.add(viewPosition, iconPosition));
            ctx.getLayerManager().getForegroundLayer().addPlayable(icon);
        }
        if(shadowTexture!=null){
            // The shadow is added as a child at relative offset (0,0), so it follows the sprite.
            // updateShadow adds or removes it later.
            shadowIcon=new Icon(ctx,shadowTexture,new V2d());
            shadowIcon.getSpriteModel().setContainsRelativePositioning(true);
            add(shadowIcon);
        }

    }

    public abstract TextureInfo getTextureInfo(UnitState state);

    protected Direction getDirection() {
        return direction;
    }

    private UnitState getUnitState() {
        return state;
    }

    /**
     * Re-applies the current look without relying on changeUnitState's equality check. A work type
     * in progress takes priority over the plain state.
     */
    public void refreshUnitState(){
        if(currentWorkType!=null) {
            startWorking(currentWorkType, direction);
        }else{
            forceUnitState(state,direction);
        }
    }

    /**
     * Applies a state even when it equals the current one. The frame is reset to 0 and the scale
     * is re-applied, because the new TextureInfo replaces the old one. Any work overlay animation
     * is dropped from the foreground. STOP clears both modifiers. Other states drop a leftover
     * position modifier unless they are WALK.
     */
    protected void forceUnitState(UnitState state, Direction direction){
        this.state=state;
        this.direction=direction;
        spriteModel.setTextureNumber(0);
        spriteModel.setTextureInfo(getTextureInfo(state));
        if(params.scale!=1){
            spriteModel.scale(params.scale);
        }
        if(workAnimation!=null){
            getForeGroundPlayables().remove(workAnimation);
            workAnimation=null;
        }
        if(state ==UnitStateDefinitions.STOP) {
            spriteModel.setAnimateModifier(null);
            spriteModel.setPositionModifier(null);
        }
        else{
            // Death plays once and stays on its last frame. Every other animated state loops.
            boolean animationLoop= state !=UnitStateDefinitions.DEATH;
            if(state !=UnitStateDefinitions.WALK && spriteModel.getPositionModifier()!=null){
                spriteModel.setPositionModifier(null);
            }
            // The existing modifier is reused. Its frame action and sound are reset so that
            // callbacks from an earlier attack do not fire in the new state.
            if(spriteModel.getAnimationModifier()==null){
                spriteModel.setAnimateModifier(new AnimationModifier(ctx,frameLength,animationLoop));
            }else{
                ((AnimationModifier)spriteModel.getAnimationModifier()).setFrameDuration(frameLength);
                ((AnimationModifier)spriteModel.getAnimationModifier()).setLoop(animationLoop);
                ((AnimationModifier)spriteModel.getAnimationModifier()).setFrameAction(-1,null);
                ((AnimationModifier)spriteModel.getAnimationModifier()).setNullSound();

            }
            // Applies a frequency stored by setAnimationFrequency to the new state. The pause is
            // reset so an earlier attack's wait does not carry over.
            if(frequency!=-1) {
                ((AnimationModifier) spriteModel.getAnimationModifier()).updateFrequency(frequency);
                ((AnimationModifier) spriteModel.getAnimationModifier()).setPauseTime(0);
            }
            // Attack animations play the "attack" sounds and register this view as the frame
            // action, which calls run() and thus runOnAttack.
            if(state == UnitStateDefinitions.ATTACK) {
                ((AnimationModifier) spriteModel.getAnimationModifier()).setSound(params.sounds.get("attack"), -2);
                // Attack playback is capped at 1500 and the rest becomes a pause. For example,
                // frequency 2000 plays over 1500 and then waits 500.
                if (frequency > 1500) {
                    ((AnimationModifier) spriteModel.getAnimationModifier()).updateFrequency(1500);
                    ((AnimationModifier) spriteModel.getAnimationModifier()).setPauseTime(frequency - 1500);
                }
                ((AnimationModifier) spriteModel.getAnimationModifier()).setFrameAction(-2,this);
            }
        }
    }

    /**
     * Skips the reset when nothing changes, so a running animation is not restarted from frame 0.
     */
    private void changeUnitState(UnitState state, Direction direction) {
        if(this.state!=state || this.direction!=direction) forceUnitState(state,direction);
    }

    /**
     * Moves the unit to a new tile position and clears any work type. Moves longer than 2 tiles
     * snap the sprite into place. Shorter ones animate through PositionModifier3 at the current
     * speed.
     */
    public void walk(V2d position) {
        currentWorkType=null;
        // The teleport distance and the direction must be computed before position is overwritten.
        // For example, going from (1,1) to (5,1) has distance 4, so the sprite snaps.
        boolean teleport = Calculator.calcDistance(this.position, position) > 2;
        Direction direction=Direction.getDirection(this.position,position);
        this.position.setXY(position);
        V2d newPosition=SpriteModel.toSpriteModelPosition(position);
        newPosition.add(0, ClientGS.settings.ENTITY_VCENTER);
        if(params.texturePosition!=null){
            newPosition.add(params.texturePosition);
        }
        if(!teleport) {
            changeUnitState(UnitStateDefinitions.WALK,direction);
            // The modifier is created after changeUnitState. forceUnitState would drop a position
            // modifier set earlier for any state other than WALK.
            spriteModel.setPositionModifier(new PositionModifier3(newPosition, speed, this, ctx));
        }
        else{
            spriteModel.setPositionModifier(null);
            changeUnitState(UnitStateDefinitions.STOP,direction);
            spriteModel.setPosition(newPosition);
        }
        // viewPosition holds the destination right away, even while the sprite is still moving
        // toward it.
        viewPosition=newPosition;
    }

    /**
     * While a move is in progress, the stop is deferred until MOVE_MODIFIER_FINISHED. Otherwise
     * the walking state would replace it at once.
     */
    public void stop() {
        if(spriteModel.getPositionModifier()==null) changeUnitState(UnitStateDefinitions.STOP, direction);
        else{
            nextState=UnitStateDefinitions.STOP;
            nextDirection=direction;
        }

    }
   /**
    * Deferred in the same way as stop while the sprite is moving.
    */
   public void attack(Direction direction) {
       if(spriteModel.getPositionModifier()==null) changeUnitState(UnitStateDefinitions.ATTACK, direction);
       else{
           nextState=UnitStateDefinitions.ATTACK;
           nextDirection=direction;
       }
    }

    /**
     * Switches to the one-shot death animation and drops the life bar and target icon. The view
     * moves from the units layer to the graves layer. A RemovePlayableEvent is scheduled after
     * CORPSE_DISPLAY_TIME, and onEvent handles it to clear the corpse.
     */
    public void death(boolean playSound) {
        clearContextButtons();
        if(playSound) {
            // Picks one entry at random from the configured "death" sounds.
            ctx.getEffectsManager().playSound(RandomGenerator.getRandomString(params.sounds.get("death")));
        }
        changeUnitState(UnitStateDefinitions.DEATH,direction);
        foreGroundPlayables.remove(lifeBar);
        if(targetIcon!=null) {
            foreGroundPlayables.remove(targetIcon);
        }
        if(getSpriteModel()!=null) {
            ctx.getLayerManager().getUnitsLayer().remove(this);
            ctx.getLayerManager().getGravesLayer().addPlayable(this);
            ctx.getTaskExecutor().addTask(this, new RemovePlayableEvent(this), ClientGS.settings.CORPSE_DISPLAY_TIME);
        }
    }



    /**
     * Handles delayed tasks and input for this unit. It returns true only when the event is
     * consumed. Missed clicks and finished moves return false so other handlers can see them.
     */
    @Override
    public boolean onEvent(Event event) {
        if(event.getEventType()==Event.REMOVE_PLAYABLE){
            ctx.getLayerManager().getGravesLayer().remove(((RemovePlayableEvent) event).getPlayable());
            return true;
        }else if(event.getEventType()==GameEvent.SPELL_END){
            // Fires when a state icon's display time ends. The remaining icons are laid out again
            // so they stay centred.
            Icon icon=((SpellEndEvent) event).getAnimation();
            playables.remove(icon);
            if(stateIcons.contains(icon)){
                stateIcons.remove(icon);
                updateStateIcons();
            }
            return true;
        }else if(event.getEventType() == Event.SINGLE_CLICK){
            // Context buttons are checked before the unit body, so a button drawn over the sprite
            // gets the click. Button positions are relative to the sprite and are added to its
            // position first.
            for (Playable contextButton : contextButtons) {
                V2f pos = V2f.add(contextButton.getSpriteModel().getPosition(), getSpriteModel().getPosition());
                if (Calculator.contains(pos, contextButton.getSpriteModel().getRequestedSize(), ((UIEvent) event).getPosition())) {
                    if(contextButton instanceof Button) {
                        ((Button) contextButton).click();
                        return true;
                    }
                }
            }
            V2d size = spriteModel.getTextureInfo() != null ? spriteModel.getRequestedSize() : getViewSize();
            // The body hit area is a square sized at 40% of the width in MMORTS mode and 75%
            // otherwise. A 64-pixel width gives 25 or 48. params.clickSize overrides it.
            V2d currentClickSize = new V2d((int) (size.getX()*(GS.isMMORTS() ?0.4:0.75)));
            V2f spritePosition = spriteModel.getPosition();
            if(params.center!=null){
                spritePosition = V2f.add(spritePosition,params.center);
            }
            if(params.clickSize!=null) currentClickSize = params.clickSize;
            // A click on the unit opens the menu if none is open. A second click, or any click
            // elsewhere, closes this unit's buttons.
            if (Calculator.contains(spritePosition, currentClickSize, ((UIEvent) event).getPosition())) {
                if (!contextMenuShown) {
                    showContextMenu();
                    return true;
                } else clearContextButtons();
            }
            else clearContextButtons();
        }else if(event.getEventType()==Event.MOVE_MODIFIER_FINISHED){
            // Units in an isometric layer are drawn in sorted order, and a finished move can
            // change that order.
            if(GS.isMMORTS()){
                ((IsometricLayer)ctx.getLayerManager().getUnitsLayer()).setNeedSorting();
            }
            // Applies a stop or attack that arrived while walking, unless work started in the
            // meantime.
            if(nextState!=null && currentWorkType==null && nextDirection!=null){
                changeUnitState(nextState,nextDirection);
                nextState=null;
            }
        }
        return false;

    }

    /**
     * Updates the bar from a life value on the 0–7 scale the bar was built with. -1 removes the
     * bar.
     */
    public void changeLife(int life) {
        if (lifeBar != null) {
            if (life == -1) {
                foreGroundPlayables.remove(lifeBar);
            } else {
                lifeBar.setLife(life);
                if(params.showLifeBar == ShowLifeBar.SHOW_NOT_FULL) {
                    // With SHOW_NOT_FULL the bar shows only for life below 7 and hides again at 7.
                    if (life < 7) { if (!foreGroundPlayables.contains(lifeBar)) foreGroundPlayables.add(lifeBar); }
                    else foreGroundPlayables.remove(lifeBar);
                }
                // lifeLevels selects texture frames by health. With 2 levels, life 5 uses frame 0
                // and life 6 uses frame 1. With any other positive value, the frame index equals
                // the life the bar reports. The shadow follows the same frame.
                if(params.lifeLevels >0){
                    if(params.lifeLevels ==2) {
                        if (life < 6) {
                            textureInfo.setPosition(0);
                            if(shadowTexture!=null) shadowTexture.setPosition(0);
                        } else{
                            textureInfo.setPosition(1);
                            if(shadowTexture!=null) shadowTexture.setPosition(1);
                        }
                    }else {
                        textureInfo.setPosition(lifeBar.getLife());
                        if(shadowTexture!=null) shadowTexture.setPosition(lifeBar.getLife());
                    }
                }
            }

        }
    }

    /**
     * Returns 0 before init has created the bar.
     */
    public int getLife() {
        if (lifeBar != null) {
            return lifeBar.getLife();
        }
        return 0;
    }

    /**
     * Frame-action callback registered for attack animations in forceUnitState.
     */
    @Override
    public void run() {
        if(runOnAttack!=null) runOnAttack.run();
    }

    /**
     * Detaches the view: child and foreground lists are emptied, the view leaves the units layer,
     * and the icons placed directly on the foreground layer are removed.
     */
    public void remove() {
        effects.clear();
        playables.clear();
        foreGroundPlayables.clear();
        clearContextButtons();
        ctx.getLayerManager().getUnitsLayer().remove(this);
        if(icon!=null) ctx.getLayerManager().getForegroundLayer().remove(icon);
        if(questIcon!=null) ctx.getLayerManager().getForegroundLayer().remove(questIcon);
    }

    @Override
    public boolean drawParentFirst() {
        return false;
    }


    public boolean isWoman() {
        return false;
    }


    /**
     * Clamps mana to the maximum, e.g. mana 12 with max 10 becomes 10. The bar is created on the
     * first call with a positive maximum and placed at y 36. Calls with maxMana 0 or less change
     * nothing.
     */
    public void setMana(int mana, int maxMana) {
        if(mana>maxMana) mana=maxMana;
        if (maxMana > 0) {
            if (manaBar == null) {
                manaBar = new ManaBar(ctx,maxMana);
                manaBar.setPosition(new V2d(0,36));
                foreGroundPlayables.add(manaBar);
            }
            manaBar.setMaxMana(maxMana);
            manaBar.setMana(mana);
        }
    }

    public String getUId() {
        return UId;
    }

    /**
     * Setting the UId rebuilds the label, because the UId outranks params.label.
     */
    public void setUId(String UId) {
        this.UId = UId;
        updateLabel();
    }

    /**
     * Toggles the target icon by creating it or clearing the reference. Its texture depends on the
     * game mode, and it sits at params.center when present.
     */
    public void switchTargetIcon(){
        if(targetIcon==null){
            targetIcon=new Icon(ctx,
                    GS.isOmega()?new TextureInfo(CommonPack.UI_CONTROLLS,10): new TextureInfo(CommonPack.CONTEXT_BUTTONS,20),
                    params.center!=null?params.center:new V2d(0,0));
        }else targetIcon=null;
    }

    public void castingSpell(boolean start) {

    }

    public TextLabel getNameLabel() {
        return nameLabel;
    }

    /**
     * Returns an empty string when no label was ever created.
     */
    public String getLabel() {
        if(nameLabel!=null) return nameLabel.getText();
        else return "";
    }

    public void setSpecialCharacters(String specialCharacters){
        this.specialCharacters=specialCharacters;
        updateLabel();
    }

    public String getSpecialCharacters(){
        return specialCharacters;
    }

    /**
     * Picks the label text by precedence: specialCharacters, then UId, then params.label. The
     * label is created once; later calls change only its text and keep its colour. An empty result
     * leaves any existing label as it is.
     */
    private void updateLabel(){
        if(noLabel) return;
        String label = params.label != null ? params.label : "";
        if(UId!=null) label=UId;
        if(specialCharacters!=null) label=specialCharacters;
        if(!label.equals("")) {
            if (nameLabel == null) {
                TextInfo textInfo=new TextInfo(label, GS.isOmega()?12:20,-1, GS.isOmega()? ClientGS.settings.DEFAULT_BOLD_FONT: ClientGS.settings.DEFAULT_FONT);
                textInfo.setAlign(TextAlign.CENTER);
                nameLabel = new TextLabel(ctx, textInfo,
                        new V2d(params.labelPosition.getX(),(GS.isOmega()? -8 : (GS.isMMORTS()?-6:-18)) + params.labelMargin + params.labelPosition.getY()));
                nameLabel.getSpriteModel().setContainsRelativePositioning(true);
                if(params.center!=null)     nameLabel.getSpriteModel().getPosition().add(params.center);
                // With SHOW_AFTER_CLICK the label is built but not shown. noLabel makes later
                // updates return early until displayContextMenu clears it.
                if(params.showLifeBar!=ShowLifeBar.SHOW_AFTER_CLICK) foreGroundPlayables.add(nameLabel);
                else noLabel=true;
            } else nameLabel.setText(label,nameLabel.getColor());
        }

    }

    public boolean isLabelVisible() {
        return nameLabel!=null && !noLabel;
    }

    public void hideLabel(boolean hide) {
        this.noLabel=hide;
    }

    /**
     * Enters or leaves a work activity. The work type's direction value picks the visuals. 0
     * reuses the attack animation. -1 shows a separate overlay animation, mirrored for directions
     * from SW onward. 8 loads a texture per facing, "work/<name>_<direction>". Any other value
     * loads a single "work/<name>" texture. A null work type stops only if work was in progress.
     */
    public void startWorking(ClientWorkType workType,Direction direction) {
        this.direction=direction;
        if (workType != null) {
            L.d("start working " + workType.name);
            currentWorkType = workType;
            if(workType.direction==0){
                forceUnitState(UnitStateDefinitions.ATTACK,direction);
            }else if(workType.direction==-1){
                forceUnitState(UnitStateDefinitions.STOP,direction);
                workAnimation=effectsManager.createAnimation(workType.name,this);
                workAnimation.getSpriteModel().getTextureInfo().setFlip(direction.getDirectionId()>=Direction.SW.getDirectionId());
            }else {
                TexturePack texture;
                if(workType.direction==8) {
                    texture=TexturePack.getTexture("work/" + workType.name + "_" + getDirection().getDirectionName());
                }else{
                    texture=TexturePack.getTexture("work/" + workType.name);
                }
                // Replaces the textureInfo field with the work texture. The scale is re-applied
                // because the new texture resets the sprite's size.
                textureInfo = new TextureInfo(texture);
                spriteModel.setTextureInfo(textureInfo);
                spriteModel.setTextureNumber(0);
                if(params.scale!=1){
                    spriteModel.scale(params.scale);
                }
                AnimationModifier animationModifier;
                if (workType.sound == null) animationModifier = new AnimationModifier(ctx, frameLength);
                else {
                    animationModifier = new AnimationModifier(ctx, frameLength, workType.sound, workType.frame_sound);
                }
                // Work animations use the same 1500 cap as attacks. Any frequency above it becomes
                // a pause.
                if(frequency!=-1) {
                    if(frequency>1500) {
                        animationModifier.updateFrequency(1500);
                        animationModifier.setPauseTime(frequency - 1500);
                    }else animationModifier.updateFrequency(frequency);
                }
                spriteModel.setAnimateModifier(animationModifier);
            }
        } else if(currentWorkType!=null){
            L.d("stop working ");
            currentWorkType=null;
            forceUnitState(UnitStateDefinitions.STOP,direction);

        }
    }

    public boolean showOnMiniMap(){
        return params.displayOnMiniMap;
    }

    /**
     * Makes a fresh instance of the same subclass through its public GameContext constructor and
     * shares this view's params. The copy is not initialised, so init must still be called on it.
     * Returns null if reflection fails.
     */
    public EntityView create() {
        try {
            EntityView e= getClass().getConstructor(GameContext.class).newInstance(ctx);
            e.params=params;
            return e;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public String getSpec() {
        return params.spec;
    }

    /**
     * Shows the quest-ready icon, frame 0, above the unit. An existing icon is re-textured instead
     * of being added a second time. Passing false removes it.
     */
    public void setQuestReady(boolean ready) {
        if(ready){
            if(questIcon==null){
                questIcon=new Icon(ctx,new TextureInfo(CommonPack.QUEST_ICONS,0),V2d.add(viewPosition,new V2d(0, ClientGS.settings.STATE_ICON_VCENTER)));
                ctx.getLayerManager().getForegroundLayer().addPlayable(questIcon);
            }else{
                questIcon.setTexture(new TextureInfo(CommonPack.QUEST_ICONS,0));
            }

        }else{
            ctx.getLayerManager().getForegroundLayer().remove(questIcon);
            questIcon=null;
        }
    }

    /**
     * Always replaces any quest icon with frame 1 at the same spot.
     */
    public void setQuestLevel() {
        if(questIcon!=null) ctx.getLayerManager().getForegroundLayer().remove(questIcon);
        questIcon=new Icon(ctx,new TextureInfo(CommonPack.QUEST_ICONS,1),V2d.add(viewPosition,new V2d(0, ClientGS.settings.STATE_ICON_VCENTER)));
        ctx.getLayerManager().getForegroundLayer().addPlayable(questIcon);
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setRange(int range) {
        this.range = range;
    }

    /**
     * Adds a range circle to the context buttons, so clearing the menu also removes it. The
     * diameter is range*TILE_SIZE*2 plus the view width: range 3, tile 32 and width 64 give 256.
     * Returns true only when the circle was newly added.
     */
    private boolean showRange(){
        if(range>0 && !contextButtons.contains(rangeIcon)) {
            rangeIcon = new Icon(ctx, new TextureInfo(CommonPack.TOWER_RANGE), getCenter()!=null?getCenter():new V2d());
            rangeIcon.getSpriteModel().setRequestedSize(new V2d(range * ClientGS.settings.TILE_SIZE * 2 + getViewSize().getX()));
            contextButtons.add(rangeIcon);
            return true;
        }else return false;
    }

    public void changeTexture(int textureNumber) {
        getSpriteModel().setTextureNumber(textureNumber);
    }

    public V2d getCenter() {
        return params.center;
    }

    public void setCurrentAttackSound(String val) {
        L.d("setCurrentAttackSound="+val);
        this.currentAttackSound=val;
    }

    public void hideLifeBar() {
        foreGroundPlayables.remove(lifeBar);
    }

    public void showLifeBar() {
        if(!foreGroundPlayables.contains(lifeBar)){
            foreGroundPlayables.add(lifeBar);
        }
    }

    /**
     * Plays the "state<id>" animation above the unit. A positive showTime loops it for that many
     * seconds; the cast to long keeps the millisecond value from overflowing int. Otherwise it
     * plays once, removes itself on its last frame, and is dropped from the layout after 800 ms by
     * the SPELL_END event.
     */
    public void showStateIcon(int iconId, int showTime) {
        Icon animation=effectsManager.createAnimation("state"+iconId,null);
        if(animation!=null) {
            AnimationModifier animationModifier = (AnimationModifier) animation.getSpriteModel().getAnimationModifier();
            if (showTime > 0) {
                animationModifier.setLoop(true);
                ctx.getTaskExecutor().addTask(this, new SpellEndEvent(animation), ((long) showTime) * 1000);
            } else {
                animationModifier.setLoop(false);
                animationModifier.setFrameAction(Integer.MAX_VALUE, () -> playables.remove(animation));
                ctx.getTaskExecutor().addTask(this, new SpellEndEvent(animation), 800L);

            }
            playables.add(animation);
            stateIcons.add(animation);
            updateStateIcons();
        }
    }

    /**
     * Centres the icons in a row at STATE_ICON_VCENTER. With w=20, three icons go to -20, 0 and
     * 20. With two, the half-step shift gives -10 and 10.
     */
    private void updateStateIcons() {
        int h=ClientGS.settings.STATE_ICON_VCENTER;
        int w=ClientGS.settings.STATE_ICON_HCENTER;
        for(int i=0;i<stateIcons.size();i++){
            int x=-stateIcons.size()/2*w + i*w;
            if(stateIcons.size()%2==0) x+=w/2;
            stateIcons.get(i).setPosition(new V2d(x,h));
        }
    }

    public void setContextMenuListener(ContextMenuListener contextMenuListener) {
        this.contextMenuListener=contextMenuListener;
    }


    /**
     * Requires a listener. The listener decides which menu entries this unit gets.
     */
    private void showContextMenu() {
        contextMenuListener.getContextMenu(this);
    }

    /**
     * Lays out one button per action id around the unit. The flag is raised only if a range circle
     * was added or entries exist. With SHOW_AFTER_CLICK the life bar and label are revealed. The
     * spacing comes from the icon size, e.g. a 48-pixel icon outside MMORTS gives 48/1.0666666 =
     * 45.
     */
    public void displayContextMenu(ArrayList<Integer> menu, V2d visibleMapSize, V2d mapPixelSize){
        if(showRange() || menu.size()>0 ){
            contextMenuShown=true;
        }
        if(!foreGroundPlayables.contains(lifeBar) && params.showLifeBar==ShowLifeBar.SHOW_AFTER_CLICK){
            noLabel=false;
            foreGroundPlayables.add(lifeBar);
            updateLabel();
        }
        V2d iconSize=new V2d(UIHelper.calculateIconSize(visibleMapSize));
        if(GS.isMMORTS()) iconSize.mul(.5);
        int spacing= (int) (iconSize.getX()/(GS.isMMORTS() ?0.9:1.0666666));
        int offsetY=0;
        // Units within 5 tiles of the map's bottom edge get their menu shifted up by 3.5 spacings,
        // so it stays on screen.
        if(position.getY() > mapPixelSize.getY()/ ClientGS.settings.TILE_SIZE -5) {
            offsetY=(int)(-3.5*spacing);
        }
        int row=contextMenuStartRow;
        int col=-1;
        for(int i=0;i< menu.size();i++) {
            V2d pos = new V2d(0, spacing*row);
            // One button sits centred at spacing*row. Two buttons sit side by side at -spacing/2
            // and +spacing/2. Three or more fill rows of three at columns -1, 0 and 1, starting at
            // contextMenuStartRow. Four buttons at row 1 go to (-s,s), (0,s), (s,s) and then
            // (-s,2s).
            if (menu.size() > 1) {
                if (menu.size() == 2) {
                    pos = new V2d((i == 0 ? -spacing : spacing) / 2, spacing);
                } else {
                    pos = new V2d(spacing * col, spacing * row);
                    if(++col==2){
                        col=-1;
                        row++;
                    }
                }
            }
            if(offsetY!=0) pos.setY(pos.getY()+offsetY);
            if(params.center!=null)     pos.add(params.center);
            // Copied into a final local so the click lambda sends the id of its own button.
            final int actionId = menu.get(i);
            Button actionButton = new Button(ctx,new TextureInfo(CommonPack.CONTEXT_BUTTONS, actionId), pos);
            addContextButton(actionButton, iconSize);
            actionButton.setOnClickListener(() -> {
                contextMenuListener.execute(EntityView.this, actionId);
                clearContextButtons();
                return true;
            });
        }
    }

    /**
     * Buttons are positioned relative to the unit, matching the offset onEvent adds before
     * hit-testing.
     */
    private void addContextButton(final Button button, V2d iconSize) {
        button.getSpriteModel().setContainsRelativePositioning(true);
        contextButtons.add(button);
        button.getSpriteModel().setRequestedSize(iconSize);
    }

    public ArrayList<Playable> getContextButtons(){
        return contextButtons;
    }

    /**
     * Resets the shared flag only when this view actually had buttons. Clearing an empty list
     * leaves another unit's open menu marked as shown.
     */
    private void clearContextButtons(){
        if(!contextButtons.isEmpty()) {
            contextButtons.clear();
            contextMenuShown=false;
         }
    }

    /**
     * Returns false when no listener has been set.
     */
    protected boolean isNearHero(V2d position) {
        if(contextMenuListener != null) return contextMenuListener.isNearHero(position);
        return false;
    }

    public Playable getTargetIcon(){
        return targetIcon;
    }

    public V2d getViewSize() {
        return params.viewSize;
    }

    public V2d getPosition(){
        return position;
    }

    /**
     * Copies the coordinates only. The sprite does not move; walk does that.
     */
    public void setPosition(V2d position){
        this.position.setXY(position);
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void addLight(GameLight light) {
        this.light=light;
    }

    public GameLight getLight() {
        return light;
    }

    public String getAnimation() {
        return params.animation;
    }

    public void setRunOnAttack(Runnable runOnAttack){
        this.runOnAttack=runOnAttack;
    }

    /**
     * Plays one non-looping attack toward a point in sprite coordinates. It then restores what the
     * unit was doing before: the saved work type if one is still set, otherwise the saved state.
     * The previous state and direction are captured before the change, because the callback runs
     * later.
     */
    public void throwSomething(V2d endPosition) {
        final UnitState currentState=this.state;
        final Direction currentDirection=getDirection();
        Direction direction = Direction.getDirection(getSpriteModel().getPosition().toV2d(), endPosition);
        // If the unit is already attacking in that direction, changeUnitState keeps the running
        // modifier, and the loop and frame action below are set on it.
        changeUnitState(UnitStateDefinitions.ATTACK,direction);
        ((AnimationModifier)spriteModel.getAnimationModifier()).setLoop(false);
        ((AnimationModifier)spriteModel.getAnimationModifier()).setFrameAction(Integer.MAX_VALUE,()->{
            if(currentWorkType!=null){
                startWorking(currentWorkType,currentDirection);
            }else{
                changeUnitState(currentState,currentDirection);
            }
        });
    }

    public boolean hasEffect(int id){
        return effects.contains(id);
    }

    public void addEffect(int id){
        effects.add(id);
    }

    public void removeEffect(int id) {
        effects.remove(id);
    }

    /**
     * Adds or removes the shadow child on demand. It is not added twice if it is already present.
     */
    public void updateShadow(boolean shadow) {
        if(shadowIcon!=null) {
            if (shadow) {
                if (!getContainedPlayables().contains(shadowIcon)) {
                    add(shadowIcon);
                }
            } else {
                getContainedPlayables().remove(shadowIcon);
            }
        }
    }

    public String getName() {
        return params.name;
    }

    /**
     * Stores the frequency for later state changes and applies it to the current animation.
     * Attacks and work cap at 1500 and turn the excess into a pause; other states use the value
     * directly.
     */
    public void setAnimationFrequency(int frequency) {
        this.frequency=frequency;
        if(spriteModel.getAnimationModifier()!=null) {
            AnimationModifier animationModifier = (AnimationModifier) spriteModel.getAnimationModifier();
            animationModifier.setPauseTime(0);
            if (state == UnitStateDefinitions.ATTACK || currentWorkType != null) {
                if (frequency > 1500) {
                    ((AnimationModifier) spriteModel.getAnimationModifier()).updateFrequency(1500);
                    ((AnimationModifier) spriteModel.getAnimationModifier()).setPauseTime(frequency - 1500);
                    return;
                }
            }
            animationModifier.updateFrequency(frequency);
        }
    }

    /**
     * Foreground extras are positioned relative to the unit, like labels and bars.
     */
    public void addForeground(Icon icon) {
        getForeGroundPlayables().add(icon);
        icon.getSpriteModel().setContainsRelativePositioning(true);
    }
}
