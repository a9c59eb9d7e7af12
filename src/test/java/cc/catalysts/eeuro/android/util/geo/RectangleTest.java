/*
 * Checks Rectangle's static union, which writes its result into the third argument. Also checks
 * contains, which includes the minimum edges and excludes the maximum ones.
 */
package cc.catalysts.eeuro.android.util.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectangleTest {

	@Test
	public void unionGrowsEvenByRectanglesWithoutSize() {
		Rectangle bounds = new Rectangle(2, 3, 0, 0);
		Rectangle.union(bounds, new Rectangle(-1, 5, 0, 0), bounds);
		// After the zero-size 2,3 and -1,5, the bounds span x -1..2 and y 3..5. Adding 4,1 sized 1
		// by 1 stretches them to x -1..5 and y 1..5, which gives width 6 and height 4.
		Rectangle.union(bounds, new Rectangle(4, 1, 1, 1), bounds);
		assertEquals(-1, bounds.x, 0);
		assertEquals(1, bounds.y, 0);
		assertEquals(6, bounds.width, 0);
		assertEquals(4, bounds.height, 0);
	}

	@Test
	public void containsTheMinimumEdgesOnly() {
		Rectangle r = new Rectangle(1, 2, 3, 4);
		assertTrue(r.contains(1, 2));
		assertTrue(r.contains(3.9, 5.9));
		// 4,3 lies on the right edge (1+3) and 2,6 on the bottom edge (2+4), so both count as
		// outside.
		assertFalse(r.contains(4, 3));
		assertFalse(r.contains(2, 6));
		assertFalse(r.contains(0.9, 3));
	}
}
