/*
 * Describes a texture pack by its name, size, frame count, color matrix and an opaque data object.
 */
package com.fenrivo.mmo.client.view.texture;

import com.fenrivo.mmo.common.util.V2d;

public interface Pack {
	
	public String getName();
	public V2d getSize();
	public void setSize(int x, int y, int length);
	public Object getPrivateData();
	public void setPrivateData(Object privateData);
	public float[] getColorMatrix();
	public int getLength();

}
