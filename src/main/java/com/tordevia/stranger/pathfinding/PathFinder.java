package com.tordevia.stranger.pathfinding;

/**
 * Finds a path between two tiles of a map.
 */
public interface PathFinder {
	/**
	 * @return The path from (sx,sy) to (tx,ty), or null if there is none
	 */
	public Path findPath(Mover mover, int sx, int sy, int tx, int ty);
}
