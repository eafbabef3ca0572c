/*
 * Lists the seven kinds of value an item parameter can hold.
 */
package com.fenrivo.mmo.common.items;

public enum ItemValueType {
BOOLEAN, INTEGER, STRING, MATRIX, LONG, MODIFIERS, LIST;
}
