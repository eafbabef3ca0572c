/*
 * Holds an item value type with text shown before and after it.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.items.ItemValueType;

public class DisplayedParam {

    public ItemValueType type;
    public String prefix, postfix;

}
