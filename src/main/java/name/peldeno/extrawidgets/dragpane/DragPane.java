package name.peldeno.extrawidgets.dragpane;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import name.peldeno.extrawidgets.DoublePoint;
import name.peldeno.extrawidgets.dragpane.QuadTree.Node;
import name.peldeno.extrawidgets.dragpane.QuadTree.Pair;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A widget which displays elements which can be moved via drag 'n drop. Listeners have to be added by addDragListener() to make it useful.
 * It is advised to use the pane with a buffered layout like the FillLayout to prevent flickering.
 * When flickering is really bothering, just add a background to the canvas with setBackground(Color).
 *
 */
public class DragPane extends Canvas {
	
	/**
	 * Redraw areas are computed as position minus half the size, so an object is assumed to reach
	 * size/2 on each side of its position. drawSelf and drawHover should draw centered on the
	 * origin, or parts of them will not be repainted.
	 */
	public interface IDrawable {
	
		/**
		 * Draw a representation of the object to the position (0|0).
		 * 
		 * @param gc
		 */
		public void drawSelf (GC gc);
		
		/**
		 * Gets the size of the object, i.e. the area which needs to be
		 * drawn to completely represent it.
		 * 
		 * @return
		 */
		public DoublePoint getSize ();
		
		/**
		 * Equal called objects need to be equal as in o1.equals(o2)!
		 * Two copies of a _logical_ objects which appear different
		 * need to differ in object value too.
		 */
		public boolean equals (Object other);
		
		public int hashCode ();
		
		public String toString ();
		
		/**
		 * Called when the object is hovered over.
		 */
		public void drawHover (GC gc);
	}
	
	public interface IDragListener {
		/**
		 * Called after the object was dragged.
		 * 
		 * @param drawable	the dragged object
		 * @param to		the end position of the dragging
		 * @param from		the start position of the dragging
		 */
		public void onDrag (IDrawable drawable, DoublePoint to, DoublePoint from);
	}
	
	public interface IClickListener {
		/**
		 * Called after the object was clicked.
		 * 
		 * @param drawable	the clicked object
		 * @param at		the position of the clicked object
		 */
		public void onClick (IDrawable drawable, DoublePoint at);
	}
	
	/**
	 * While the button is held, each mouse move counts up to DRAG_LIMIT+1 = 3. A release after at
	 * most 2 moves is reported as a click; a 3rd move makes it a drag.
	 */
	private static final int DRAG_LIMIT= 2;

	private Color background;
	
	private QuadTree objects;
	
	/**
	 * Created on each resize with the canvas size. Paint draws into it before copying to the
	 * screen.
	 */
	private Image buffer;
	
	private IDrawable hovered;
	private DoublePoint dragpos;
	private int dragduration;
	
	private List<IDragListener> draglisteners;
	private List<IClickListener> clicklisteners;
	
	public DragPane(Composite parent, int style) {
		super(parent, style | (SWT.DOUBLE_BUFFERED));
		background= getDisplay().getSystemColor(SWT.COLOR_WHITE);
		// The size is usually 0x0 at construction time. controlResized rebuilds the tree with the
		// real bounds.
		objects= new QuadTree(getSize().x, getSize().y);
		hovered= null;
		dragpos= null;
		dragduration= 0;
		draglisteners= new ArrayList<>();
		clicklisteners= new ArrayList<>();
		initGUI();
		advinitGUI();
	}

	public DragPane(Composite parent, int style, Color backgroundColor) {
		super(parent, style | (SWT.DOUBLE_BUFFERED));
		background= backgroundColor;
		objects= new QuadTree(getSize().x, getSize().y);
		hovered= null;
		dragpos= null;
		dragduration= 0;
		draglisteners= new ArrayList<>();
		clicklisteners= new ArrayList<>();
		initGUI();
		advinitGUI();
	}

