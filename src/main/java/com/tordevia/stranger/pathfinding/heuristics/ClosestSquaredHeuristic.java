package com.tordevia.stranger.pathfinding.heuristics;

import com.tordevia.stranger.pathfinding.AStarHeuristic;
import com.tordevia.stranger.pathfinding.Mover;
import com.tordevia.stranger.pathfinding.TileBasedMap;

/**
 * A heuristic that uses the tile that is closest to the target
 * as the next best tile.
 *
 */
public class ClosestSquaredHeuristic implements AStarHeuristic {
	/**
	 * Create a new heuristic
	 */
	public ClosestSquaredHeuristic() {
	}
	
	/**
	 * @see AStarHeuristic#getCost(TileBasedMap, Mover, int, int, int, int)
	 */
	@Override
	public float getCost(TileBasedMap map, Mover mover, int x, int y, int tx, int ty) {
		final float dx = tx - x;
		final float dy = ty - y;
		
		// No square root, so (0,0) to (3,4) gives 25 rather than 5; it keeps the same ordering but
		// grows faster than real path cost.
		final float result = (dx*dx) + (dy*dy);
		
		return result;
	}

}
