/*
 * Stand-in for the phone's backlight API (com.siemens.mp.game.Light), which no registry serves.
 * It drives no device; it only keeps the state that the game last set.
 */
package com.siemens.mp.game;

public class Light {
    public static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
