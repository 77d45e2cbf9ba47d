/*
 * Constants for the controller: the port it listens on, a wait time, and the player package it
 * restarts.
 */
package org.evrazo.signagecontroller;

public class DevConfig {
    public static final int PORT_NUMBER = 55555;
    /**
     * 2 * 60 * 1000 = 120000 milliseconds, or two minutes.
     */
    public static final long DELAY_DURATION_WAITING = 2 * 60 * 1000;
    public static final String PLAYER_APP_NAME = "air.me.signage.player";

}
