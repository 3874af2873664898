package com.tordevia.stranger.pathfinding;

/**
 * The estimate that guides an A* search toward the target.
 */
public interface AStarHeuristic {
	/**
	 * @return The estimated cost for the mover to get from (x,y) to the target (tx,ty)
	 */
	public float getCost(TileBasedMap map, Mover mover, int x, int y, int tx, int ty);
}
