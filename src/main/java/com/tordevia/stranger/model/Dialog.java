/*
 * A keyed list of lines, skippable by default. duplicate builds its copy from new Line objects, so
 * changing a copied line's fields, such as eventCalled, leaves the original untouched.
 */
package com.tordevia.stranger.model;

import com.badlogic.gdx.utils.Array;

public class Dialog {

    public String key;
    public boolean skippable = true;
    public Array<Line> mLines = new Array<>();

    public Dialog duplicate() {
        Dialog dialog = new Dialog();
        dialog.key = key;
        dialog.skippable = skippable;
        for (Line l : mLines) dialog.mLines.add(l.duplicate());

        return dialog;
    }
}
