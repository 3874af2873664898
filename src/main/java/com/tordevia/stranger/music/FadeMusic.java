/*
 * Wraps a libGDX Music and forwards volume, play, pause and stop calls to it unchanged, giving
 * MusicTweenAccessor one object whose volume it can read and write.
 */
package com.tordevia.stranger.music;

import com.badlogic.gdx.audio.Music;

public class FadeMusic {

    private Music mMusic;

    public FadeMusic(Music music) {
        this.mMusic = music;
    }

    public void setVolume(float volume) {
        mMusic.setVolume(volume);
    }

    public float getVolume() {
        return mMusic.getVolume();
    }

    public void play() {
        mMusic.play();
    }

    public void pause() {
        mMusic.pause();
    }

    public void stop() {
        mMusic.stop();
    }
}
