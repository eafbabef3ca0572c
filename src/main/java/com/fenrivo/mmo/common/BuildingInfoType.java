package com.fenrivo.mmo.common;

/**
 * Selects which cost, labor and time figures a building reports.
 */
public enum BuildingInfoType {
	INITIAL /* initial resources cost, labor, and construction time */,
	UPGRADE /* initial cost plus upgrade cost times level */,
	CURRENT /* current resources cost, labor, and construction time.  Same as initial if level =0 */
}
