/*
 * Lets the tween engine animate a FadeMusic's volume: getValues reports the current volume as a
 * single value, and setValues writes each tweened value back.
 */
package com.tordevia.stranger.music;

import aurelienribon.tweenengine.TweenAccessor;

public class MusicTweenAccessor implements TweenAccessor<FadeMusic> {

    public static final int VOLUME = 0;

    @Override
    public int getValues(FadeMusic fadeMusic, int tweenType, float[] returnValues) {
        if (tweenType == VOLUME) {
            returnValues[0] = fadeMusic.getVolume();
            return 1;
        }
        // Tween types other than VOLUME report zero values.
        return 0;
    }

    @Override
    public void setValues(FadeMusic fadeMusic, int tweenType, float[] newValues) {
        int type = tweenType;
        float volume;

        if (type == VOLUME) {
            volume = newValues[0];
            fadeMusic.setVolume(volume);
        }
    }

}
