/*
 * Names stage keys as dotted strings under a shared "newton." prefix, keeping them distinct from
 * the unprefixed event and item keys.
 */
package com.tordevia.stranger.constants;

public class NewtonStages {
    public static final String PICTURE = "newton.picture";
    public static final String VILLAGE = "newton.village";
    public static final String FRONTYARD = "newton.frontyard";
    public static final String TREEYARD = "newton.treeyard";
    public static final String WOODS = "newton.woods";
    public static final String BACKSTREET = "newton.backstreet";
    public static final String TOWER = "newton.tower";
    public static final String LIBRARY = "newton.library";
}
