package com.tordevia.stranger.pathfinding;

import java.util.Arrays;
import java.util.PriorityQueue;

import com.tordevia.stranger.pathfinding.heuristics.ClosestHeuristic;

/**
 * A path finder that runs an A* search over the tiles of a map, guided by ClosestHeuristic.
 */
public class AStarPathFinder implements PathFinder {
	private final TileBasedMap map;
	/** The most steps a path may take from the start */
	private final int maxSearchDistance;
	private final boolean allowDiagMovement;
	private final AStarHeuristic heuristic = new ClosestHeuristic();

	/**
	 * Create a path finder
	 *
	 * @param map The map to search
	 * @param maxSearchDistance The search depth limit, in steps from the start
	 * @param allowDiagMovement True if diagonal steps are allowed
	 */
	public AStarPathFinder(TileBasedMap map, int maxSearchDistance, boolean allowDiagMovement) {
		this.map = map;
		this.maxSearchDistance = maxSearchDistance;
		this.allowDiagMovement = allowDiagMovement;
	}

	/**
	 * @see PathFinder#findPath(Mover, int, int, int, int)
	 */
	@Override
	public Path findPath(Mover mover, int sx, int sy, int tx, int ty) {
		if (map.blocked(mover, tx, ty)) return null;
		int width = map.getWidthInTiles();
		int height = map.getHeightInTiles();
		// Per tile, indexed y * width + x: cost from the start, steps from the start, previous tile.
		float[] cost = new float[width * height];
		int[] depth = new int[width * height];
		int[] parent = new int[width * height];
		Arrays.fill(cost, Float.MAX_VALUE);
		int start = sy * width + sx;
		cost[start] = 0;
		parent[start] = -1;

		PriorityQueue<Node> open = new PriorityQueue<Node>();
		open.add(new Node(start, 0, heuristic.getCost(map, mover, sx, sy, tx, ty)));
		while (!open.isEmpty()) {
			Node node = open.poll();
			// A tile is queued again each time a cheaper way to it is found; older entries are skipped.
			if (node.cost > cost[node.tile]) continue;
			int x = node.tile % width;
			int y = node.tile / width;
			map.pathFinderVisited(x, y);
			if (x == tx && y == ty) {
				Path path = new Path();
				for (int tile = node.tile; tile != -1; tile = parent[tile]) path.prependStep(tile % width, tile / width);
				return path;
			}
			if (depth[node.tile] >= maxSearchDistance) continue;

			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					if (dx == 0 && dy == 0 || !allowDiagMovement && dx != 0 && dy != 0) continue;
					int nx = x + dx;
					int ny = y + dy;
					if (nx < 0 || ny < 0 || nx >= width || ny >= height || map.blocked(mover, nx, ny)) continue;
					int next = ny * width + nx;
					float nextCost = node.cost + map.getCost(mover, x, y, nx, ny);
					if (nextCost >= cost[next]) continue;
					cost[next] = nextCost;
					depth[next] = depth[node.tile] + 1;
					parent[next] = node.tile;
					open.add(new Node(next, nextCost, nextCost + heuristic.getCost(map, mover, nx, ny, tx, ty)));
				}
			}
		}
		return null;
	}

	/**
	 * A queued tile with its cost from the start and its estimated total cost
	 */
	private static class Node implements Comparable<Node> {
		private final int tile;
		private final float cost;
		private final float estimate;

		private Node(int tile, float cost, float estimate) {
			this.tile = tile;
			this.cost = cost;
			this.estimate = estimate;
		}

		@Override
		public int compareTo(Node other) {
			return Float.compare(estimate, other.estimate);
		}
	}
}
