package com.tordevia.stranger.music;

import com.badlogic.gdx.audio.Sound;

/**
 * Pairs a Sound with the id returned when it was played, so that one playing instance can be
 * addressed later.
 */
public class VoiceWrap {

    /**
     * Sound object
     */

    public Sound sound;

    /**
     * Sound id
     */

    public long id;

}
