/*
 * Stage identifiers as string constants, each prefixed "beethoven." so they stay distinct from
 * same-named stages such as DaVinciStages.BAR and EndingStages.LOBBY.
 */
package com.tordevia.stranger.constants;

public class BeethovenStages
{
	public static final String PICTURE = "beethoven.picture";
	public static final String FLYER = "beethoven.flyer";
	public static final String LOBBY = "beethoven.lobby";
	public static final String BAR = "beethoven.bar";
	public static final String THEATER = "beethoven.theater";
	public static final String ALLEY = "beethoven.alley";
	public static final String STREET = "beethoven.street";
}
