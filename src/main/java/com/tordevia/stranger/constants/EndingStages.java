/*
 * Stage identifiers as string constants with the "ending." prefix, which keeps GALLERY, LOBBY,
 * PICTURE and STUDIO distinct from the same-named DaVinci and Beethoven stages.
 */
package com.tordevia.stranger.constants;

public class EndingStages
{
	public static final String GALLERY = "ending.gallery";
	public static final String LIBRARY = "ending.library";
	public static final String VAULT = "ending.vault";
	public static final String LOBBY = "ending.lobby";
	public static final String PICTURE = "ending.picture";
	public static final String STUDIO = "ending.studio";

}
