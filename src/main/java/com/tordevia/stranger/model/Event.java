/*
 * An event key with a count; toString prints the bare key for 1 and appends the count above 1,
 * e.g. "dog_out(2)".
 */
package com.tordevia.stranger.model;

public class Event {

    public String key;
    public int counter = 1;

    @Override
    public String toString() {
        return key + ((counter > 1)? "(" + counter + ")" : "");
    }
}
