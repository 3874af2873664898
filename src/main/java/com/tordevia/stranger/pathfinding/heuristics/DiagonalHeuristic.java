package com.tordevia.stranger.pathfinding.heuristics;

import com.tordevia.stranger.pathfinding.AStarHeuristic;
import com.tordevia.stranger.pathfinding.Mover;
import com.tordevia.stranger.pathfinding.TileBasedMap;

/**
 * A heuristic that estimates the diagonal distance to the target,
 * where a diagonal step costs 1.4 and a straight step costs 1.
 *
 */
public class DiagonalHeuristic implements AStarHeuristic {	
	@Override
	public float getCost(TileBasedMap map, Mover mover, int x, int y, int tx, int ty) {
        float result;

        final float dx = Math.abs(x - tx);
        final float dy = Math.abs(y - ty);

		// Diagonal steps cover the shorter axis and straight steps the rest; for dx=5, dy=2 the
		// estimate is 1.4*2 + 3 = 5.8.
		if (dx > dy) {
			result = 1.4f * dy + 1 * (dx - dy);
		} else {
			result = 1.4f * dx + 1 * (dy - dx);
		}

		return result;
	}

}
