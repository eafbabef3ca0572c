/*
 * Interface for unit states, each exposing a string name through getName.
 */
package com.fenrivo.mmo.client;

public interface UnitState {
    String getName();
}
