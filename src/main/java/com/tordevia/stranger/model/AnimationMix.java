/*
 * Holds a from name, a to name and a float duration, all set once by the constructor.
 */
package com.tordevia.stranger.model;

public class AnimationMix {
    public String from;
    public String to;
    public float duration;

    public AnimationMix(String from, String to, float duration) {

        this.from = from;
        this.to = to;
        this.duration = duration;
    }
}
