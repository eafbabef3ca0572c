/*
 * Enumerates nine item actions, from TAKE and USE through INSPECT.
 */
package com.fenrivo.mmo.common.network;

public enum ItemAction {
TAKE, USE, WEAR, WEAR2, SHOP, STORE, ADD_SELL, ADD_BUY, INSPECT;
}
