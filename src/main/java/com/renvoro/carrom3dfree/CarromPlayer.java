/*
 * Declares two no-argument hooks a player implementation supplies: strategize and reset.
 */
package com.renvoro.carrom3dfree;

public interface CarromPlayer {
    void strategize();

    void reset();
}
