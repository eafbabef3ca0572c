/*
 * Empty interface with no members, serving only as a type.
 */
package com.fenrivo.mmo;

public interface GdxWindow {

}
