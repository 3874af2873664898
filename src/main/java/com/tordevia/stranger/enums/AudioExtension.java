/*
 * Gives each audio category a file suffix, all three ".ogg"; toString returns it, so string
 * concatenation appends the suffix.
 */
package com.tordevia.stranger.enums;

public enum AudioExtension {
    MFX(".ogg"), SFX(".ogg"), VFX(".ogg");

    public String ext;

    private AudioExtension(String ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        return ext;
    }
}
