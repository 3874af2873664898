package com.tordevia.stranger.pathfinding;

/**
 * A tagging interface for the thing that moves along a path. The map may use it to
 * decide blocking and cost.
 */
public interface Mover {
}
