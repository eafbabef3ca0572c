/*
 * Enumerates texture load states: loaded, preloaded, unloaded and reload.
 */
package com.fenrivo.mmo.client.view.model;

public enum TextureState {
	LOADED, PRELOADED, UNLOADED, RELOAD;
}
