/*
 * Copies an actor's x, y and flip into a new plain object that later moves of the actor do not
 * change.
 */
package com.tordevia.stranger.model;

import com.tordevia.stranger.ui.KelvinActor;

public class PositionData {

    public float xPosition;
    public float yPosition;
    public boolean flip;

    public static PositionData getPosition(KelvinActor actor) {
        PositionData data = new PositionData();
        data.xPosition = actor.getX();
        data.yPosition = actor.getY();
        data.flip = actor.isFlip();
        return data;
    }
}
