/*
 * Data holder for one WORK_TYPES settings entry: name, sound, frame timings and direction.
 */
package com.fenrivo.mmo.client;

public class ClientWorkType {
	public String name;
	public String sound;
	public int frame_sound;
	public int frame_time;
	public int frame_pause;
	public int direction;
}
