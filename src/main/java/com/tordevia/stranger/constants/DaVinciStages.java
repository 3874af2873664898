/*
 * Stage identifiers as string constants, each value the lowercase constant name prefixed with
 * "davinci.".
 */
package com.tordevia.stranger.constants;

public class DaVinciStages {
	public static final String PICTURE = "davinci.picture";
	public static final String ROOF = "davinci.roof";
	public static final String STUDIO = "davinci.studio";
	public static final String KITCHEN = "davinci.kitchen";
	public static final String STORE = "davinci.store";
	public static final String BASEMENT = "davinci.basement";
	/**
	 * "davinci.bar" stays distinct from BeethovenStages.BAR because of the prefix.
	 */
	public static final String BAR = "davinci.bar";
	/**
	 * Ends in the same word as DaVinciInventory.RECIPE's "recipe", but the prefix keeps the stage
	 * value different.
	 */
	public static final String RECIPE = "davinci.recipe";
	public static final String CASTLEFRONT = "davinci.castlefront";
	public static final String CASTLEBACK = "davinci.castleback";
	public static final String VITRUVIAN = "davinci.vitruvian";
	public static final String GALLERY = "davinci.gallery";
	public static final String VILLAGE = "davinci.village";
	public static final String CODE = "davinci.code";
	public static final String CEMETERY = "davinci.cemetery";
	public static final String SHACK = "davinci.shack";
	public static final String RIVER = "davinci.river";
}