	private void initGUI() {
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				if (dragpos == null) {		// only if no action is performed...
					final IDrawable oldhov= hovered;
					final IDrawable newhov= objects.find(new DoublePoint(e.x, e.y), 10d);
					
					hovered= null;			// set to null for proper drawing!
					if (oldhov != null) {		// -> elim. object from old pos
						DoublePoint dp= oldhov.getSize();
						DoublePoint oldpos= objects.getMap().get(oldhov).first;
						
						// Example: an object at (50,40) with size (20,10) gives a redraw rectangle
						// at (40,35) of 20x10.
						int minx= (int) (oldpos.x - dp.x / 2d);
						int miny= (int) (oldpos.y - dp.y / 2d);
						redraw(minx, miny, (int) dp.x, (int) dp.y, false);
					}
					
					hovered= newhov;
					
					if (hovered != null) {		// -> draw object at new pos.
						DoublePoint dp= hovered.getSize();
						DoublePoint pos= objects.getMap().get(hovered).first;
						
						int minx= (int) (pos.x - dp.x / 2d);
						int miny= (int) (pos.y - dp.y / 2d);
						redraw(minx, miny, (int) dp.x, (int) dp.y, false);
					}
					
				} else {					// if a drag-action is performed...
					// The count stops growing past DRAG_LIMIT, so long drags cannot overflow it.
					if (dragduration <= DRAG_LIMIT)
						dragduration++;
					
					final IDrawable thov= hovered;
					hovered= null;				// set to null for proper drawing!
					
					if (thov != null) {		// -> elim. image from old pos
						DoublePoint dp= thov.getSize();
						DoublePoint oldpos= objects.getMap().get(thov).first;
						int minx= (int) (oldpos.x - dp.x / 2d);
						int miny= (int) (oldpos.y - dp.y / 2d);
						redraw(minx, miny, (int) dp.x, (int) dp.y, false);
					}
					
					
					// remove blur copy from old pos
					{
						DoublePoint dp= thov.getSize();
						DoublePoint oldpos= dragpos;
						int minx= (int) (oldpos.x - dp.x / 2d);
						int miny= (int) (oldpos.y - dp.y / 2d);
						redraw(minx, miny, (int) dp.x, (int) dp.y, false);
					}
					
					// dragpos is changed in place. mouseDown always creates a new point, so a
					// point already stored by an earlier drop is not affected.
					dragpos.x= e.x;
					dragpos.y= e.y;
					hovered= thov;
					
					// draw blur copy on new pos
					{
						DoublePoint dp= thov.getSize();
						int minx= (int) (dragpos.x - dp.x / 2d);
						int miny= (int) (dragpos.y - dp.y / 2d);
						redraw(minx, miny, (int) dp.x, (int) dp.y, false);
					}
				}
				
			}
		});
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				if (hovered != null) {
					// A drag can only start on an object that is currently hovered.
					dragpos= new DoublePoint(e.x, e.y);		// start dragging
					dragduration= 0;
				}
			}
			@Override
			public void mouseUp(MouseEvent e) {
				if (hovered == null || dragpos == null) {	// if not dragging anything
					haltHoverAndDragging(e);
				} else {									// if dragging
					// The old position must be looked up before the object is removed further
					// down.
					final DoublePoint oldpos= objects.getMap().get(hovered).first;
					if (dragduration <= DRAG_LIMIT) {
						/*
							Click event occoured, do the following steps:
							1. Redraw the object without blur
							2. Advice clicking listeners
							3. Set dragging to 0
							4. Unset dragpos (for dragduration)
						 */
						final IDrawable oldhov= hovered;
						// 1.
						{
							final DoublePoint dp= hovered.getSize();
							final int minx= (int) (oldpos.x - dp.x / 2d);
							final int miny= (int) (oldpos.y - dp.y / 2d);
							redraw(minx, miny, (int) dp.x, (int) dp.y, false);
						}
						// 2.
						adviseClickListeners(hovered, oldpos);
						
						// 3. & 4.
						haltHoverAndDragging(e);
						
						// Restoring hovered after the halt keeps the clicked object highlighted
						// without another mouse move, unless a click listener removed it.
						if (objects.getMap().containsKey(oldhov)) hovered= oldhov;
					} else {
						/*
							Not a click but another drag event
							1. Remove old object
							2. Add new object
							3. Redraw
							4. Advise other draglisteners
						 */
						final IDrawable thov= hovered;
						hovered= null;
						
						// 1. & 3.
						{
							DoublePoint dp= thov.getSize();
							int minx= (int) (oldpos.x - dp.x / 2d);
							int miny= (int) (oldpos.y - dp.y / 2d);
							redraw(minx, miny, (int) dp.x, (int) dp.y, false);
						}
						// The object is removed and added again so the quad tree files it under
						// its new position.
						objects.remove(thov);
						
						
						
						objects.add(thov, dragpos);
						
						// 2. & 3.
						{
							DoublePoint dp= thov.getSize();
							int minx= (int) (dragpos.x - dp.x / 2d);
							int miny= (int) (dragpos.y - dp.y / 2d);
							redraw(minx, miny, (int) dp.x, (int) dp.y, false);
						}
						
						// 4.
						adviseDragListeners(thov, dragpos, oldpos);
						haltHoverAndDragging(e);
					}					
				}
			}
		});
		
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r= getBounds();
				// The tree's extent follows the canvas bounds. The buffer is replaced with one of
				// the new size.
				objects.rebuild(0d, 0d, r.width, r.height);
				if (buffer != null) buffer.dispose();
				buffer= new Image(getDisplay(), r.width, r.height);
			}
		});
		
		addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent e) {
				// Leaving the canvas cancels a drag without telling listeners. The object stays at
				// its old position.
				haltHoverAndDragging(e);
			}
		});
		
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (buffer != null) buffer.dispose();
			}
		});
		
		setBackground(background);
	}
	
	/**
	 * Advise the attached click listeners
	 * 
	 * @param d
	 * @param p
	 */
	private void adviseClickListeners (IDrawable d, DoublePoint p) {
		for (IClickListener l : clicklisteners) {
			l.onClick(d, p);
		}
	}
	
	/**
	 * Advise the attached drag listeners
	 * 
	 * @param d			dragged object
	 * @param p			to position
	 * @param oldp		from position
	 */
	private void adviseDragListeners (IDrawable d, DoublePoint p, DoublePoint oldp) {
		for (IDragListener l : draglisteners) {
			l.onDrag(d, p, oldp);
		}
	}
	
	/**
	 * Stop dragging and hovering action
	 * 
	 * @param e
	 */
	private void haltHoverAndDragging(MouseEvent e) {
		if (dragpos != null) {
			final DoublePoint oldpos= dragpos;
			dragpos= null;						// halt dragging
			dragduration= 0;
			
			final IDrawable oldhov= hovered;
			hovered= null;						// halt draw setting
			
			// While dragging, only the area at the drag position is repainted, which erases the
			// translucent copy.
			if (oldhov != null) {
				DoublePoint dp= oldhov.getSize();
				int minx= (int) (oldpos.x - dp.x / 2d);
				int miny= (int) (oldpos.y - dp.y / 2d);
				redraw(minx, miny, (int) dp.x, (int) dp.y, false);
			}

		} else {						// halt the hovering only if no dragging has ever started
			final IDrawable oldhov= hovered;
			hovered= null;
			if (oldhov != null) {
				DoublePoint dp= oldhov.getSize();
				// Needs oldhov to still be in the map. removeObject halts before it removes, and
				// removeAll clears hovered, for this reason.
				DoublePoint oldpos= objects.getMap().get(oldhov).first;
								
				int minx= (int) (oldpos.x - dp.x / 2d);
				int miny= (int) (oldpos.y - dp.y / 2d);

				redraw(minx, miny, (int) dp.x, (int) dp.y, false);
			}

		}
	}

	private void advinitGUI() {
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc= new GC(buffer);
				gc.setBackground(background);
				// Only the damaged area is cleared and repainted. The rest of the buffer keeps
				// older content, and only this area is copied below.
				gc.fillRectangle(e.x, e.y, e.width, e.height);
				DoublePoint dp;
				IDrawable drawable;
				Transform t= new Transform(getDisplay());
				Set<Node> drawingset= objects.getDrawingSet(e.x, e.y, e.width, e.height, 10d);
				for (Node n : drawingset) {
					for (Pair<IDrawable, DoublePoint> p : n.objs) {
						drawable= p.first;
						dp= p.second;
						// Translating and then translating back leaves one Transform object at
						// identity between drawables.
						t.translate((float) dp.x, (float) dp.y);
						gc.setTransform(t);
						drawable.drawSelf(gc);
						t.translate(- (float) dp.x, - (float) dp.y);
						gc.setTransform(t);
					}
				}
				
				if (hovered != null) {
					if (dragpos != null) 
						dp= dragpos;
					else {
						dp= objects.getMap().get(hovered).first;
					}
					t.translate((float) dp.x, (float) dp.y);		// newly drawing: do the affine transform
					gc.setTransform(t);
					if (dragpos != null) {							// in progress of dragging
						// An alpha of 100 out of 255 draws the dragged copy at roughly 39%
						// opacity.
						gc.setAlpha(100);
						hovered.drawHover(gc);
						gc.setAlpha(255);
					} else {
						hovered.drawHover(gc);
					}
					t.translate(- (float) dp.x, - (float) dp.y);	// add up affine transforms, not replace them!!!
					gc.setTransform(t);
				}
				
				// Copies only the damaged rectangle from the buffer onto the screen.
				e.gc.drawImage(buffer, e.x, e.y, e.width, e.height, e.x, e.y, e.width, e.height);

				t.dispose();
				gc.dispose();
			}
			
			/**
			 * Debugging method
			 * 
			 * @param gc
			 * @param n
			 * @param minx
			 * @param maxx
			 * @param miny
			 * @param maxy
			 */
			private void drawQuad(GC gc, Node n, double minx, double maxx, double miny, double maxy) {
				// Children are ordered as follows, matching the bounds passed below: 0 top-left, 1
				// top-right, 2 bottom-left, 3 bottom-right.
				if (n.isLeaf()) {
					gc.drawString(String.valueOf(n.objs.size()), (int) n.horizlimit, (int) n.vertlimit);
				}
				else {
					gc.drawLine((int) minx, 	(int) n.vertlimit, 	(int) maxx, 	(int) n.vertlimit);
					gc.drawLine((int) n.horizlimit, 	(int) miny, 	(int) n.horizlimit, 	(int) maxy);
					drawQuad(gc, n.children[0],		minx, 			n.horizlimit, 	miny, 			n.vertlimit);
					drawQuad(gc, n.children[1], 	n.horizlimit, 	maxx, 			miny, 			n.vertlimit);
					drawQuad(gc, n.children[2], 	minx, 			n.horizlimit, 	n.vertlimit, 	maxy);
					drawQuad(gc, n.children[3], 	n.horizlimit, 	maxx, 			n.vertlimit, 	maxy);
				}
			}
		});
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Add a object to the content of the dragpane.
	 * 
	 * @param d
	 * @param p
	 */
	public void addObject (IDrawable d, DoublePoint p) {
		objects.add(d, p);
		DoublePoint dp= d.getSize();
		int minx= (int) (p.x - dp.x / 2d);
		int miny= (int) (p.y - dp.y / 2d);
		redraw(minx, miny, (int) dp.x, (int) dp.y, false);
	}
	
	/**
	 * Remove an object from the content of the dragpane. Nothing happens if there is no
	 * equal object.
	 * 
	 * @param d
	 */
	public void removeObject (IDrawable d) {
		Pair<DoublePoint, Node> p= objects.getMap().get(d);
		// Objects that are not in the pane are ignored.
		if (p == null) return;
		// Halting the hover and any drag of d, while d is still in the tree, stops later mouse
		// moves and painting from looking up the removed object.
		if (d.equals(hovered)) haltHoverAndDragging(null);
		objects.remove(d);
		DoublePoint dp= d.getSize();
		int minx= (int) (p.first.x - dp.x / 2d);
		int miny= (int) (p.first.y - dp.y / 2d);
		redraw(minx, miny, (int) dp.x, (int) dp.y, false);
	}
	
	/**
	 * Reinserts the specified object. Short cut for an object remove and re-add.
	 * 
	 * @param d
	 * @param to	the new position of the object
	 */
	public void reinsertObject (IDrawable d, DoublePoint to) {		
		Pair<DoublePoint, Node> p= objects.getMap().get(d);
		// Objects that are not in the pane are ignored.
		if (p == null) return;
		objects.remove(d);
		
		// Draw old pos....
		DoublePoint dp= d.getSize();
		// The same size is used for the old and new areas, so the drawable's size must not change
		// between them.
		DoublePoint oldpos= p.first;
		int minx= (int) (oldpos.x - dp.x / 2d);
		int miny= (int) (oldpos.y - dp.y / 2d);
		redraw(minx, miny, (int) dp.x, (int) dp.y, false);
		
		// ... and new pos!
		objects.add(d, to);
		minx= (int) (to.x - dp.x / 2d);
		miny= (int) (to.y - dp.y / 2d);
		redraw(minx, miny, (int) dp.x, (int) dp.y, false);
	}
	
	
	
	/**
	 * Clear all elements inside the DragPane.
	 */
	public void removeAll () {
		objects.removeAll();
		hovered= null;
		dragpos= null;
		// Repaints the whole canvas, because objects may have been anywhere on it.
		redraw();
	}
	
	public void addDragListener (IDragListener listener) {
		draglisteners.add(listener);
	}
	
	public void removeDragListener (IDragListener l) {
		draglisteners.remove(l);
	}
	
	public void clearDragListeners () {
		draglisteners.clear();
	}
	
	public void addClickListener (IClickListener listener) {
		clicklisteners.add(listener);
	}
	
	public void removeClickListener (IClickListener l) {
		clicklisteners.remove(l);
	}
	
	public void clearClickListeners () {
		clicklisteners.clear();
	}
}
