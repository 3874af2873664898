package com.tordevia.stranger.pathfinding;

import java.util.ArrayList;

/**
 * A path found by a path finder: the tiles to walk in order, the first one being the start.
 */
public class Path {
	private final ArrayList<Step> steps = new ArrayList<Step>();

	public int getLength() {
		return steps.size();
	}

	public Step getStep(int index) {
		return steps.get(index);
	}

	public int getX(int index) {
		return steps.get(index).getX();
	}

	public int getY(int index) {
		return steps.get(index).getY();
	}

	/**
	 * Add a step in front of the others
	 */
	public void prependStep(int x, int y) {
		steps.add(0, new Step(x, y));
	}

	/**
	 * One tile of the path
	 */
	public static class Step {
		private final int x;
		private final int y;

		public Step(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}
	}
}
