/*
 * A text entry with actor, layout, timing, event and voice settings; duplicate copies every field
 * into a new Line.
 */
package com.tordevia.stranger.model;

import com.badlogic.gdx.graphics.Color;

public class Line {

    public String actor;
    public String value;
    public float textTime;
    /**
     * xPosition, yPosition and flip start null, so readers must handle null before unboxing.
     * width, height and onHUD get defaults.
     */
    public Float xPosition;
    public Float yPosition;
    public Float width;
    public Float height = 0f;
    /**
     * The default is the shared Color.WHITE object. duplicate copies the reference, so a copy
     * points to the same Color instance.
     */
    public Color color = Color.WHITE;
    public int align;
    public float talkTime;
    public float talkDelay;
    public Boolean flip;
    public Boolean onHUD = false;
    public String attachedName;
    public String eventName;
    /**
     * duplicate carries this flag over, so copying a line whose event already fired yields a copy
     * already marked as fired.
     */
    public boolean eventCalled = false;
    public String expressionName;
    public String voiceFile;
    public boolean voiceSkippable = true;

    public Line() {
        width = 700f;
    }

    public Line duplicate() {
        Line l = new Line();
        l.actor = actor;
        l.value = value;
        l.textTime = textTime;
        l.xPosition = xPosition;
        l.yPosition = yPosition;
        l.width = width;
        l.height = height;
        l.color = color;
        l.align = align;
        l.talkTime = talkTime;
        l.talkDelay = talkDelay;
        l.flip = flip;
        l.onHUD = onHUD;
        l.attachedName = attachedName;
        l.eventName = eventName;
        l.eventCalled = eventCalled;
        l.expressionName = expressionName;
        l.voiceFile = voiceFile;
        l.voiceSkippable = voiceSkippable;
        return l;
    }
}
