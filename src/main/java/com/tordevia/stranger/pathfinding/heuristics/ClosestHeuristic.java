package com.tordevia.stranger.pathfinding.heuristics;

import com.tordevia.stranger.pathfinding.AStarHeuristic;
import com.tordevia.stranger.pathfinding.Mover;
import com.tordevia.stranger.pathfinding.TileBasedMap;

/**
 * A heuristic that uses the tile that is closest to the target
 * as the next best tile.
 *
 */
public class ClosestHeuristic implements AStarHeuristic {
	/**
	 * Create a new heuristic
	 */
	public ClosestHeuristic() {
	}
	
	/**
	 * @see AStarHeuristic#getCost(TileBasedMap, Mover, int, int, int, int)
	 */
	@Override
	public float getCost(TileBasedMap map, Mover mover, int x, int y, int tx, int ty) {
		float dx = tx - x;
		float dy = ty - y;
		
		// Straight-line distance, e.g. from (0,0) to (3,4) this is sqrt(9+16) = 5; it never
		// exceeds the true step count on a grid.
		float result = (float) (Math.sqrt((dx*dx)+(dy*dy)));
		
		return result;
	}

}
