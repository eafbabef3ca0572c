/*
 * Holds integer constants for item actions such as putting on, taking off, dropping, looking and
 * using.
 */
package com.fenrivo.mmo.client.omega;

public interface OmegaCategory {
    int PUT_ON = 0;
    int TAKE_OFF = 1;
    int DROP = 2;
    int SCAVAGE = 3;
    int LOOK = 4;
    int PLUS = 5;

    int PUT_ON_WEAPON1 = 8;
    int PUT_ON_WEAPON2 = 9;


    int USE = 11;

    int SEPARATOR = 12;
    int CLOSE = 12;
}
