/*
 * Static helpers: subtitle settings persisted in a libGDX preferences file, string capitalisation,
 * interpolation and trigonometry formulas, platform detection and shared layout constants.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.tordevia.stranger.enums.SubtitlesConfig;

import java.util.Locale;

public class Tools {
    /**
     * Reference resolution with a 4:3 ratio.
     */
    public static float BASELINE_WIDTH = 1600;
    public static float BASELINE_HEIGHT = 1200;

    public static float MAX_WIDTH = 2134;

    public static SubtitlesConfig getSubtitlesConfig() {
        Preferences pres = Gdx.app.getPreferences("iMachine");
        // Defaults to AUTOMATIC when nothing is stored. A stored string that is not a constant
        // name makes valueOf throw IllegalArgumentException.
        return SubtitlesConfig.valueOf(pres.getString("subtitlesconfig", SubtitlesConfig.AUTOMATIC.toString()));
    }

    public static void setSubtitlesConfig(SubtitlesConfig subtitlesConfig) {
        Preferences pres = Gdx.app.getPreferences("iMachine");
        pres.putString("subtitlesconfig", subtitlesConfig.toString());
        // flush writes the change to storage at once rather than leaving it pending.
        pres.flush();
    }

    public static String capitalize(String str) {
        // Only the first char is upper-cased, with the root locale, so the result does not depend
        // on the device language.
        if(str.length() == 0) return str;
        return str.substring(0, 1).toUpperCase(Locale.ROOT) +str.substring(1);
    }

    public static float triangulateX(float a, float alpha) {
        // Gives the adjacent side from the opposite side a and the angle alpha in degrees: a=10
        // and alpha=45 give 10/tan(45°)=10.
        return a / (float)Math.tan(alpha * MathUtils.degRad);
    }

    public static Color combineColors(Color c1, Color c2, float ratio) {
        // Linear blend per channel into a new Color: ratio 0 gives c1 and 1 gives c2. With ratio
        // 0.25, red (1,0,0,1) and blue (0,0,1,1) give (0.75,0,0.25,1).
        return new Color(c1.r + ratio * (c2.r - c1.r),
                c1.g + ratio * (c2.g - c1.g),
                c1.b + ratio * (c2.b - c1.b),
                c1.a + ratio * (c2.a - c1.a));
    }

    public static boolean isMobile() {
        return Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS;
    }

    /**
     * Wraps instead of clamping: with max 4, -1 becomes 4 and 5 becomes 0, and values in 0..max
     * pass through. Any value above max becomes 0, so 7 also becomes 0.
     */
    public static int roundClamp(int num, int max) {
        if (num < 0) num = max;
        if (num > max) num = 0;
        return num;
    }

    public static float scale(float value, float sourceMin, float sourceMax, float targetMin, float targetMax) {
        // Linear mapping from one range to another: 5 in 0..10 mapped to 100..200 gives 150.
        return (value - sourceMin) * (targetMax - targetMin) / (sourceMax - sourceMin) + targetMin;
    }

    public static float scaleValue(float y, float partialHeight, float wholeHeight) {
        // Ratio of the distance from y to wholeHeight over the distance from y to partialHeight:
        // y=0, partialHeight 200 and wholeHeight 600 give 3.
        return (wholeHeight - y) / (partialHeight - y);
    }
}
