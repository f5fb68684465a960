/*
 * Tests DragPane by sending it made-up mouse events and checking both what it paints and what its
 * drag and click listeners hear. Each test starts with three 20x20 Box drawables at 50,50, 150,50
 * and 100,150 in a 400x300 shell. Box records the translation of the GC transform when it is
 * drawn, so the painted strings show where the pane put each object's origin. A paint listener on
 * the pane logs each damaged rectangle, and awaitPaint spins the event loop until that log grows,
 * which lets tests wait for redraws that happen later.
 */
package name.peldeno.extrawidgets.dragpane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.peldeno.extrawidgets.DoublePoint;
import name.peldeno.extrawidgets.dragpane.DragPane.IClickListener;
import name.peldeno.extrawidgets.dragpane.DragPane.IDragListener;
import name.peldeno.extrawidgets.dragpane.DragPane.IDrawable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DragPaneTest {

	/**
	 * A 20x20 drawable that records each paint as "self A 50,50" or "hover A 50,50", with the
	 * origin it was drawn at.
	 */
	static class Box implements IDrawable {
		private final String name;
		private final List<String> painted;

		Box(String name, List<String> painted) {
			this.name= name;
			this.painted= painted;
		}

		public void drawSelf(GC gc) {
			record("self", gc);
		}

		public void drawHover(GC gc) {
			record("hover", gc);
		}

		/**
		 * The Transform is made on the GC's device and disposed here, so the Transform count in
		 * resizeAndPaintFreeTheirGraphics sees only what the pane leaves alive.
		 */
		private void record(String what, GC gc) {
			Transform t= new Transform(gc.getDevice());
			gc.getTransform(t);
			float[] e= new float[6];
			t.getElements(e);
			t.dispose();
			// Elements 4 and 5 are the x and y translation of SWT's six-element matrix; the int
			// cast turns 50.0 into "50".
			painted.add(what + " " + name + " " + (int) e[4] + "," + (int) e[5]);
		}

		public DoublePoint getSize() {
			// For a box at 150,50 the test removeObjectRepaintsItsArea expects a repaint covering
			// 140,40 to 159,59, which is this size centred on the position.
			return new DoublePoint(20, 20);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private Display display;
	private Shell shell;
	private DragPane pane;
	/**
	 * One list is shared by every Box, so a repaint yields the draw order of all objects.
	 */
	private final List<String> painted= new ArrayList<>();
	private final List<String> heard= new ArrayList<>();
	private final List<Rectangle> damaged= new ArrayList<>();
	/**
	 * The listener gets the drawable, its new position, then its old one.
	 */
	private final IDragListener dragListener= (d, to, from) -> heard.add("drag " + d + " to " + xy(to) + " from " + xy(from));
	private final IClickListener clickListener= (d, at) -> heard.add("click " + d + " " + xy(at));
	private Box a, b;

	private static String xy(DoublePoint p) {
		return (int) p.x + "," + (int) p.y;
	}

	@BeforeEach
	void open() {
		display= Display.getDefault();
		shell= new Shell(display);
		shell.setLayout(new FillLayout());
		pane= new DragPane(shell, SWT.NONE);
		// The listener is added before the shell opens, so the first paint is logged too.
		pane.addPaintListener(e -> damaged.add(new Rectangle(e.x, e.y, e.width, e.height)));
		shell.setSize(400, 300);
		shell.open();
		a= new Box("A", painted);
		b= new Box("B", painted);
		pane.addObject(a, new DoublePoint(50, 50));
		pane.addObject(b, new DoublePoint(150, 50));
		pane.addObject(new Box("C", painted), new DoublePoint(100, 150));
		pane.addDragListener(dragListener);
		pane.addClickListener(clickListener);
		// The first paint has to finish before a test runs, so the later counts start from a
		// settled pane.
		awaitPaint();
	}

	@AfterEach
	void close() {
		shell.dispose();
		display.setTracking(false);
	}

	/** Runs the display until the next paint of the pane, for two seconds at most. */
	private void awaitPaint() {
		int before= damaged.size();
		long end= System.currentTimeMillis() + 2000;
		// The loop ends on a new paint or after two seconds; a timeout does not fail here, and the
		// assertions that follow catch it.
		while (damaged.size() == before && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// The 5 ms timer wakes display.sleep() so the clock is checked again even when no
				// events arrive.
				display.timerExec(5, () -> { });
				display.sleep();
			}
		}
	}

	/** Repaints the whole pane and returns what was drawn. */
	private List<String> repaint() {
		// The list is cleared first, so the result holds only this paint.
		painted.clear();
		pane.redraw();
		awaitPaint();
		return new ArrayList<>(painted);
	}

	private void mouse(int type, int x, int y) {
		Event e= new Event();
		e.x= x;
		e.y= y;
		e.button= 1;
		pane.notifyListeners(type, e);
	}

	private void click(int x, int y) {
		mouse(SWT.MouseMove, x, y);
		mouse(SWT.MouseDown, x, y);
		mouse(SWT.MouseUp, x, y);
	}

	/** Hovers and presses at the start, then makes three moves, the last one to the end point. */
	private void press(int x, int y, int tox, int toy) {
		mouse(SWT.MouseMove, x, y);
		mouse(SWT.MouseDown, x, y);
		for (int i= 1; i <= 3; i++)
			mouse(SWT.MouseMove, x + (tox - x) * i / 3, y + (toy - y) * i / 3);
	}

	private void drag(int x, int y, int tox, int toy) {
		press(x, y, tox, toy);
		mouse(SWT.MouseUp, tox, toy);
	}

	@Test
	void paintDrawsEachObjectAtItsPosition() {
		List<String> drawn= repaint();
		assertTrue(drawn.containsAll(List.of("self A 50,50", "self B 150,50", "self C 100,150")), drawn.toString());
	}

	@Test
	void hoverWithinTenPixels() {
		// 50,61 is 11 pixels from A, just out of range; 55,52 is about 5.4 away and hovers.
		mouse(SWT.MouseMove, 50, 61);
		assertFalse(repaint().contains("hover A 50,50"));
		mouse(SWT.MouseMove, 55, 52);
		assertTrue(repaint().contains("hover A 50,50"));
		mouse(SWT.MouseMove, 300, 250);
		assertFalse(repaint().stream().anyMatch(s -> s.startsWith("hover")));
	}

	@Test
	void dragMovesTheObjectAndTellsListeners() {
		// The press at 52,48 grabs A at 50,50; the test expects A to land on the release point
		// 300,200, not shifted by the grab offset.
		drag(52, 48, 300, 200);
		assertEquals(List.of("drag A to 300,200 from 50,50"), heard);
		List<String> drawn= repaint();
		assertTrue(drawn.contains("self A 300,200"));
		assertFalse(drawn.contains("self A 50,50"));
		click(300, 200);
		assertEquals("click A 300,200", heard.get(1));

		heard.clear();
		// A drag that starts on empty space moves nothing and is not reported, so the later click
		// at 350,250 finds nothing either.
		drag(250, 250, 350, 250);
		click(350, 250);
		assertEquals(List.of(), heard);
	}

	@Test
	void upAfterAtMostTwoMovesIsAClick() {
		mouse(SWT.MouseMove, 50, 50);
		mouse(SWT.MouseDown, 50, 50);
		// Two moves after the press still count as a click, and the click reports A's own position
		// 50,50 rather than the release point.
		mouse(SWT.MouseMove, 53, 50);
		mouse(SWT.MouseMove, 56, 50);
		mouse(SWT.MouseUp, 56, 50);
		assertEquals(List.of("click A 50,50"), heard);
		assertTrue(repaint().contains("self A 50,50"));

		// This listener removes the clicked object from inside the click callback; the move and
		// repaint after it show A gone.
		pane.addClickListener((d, at) -> pane.removeObject(d));
		click(50, 50);
		mouse(SWT.MouseMove, 55, 50);
		assertFalse(repaint().contains("self A 50,50"));
	}

	@Test
	void leavingThePaneCancelsTheDrag() {
		press(50, 50, 200, 200);
		// Leaving the pane mid-press drops the drag: nothing is heard, and A can still be clicked
		// at its old place.
		mouse(SWT.MouseExit, 200, 200);
		mouse(SWT.MouseUp, 200, 200);
		assertEquals(List.of(), heard);
		click(50, 50);
		assertEquals(List.of("click A 50,50"), heard);
	}

	@Test
	void contentAndListenersChangeFromCode() {
		pane.reinsertObject(a, new DoublePoint(300, 200));
		// X was never added, so the test expects nothing to answer a click at 200,100.
		pane.reinsertObject(new Box("X", painted), new DoublePoint(200, 100));
		click(300, 200);
		click(200, 100);
		assertEquals(List.of("click A 300,200"), heard);

		heard.clear();
		pane.removeClickListener(clickListener);
		pane.removeDragListener(dragListener);
		click(150, 50);
		drag(150, 50, 250, 100);
		pane.addClickListener(clickListener);
		pane.addDragListener(dragListener);
		// Listeners are added back first, so this shows that clear removes registered listeners.
		pane.clearClickListeners();
		pane.clearDragListeners();
		click(100, 150);
		drag(100, 150, 250, 200);
		assertEquals(List.of(), heard);

		pane.addClickListener(clickListener);
		pane.removeAll();
		assertEquals(List.of(), repaint());
		click(250, 200);
		assertEquals(List.of(), heard);
	}

	@Test
	void resizeKeepsTheObjects() {
		mouse(SWT.MouseMove, 50, 50);
		// Resizing must keep all positions and the hover.
		shell.setSize(380, 290);
		awaitPaint();
		assertTrue(repaint().containsAll(List.of("self A 50,50", "self B 150,50", "self C 100,150", "hover A 50,50")));
		click(50, 50);
		drag(150, 50, 200, 100);
		assertEquals(List.of("click A 50,50", "drag B to 200,100 from 150,50"), heard);
	}

	@Test
	void removeObjectRepaintsItsArea() {
		damaged.clear();
		painted.clear();
		pane.removeObject(b);
		awaitPaint();
		assertTrue(damaged.stream().anyMatch(r -> r.contains(140, 40) && r.contains(159, 59)), damaged.toString());
		assertFalse(painted.contains("self B 150,50"));
	}

	@Test
	void resizeAndPaintFreeTheirGraphics() {
		display.setTracking(true);
		for (int i= 1; i <= 3; i++) {
			shell.setSize(400 - i, 300);
			repaint();
		}
		// The pane may keep one Image while it is open, so any image replaced on resize must be
		// disposed; none may remain once the shell is gone.
		assertEquals(1, live(Image.class));
		assertEquals(0, live(Transform.class));
		shell.dispose();
		assertEquals(0, live(Image.class));
	}

	private long live(Class<?> type) {
		// Counts the objects of one type that the display has tracked since tracking was turned
		// on.
		return Arrays.stream(display.getDeviceData().objects).filter(type::isInstance).count();
	}
}
