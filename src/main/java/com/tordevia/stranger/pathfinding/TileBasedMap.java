package com.tordevia.stranger.pathfinding;

/**
 * The description of a map made of tiles that a path finder can search.
 */
public interface TileBasedMap {
	/**
	 * @return The number of tiles across the map
	 */
	public int getWidthInTiles();

	/**
	 * @return The number of tiles down the map
	 */
	public int getHeightInTiles();

	/**
	 * Notification that the path finder visited the given tile while searching.
	 */
	public void pathFinderVisited(int x, int y);

	/**
	 * @return True if the mover can not enter the given tile
	 */
	public boolean blocked(Mover mover, int x, int y);

	/**
	 * @return The cost for the mover of a step from (sx,sy) to the neighbouring tile (tx,ty)
	 */
	public float getCost(Mover mover, int sx, int sy, int tx, int ty);
}
