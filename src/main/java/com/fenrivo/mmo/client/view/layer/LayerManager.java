/*
 * The root of the view tree, holding seven fixed layers; only the units layer sorts its children
 * by Y. It registers itself on the GameContext and routes each event to the layers in a priority
 * order. An open popup takes all events, and an open window hides the world layers. It also stores
 * the screen size, from which orientation is derived.
 */
package com.fenrivo.mmo.client.view.layer;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class LayerManager extends Playable {

	private final ArrayList<Layer> layers = new ArrayList<Layer>();
	private final Layer gravesLayer;
	private final Layer unitsLayer;
	private final Layer foregroundLayer;
	private final Layer hudLayer;
	private final Layer windowLayer;
	private final Layer popupLayer;
	private final Layer alwaysLayer;
	
	public LayerManager(GameContext ctx) {
		super(ctx);
		ctx.setLayerManager(this);
		gravesLayer = new Layer(ctx);
		unitsLayer = new IsometricLayer(ctx);
		foregroundLayer = new Layer(ctx);
		hudLayer = new Layer(ctx);
		alwaysLayer = new Layer(ctx);
		windowLayer = new Layer(ctx);
		popupLayer = new Layer(ctx);
		// The order of these adds sets the order of the children returned by
		// getContainedPlayables, from the graves layer first to the popup layer last.
		layers.add(gravesLayer);
		layers.add(unitsLayer);
		layers.add(foregroundLayer);
		layers.add(hudLayer);
		layers.add(alwaysLayer);
		layers.add(windowLayer);
		layers.add(popupLayer);
		// all is already set here even though it is declared below, because field initializers run
		// before the constructor body.
		all.addAll(layers);
	}
	
	@Override
	public SpriteModel getSpriteModel() {
		return null;
	}
	
	private final ArrayList<Playable> all = new ArrayList<Playable>();
	
	@Override
	public ArrayList<Playable> getContainedPlayables() {
		return all;
	}

	public  Layer getUnitsLayer() {
		return unitsLayer;
	}

	public  Layer getForegroundLayer() {
		return foregroundLayer;
	}

	public Layer getWindowLayer(){
		return windowLayer;
	}
	
	public Layer getPopupLayer(){
		return popupLayer;
	}

	@Override
	public boolean onEvent(final Event event) {
		// While a window is open, the foreground, hud and units layers get no events. A popup
		// takes them alone; otherwise the always layer goes first, then the window.
		if (windowLayer.getContainedPlayables().size() > 0){
			if (popupLayer.getContainedPlayables().size() > 0){
				return popupLayer.onEvent(event);
			}else{
				if (alwaysLayer.onEvent(event)) {
					return true;
				}
				return windowLayer.onEvent(event);				
			}
		}
		// A popup with no window open is also modal.
		if (popupLayer.getContainedPlayables().size() > 0){
			return popupLayer.onEvent(event);
		}
		
		if (alwaysLayer.onEvent(event)) {
			return true;
		}
		if (foregroundLayer.onEvent(event)) {
			return true;
		}
		if (hudLayer.onEvent(event)) {
			return true;
		}
		// Units stand in the game world, so they are hit-tested with the shifted position.
		if (event instanceof UIEvent) {
			((UIEvent) event).setShift(true);
		}
		// The units layer comes last, so every screen-space layer gets the chance to consume an
		// event before the game world sees it.
		return unitsLayer.onEvent(event);
	}

	public void release() {
		for(Layer l : layers) {
			l.release();
		}
		layers.clear();
	}

	public Layer getGravesLayer() {
		return gravesLayer;
	}

	private V2d screenSize = new V2d();
	
	public V2d getScreenSize() {
		return screenSize;
	}

	public void setScreenSize(V2d screenSize) {
		this.screenSize = screenSize;
	}

	public Layer getHudLayer() {
		return hudLayer;
	}

	public Layer getAlwaysLayer() {
		return alwaysLayer;
	}

	/**
	 * Portrait means width < height; a square screen counts as landscape.
	 */
	public boolean isVertical() {
		// For an 800 by 480 screen this returns false; for 480 by 800 it returns true.
		return screenSize.getX() < screenSize.getY();
	}

}
