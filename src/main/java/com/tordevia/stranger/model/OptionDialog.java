/*
 * A keyed set of option lines plus a separate byeKey string.
 */
package com.tordevia.stranger.model;

import com.badlogic.gdx.utils.Array;

public class OptionDialog {

    public String key;
    public Array<OptionLine> mOptionLines = new Array<>();
    public String byeKey;
}
