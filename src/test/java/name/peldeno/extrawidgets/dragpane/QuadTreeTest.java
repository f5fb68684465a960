/*
 * Tests the QuadTree behind DragPane directly, using DragPaneTest.Box objects only as keys. It
 * covers a leaf splitting once it holds more than its maximum and merging back after removals. It
 * also covers nearest-point search across leaf borders, picking the leaves that meet a rectangle,
 * rebuilding to new bounds, and several objects that share one point.
 */
package name.peldeno.extrawidgets.dragpane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import name.peldeno.extrawidgets.DoublePoint;
import name.peldeno.extrawidgets.dragpane.DragPane.IDrawable;

import org.junit.jupiter.api.Test;

class QuadTreeTest {

	private static IDrawable box(String name) {
		return new DragPaneTest.Box(name, new ArrayList<>());
	}

	@Test
	void leafSplitsAboveMaximumAndMergesBack() {
		// The area is 100x100 and a leaf holds at most 3 objects, so the fourth add below splits
		// the root.
		QuadTree tree= new QuadTree(100, 100, 3);
		IDrawable a= box("a"), b= box("b"), c= box("c"), d= box("d");
		tree.add(a, new DoublePoint(10, 10));
		tree.add(b, new DoublePoint(80, 10));
		tree.add(c, new DoublePoint(10, 80));
		assertTrue(tree.getRoot().isLeaf());
		tree.add(d, new DoublePoint(80, 80));
		assertFalse(tree.getRoot().isLeaf());
		// d at 80,80 sits in the bottom-right child, index 3; the map pairs each drawable with the
		// leaf that holds it, in second.
		assertSame(tree.getRoot().children[3], tree.getMap().get(d).second);
		tree.remove(a);
		tree.remove(b);
		// After two removals only two objects remain, and the root merges back into a single leaf.
		assertTrue(tree.getRoot().isLeaf());
		tree.remove(c);
		assertNull(tree.find(new DoublePoint(10, 80), 1));
		assertSame(d, tree.find(new DoublePoint(80, 80), 1));
		// A maximum of 2 is rejected by the constructor.
		assertThrows(IllegalArgumentException.class, () -> new QuadTree(100, 100, 2));
	}

	@Test
	void findTakesTheNearestWithinTheDistance() {
		QuadTree tree= new QuadTree(100, 100, 3);
		IDrawable near= box("near"), far= box("far"), across= box("across");
		tree.add(near, new DoublePoint(20, 20));
		tree.add(far, new DoublePoint(26, 20));
		tree.add(across, new DoublePoint(48, 70));
		tree.add(box("other"), new DoublePoint(80, 80));
		// 22,20 is 2 from near and 4 from far; both are within 10, and the nearer one wins.
		assertSame(near, tree.find(new DoublePoint(22, 20), 10));
		// across lies in the bottom-left leaf, the point in the bottom-right one.
		assertSame(across, tree.find(new DoublePoint(52, 70), 10));
		// across is 4 away from 52,70, so a distance of 3 finds nothing.
		assertNull(tree.find(new DoublePoint(52, 70), 3));
	}

	@Test
	void drawingSetHoldsTheLeavesMeetingTheRectangle() {
		QuadTree tree= new QuadTree(100, 100, 3);
		for (int i= 0; i < 4; i++)
			tree.add(box("b" + i), new DoublePoint(10 + 70 * (i % 2), 10 + 70 * (i / 2)));
		QuadTree.Node[] leaves= tree.getRoot().children;
		// The fourth add split the root, with 1 and 3 as the right-hand leaves, as the asserts
		// show. The rectangle 60..70 in both axes lies only in the bottom-right leaf.
		assertEquals(Set.of(leaves[3]), tree.getDrawingSet(60, 60, 10, 10, 0));
		assertEquals(Set.of(leaves[1], leaves[3]), tree.getDrawingSet(60, 45, 10, 10, 0));
		// The fifth argument widens the rectangle: 45..47 alone stays in one leaf, but with 5 it
		// spans 40..52 and meets all four.
		assertEquals(Set.of(leaves), tree.getDrawingSet(45, 45, 2, 2, 5));
	}

	@Test
	void rebuildKeepsEveryObject() {
		// The two-argument constructor uses the default leaf maximum.
		QuadTree tree= new QuadTree(100, 100);
		List<IDrawable> all= new ArrayList<>();
		for (int i= 0; i < 40; i++) {
			IDrawable d= box("b" + i);
			all.add(d);
			// x = 2i+1 differs for each i, so all 40 points are distinct.
			tree.add(d, new DoublePoint(2 * i + 1, 7 * i % 100));
		}
		// Rebuilding to larger bounds must keep all 40 objects, each still found at its own point.
		tree.rebuild(0, 0, 1000, 1000);
		assertEquals(40, tree.getMap().size());
		for (int i= 0; i < 40; i++)
			assertSame(all.get(i), tree.find(new DoublePoint(2 * i + 1, 7 * i % 100), 1));
	}

	@Test
	void objectsAtOnePointStayInOneLeaf() {
		QuadTree tree= new QuadTree(100, 100, 3);
		// Four objects at one point exceed the maximum of 3, yet no split can separate them. The
		// preemptive timeout turns endless splitting into a failure instead of a hang.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			for (int i= 0; i < 4; i++)
				tree.add(box("b" + i), new DoublePoint(30, 30));
		});
		assertNotNull(tree.find(new DoublePoint(30, 30), 1));
	}
}
