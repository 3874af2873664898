/*
 * Treats each pixel of a Pixmap as a path-finding tile at a uniform step cost of 1. Black pixels
 * and any registered block colors are blocked. It converts between screen coordinates and map
 * pixels, scaling by the usable map height (image height minus baseline) over
 * Tools.BASELINE_HEIGHT and flipping y. dispose frees the Pixmap, including one a caller passed
 * in.
 */
package com.tordevia.stranger.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.pathfinding.Mover;
import com.tordevia.stranger.pathfinding.TileBasedMap;
import com.tordevia.stranger.util.Tools;

public class PixelsMap implements TileBasedMap, Disposable {
	private final int blackColor = Color.rgba8888(Color.BLACK);
	/**
	 * Bottom rows left out of the scaled height; a 500-pixel image with baseline 20 gives
	 * getMapHeight 480.
	 */
	private int baseline = 0;
	
	public int getBaseline() {
		return baseline;
	}

	public void setBaseline(int baseline) {
		this.baseline = baseline;
	}

	private Pixmap mPixmap;

	private Array<Integer> mBlockColors;
	
	public PixelsMap(Pixmap pmap){
		mBlockColors = new Array<Integer>();
		mPixmap = pmap;		
	}
	
	public PixelsMap(String pathMap){
		mBlockColors = new Array<Integer>();
		mPixmap = new Pixmap(Gdx.files.internal(pathMap));				
	}

	@Override
	public int getWidthInTiles() {
		return mPixmap.getWidth();
	}

	@Override
	public int getHeightInTiles() {
		return mPixmap.getHeight();
	}

	public int getMapHeight() {
		return getHeightInTiles() - baseline;
	}

	/**
	 * Clamps both coordinates to the image edges, so out-of-range input reads the nearest border
	 * pixel.
	 */
	public int getPixel(int x, int y){		
			return mPixmap.getPixel(MathUtils.clamp(x, 0, mPixmap.getWidth() - 1), 
									MathUtils.clamp(y, 0, mPixmap.getHeight() - 1));
	}
	
	public Pixmap getPixmap(){
		return mPixmap;
	}

	/**
	 * Unlike getPixel, this does not clamp, so x and y must already lie inside the image.
	 */
	@Override
	public boolean blocked(Mover mover, int x, int y) {		
		int color = mPixmap.getPixel(x, y);
		if (color == blackColor) return true;	        
        for(Integer intColor : mBlockColors)
        	if (color == intColor) return true;
		return false;
	}
	
	@Override
	public float getCost(Mover mover, int sx, int sy, int tx, int ty) {		
		return 1.0f;
	}

	@Override
	public void pathFinderVisited(int x, int y) {

	}	
	
	@Override
	public void dispose() {
		mPixmap.dispose();
	}
	
	// MAP VIRTUAL SIZE
	public int toMapX(float x){		
		return MathUtils.clamp(MathUtils.round(x * (getMapHeight() / Tools.BASELINE_HEIGHT)), 0, getWidthInTiles() - 1);
	}
	
	public int toMapY(float y){
								
		// Flips y: screen y 0 gives row getMapHeight, e.g. 480 for that 500-high image, inside the
		// clamp range 0 to 499. The baseline rows therefore map below screen y 0.
		return MathUtils.clamp(MathUtils.round(getMapHeight() - y * (getMapHeight() / Tools.BASELINE_HEIGHT)), 0, mPixmap.getHeight() - 1);		
	}
	
	// SCREEN SIZE
	public float toScreenX(float x){
		return x * (Tools.BASELINE_HEIGHT/getMapHeight());
	}
	
	// SCREEN SIZE
	public float toScreenY(float y){
		// Inverse of toMapY without clamping, so results can fall outside the screen range.
		return Tools.BASELINE_HEIGHT - y * (Tools.BASELINE_HEIGHT/getMapHeight());		
	}
		
	public void addBlockColor(Color color){
		int intColor = Color.rgba8888(color);
		// Each color is stored once, so adding twice and removing once unblocks it.
		if (!mBlockColors.contains(intColor, false)) mBlockColors.add(intColor);
	}
	
	public void removeBlockColor(Color color){
		int intColor = Color.rgba8888(color);
		mBlockColors.removeValue(intColor, false);
	}
}
