/*
 * Holds a zone's display name, walk-to point and cursor name, which defaults to "walk_left".
 */
package com.tordevia.stranger.model;

import com.badlogic.gdx.math.Vector2;
import com.tordevia.stranger.util.LanguagesManager;

public class ZoneData {

    public String name;
    public Vector2 hitDestiny;
    public String cursorName = "walk_left";

    public ZoneData(String name) {
        // The key is translated once here, so name keeps that text if the language changes later.
        this.name = LanguagesManager.getInstance().getString(name);
    }

    public ZoneData(String name, Vector2 destiny, String cursorName) {
        this(name);
        this.hitDestiny = destiny;
        this.cursorName = cursorName;
    }
}
