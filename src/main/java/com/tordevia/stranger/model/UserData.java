/*
 * Stores walk-to points for named hits, optionally tied to an event. A name resolves to the first
 * event-tied point whose event GameProgress reports found, else to the plain entry.
 */
package com.tordevia.stranger.model;

import com.badlogic.gdx.math.Vector2;
import com.tordevia.stranger.util.GameProgress;

import java.util.ArrayList;
import java.util.HashMap;

public class UserData {

    private HashMap<String, Vector2> hitsDestiny = new HashMap<>();
    /**
     * One event list serves every hit name, so each lookup tries all recorded events in insertion
     * order.
     */
    private ArrayList<String> hitsEvents = new ArrayList<>();
    public float yZIndexOffset;
    public Vector2 hotspotOffset = new Vector2();
    public boolean hotspotOn = true;
    public boolean updateZIndex = true;

    public void addHitDestiny(String name, Vector2 destiny) {
        hitsDestiny.put(name, destiny);
    }

    /**
     * Stored under "name.event", e.g. "door.open_mailbox"; each event name is recorded once.
     */
    public void addHitDestiny(String name, String event, Vector2 destiny) {
        hitsDestiny.put(name + "." + event, destiny);

        if (!hitsEvents.contains(event))
            hitsEvents.add(event);
    }

    /**
     * Every listed name maps to the same Vector2 instance.
     */
    public void addHitDestiny(Vector2 destiny, String... name) {
        for (String key : name)
            hitsDestiny.put(key, destiny);
    }

    public Vector2 getHitDestiny(String name) {
        for (String e : hitsEvents) {
            String key = name + "." + e;
            if (hitsDestiny.containsKey(key) && GameProgress.findEvent(e))
                return hitsDestiny.get(key);
        }

        // Null when neither an active event key nor the plain name was stored.
        return hitsDestiny.get(name);
    }
}
