/*
 * Runs the A* finder on a 10x10 pixel map that has a wall in column 4. One test expects a path
 * that bends around the wall through its single open cell. The other expects null when the goal is
 * boxed in. Both tests expect black to block without being added, while red blocks only after
 * addBlockColor.
 */
package com.tordevia.stranger.pathfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.tordevia.stranger.model.PixelsMap;

public class AStarPathFinderTest {
	@BeforeClass
	public static void loadNatives() {
		// Pixmap is backed by libGDX native code, so the natives must load before any map is
		// built.
		GdxNativesLoader.load();
	}

	/**
	 * A white 10x10 map with a wall at x = 4: black from y = 0 to 7, red at y = 8, open at y = 9.
	 */
	private static PixelsMap wallMap() {
		Pixmap pixmap = new Pixmap(10, 10, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		pixmap.setColor(Color.BLACK);
		pixmap.drawLine(4, 0, 4, 7);
		pixmap.setColor(Color.RED);
		pixmap.drawPixel(4, 8);
		return new PixelsMap(pixmap);
	}

	@Test
	public void findsPathAroundBlockedTiles() {
		PixelsMap map = wallMap();
		map.addBlockColor(Color.RED);
		// The path runs from the top-left cell (0,0) to (9,0), on the other side of the wall.
		Path path = new AStarPathFinder(map, 250, true).findPath(null, 0, 0, 9, 0);

		assertNotNull(path);
		assertEquals(0, path.getX(0));
		assertEquals(0, path.getY(0));
		assertEquals(9, path.getX(path.getLength() - 1));
		assertEquals(0, path.getY(path.getLength() - 1));
		boolean throughGap = false;
		for (int i = 0; i < path.getLength(); i++) {
			assertFalse("step " + i + " is blocked", map.blocked(null, path.getX(i), path.getY(i)));
			if (i > 0) {
				assertTrue("step " + i + " is not next to the one before",
						Math.max(Math.abs(path.getX(i) - path.getX(i - 1)), Math.abs(path.getY(i) - path.getY(i - 1))) == 1);
			}
			// In column 4, rows 0 to 7 are black and row 8 is red, so (4,9) is the only way
			// through.
			throughGap |= path.getStep(i).getX() == 4 && path.getStep(i).getY() == 9;
		}
		assertTrue(throughGap);
		map.dispose();
	}

	@Test
	public void returnsNullForWalledOffGoal() {
		PixelsMap map = wallMap();
		map.getPixmap().setColor(Color.BLACK);
		// The outline covers x and y from 6 to 8, leaving (7,7) enclosed.
		map.getPixmap().drawRectangle(6, 6, 3, 3);
		assertNull(new AStarPathFinder(map, 250, true).findPath(null, 0, 0, 7, 7));
		map.dispose();
	}
}
