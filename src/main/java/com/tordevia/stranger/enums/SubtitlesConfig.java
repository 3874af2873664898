/*
 * Subtitle setting, chosen from automatic, manual or off.
 */
package com.tordevia.stranger.enums;

public enum SubtitlesConfig {
    AUTOMATIC, MANUAL, OFF
};
