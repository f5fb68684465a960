/*
 * Indexes drawable objects by point in a region quadtree, so a pane can find the object nearest a
 * point and the cells that overlap a visible rectangle. Each Node is a rectangular cell given by
 * its centre and a quarter of its width and height. A cell is a leaf while it holds an object
 * list, and it becomes an inner node once that list is replaced by four children. The tree and the
 * map from each object to its point and leaf are shared state that add, remove, expandNode and
 * implodeNode update together, so the map names the leaf whose list holds the object. add splits
 * over-full leaves and remove merges small sibling leaves. find searches the leaf under the point
 * plus neighbouring leaves, which it reaches by climbing to a common ancestor and descending along
 * the facing edge.
 */
package name.peldeno.extrawidgets.dragpane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import name.peldeno.extrawidgets.DoublePoint;

public class QuadTree {
	/**
	 * Maps each stored object to its point and the leaf whose list holds it, so remove reaches the
	 * leaf without a search.
	 */
	private Map<DragPane.IDrawable, Pair<DoublePoint,Node>> objects;
	/**
	 * Leaf size above which add splits, as long as the leaf's points are not all identical; remove
	 * merges four sibling leaves once they hold fewer than this.
	 */
	private int maxobjpernode;
	private double minx, maxx, miny, maxy;
	private Node root;
	/**
	 * Mutable pair; the tree reassigns second in place when an object moves to another leaf.
	 */
	public static class Pair<P,Q> {
		public Pair(P p, Q q) {
			first = p;
			second = q;
		}
		public Pair() {
			
		}
		public P first;
		public Q second;
		@Override
		public String toString() {
			// Both fields must be non-null here, since each one is dereferenced.
			return "[" + first.toString() + ", " + second.toString() + "]";
		}
	}
	/**
	 * Cell centred at (horizlimit, vertlimit) that spans two steps each way, so hstep and vstep
	 * are a quarter of its width and height. objs is non-null exactly for leaves, and children
	 * exactly for inner nodes.
	 */
	public static class Node {
		public double vertlimit,horizlimit;
		public double vstep,hstep;
		public Node[] children;
		public Node parent;
		public List<Pair<DragPane.IDrawable, DoublePoint>> objs;
		public Node(Node parentNode, double vertical, double horizontal, double vertstep, double horizstep) {
			vertlimit=vertical;
			horizlimit=horizontal;
			vstep=vertstep;
			hstep=horizstep;
			objs=new ArrayList<>();
			parent=parentNode;
			children=null;
		}
		/**
		 * Each child is centred one step from this centre toward its quadrant and has halved
		 * steps. For a cell 0..100 wide (horizlimit 50, hstep 25), child 0 is centred at x 25 with
		 * hstep 12.5 and spans 0..50. Returns false when the node is already split.
		 */
		public boolean expandNode(Map<DragPane.IDrawable, Pair<DoublePoint,Node>> map) {
			if(children!=null) return false;
			children = new Node[4];
			children[0]=new Node(this,vertlimit-vstep,horizlimit-hstep,vstep/2,hstep/2);
			children[1]=new Node(this,vertlimit-vstep,horizlimit+hstep,vstep/2,hstep/2);
			children[2]=new Node(this,vertlimit+vstep,horizlimit-hstep,vstep/2,hstep/2);
			children[3]=new Node(this,vertlimit+vstep,horizlimit+hstep,vstep/2,hstep/2);
			// Quadrants: 0 has x and y below the centre, 1 has x at or above and y below, 2 has x
			// below and y at or above, 3 has both at or above. A point on a centre line goes to
			// the higher side, and its map entry moves with it.
			for(Pair<DragPane.IDrawable,DoublePoint> p: objs) {
				int childpos=-1;
				if(p.second.x< horizlimit && p.second.y< vertlimit) {
					childpos=0;
				}
				if(p.second.x>= horizlimit && p.second.y< vertlimit) {
					childpos=1;
				}
				if(p.second.x < horizlimit && p.second.y>= vertlimit) {
					childpos=2;
				}
				if(p.second.x>= horizlimit && p.second.y>= vertlimit) {
					childpos=3;
				}
				children[childpos].objs.add(p);
				map.get(p.first).second=children[childpos];
			}
			// Nulling the list is what makes isLeaf report this node as split.
			objs=null;
			return true;
		}
		/**
		 * Refuses when this node is already a leaf or any child is split, so it collapses exactly
		 * one level and repoints the moved map entries here.
		 */
		public boolean implodeNode(Map<DragPane.IDrawable,Pair<DoublePoint,Node>> map) {
			if(objs!=null) return false;
			for(int i=0;i<4;i++) {
				if(!children[i].isLeaf()) return false;
			}
			objs=new ArrayList<>();
			for(Node child: children) {
				for(Pair<DragPane.IDrawable,DoublePoint> p: child.objs) {
					objs.add(p);
					map.get(p.first).second=this;
				}
			}
			children=null;
			return true;
		}
		public boolean isLeaf() {
			if(objs!=null) return true;
			return false;
		}
		public boolean areChildrenLeaves() {
			if(children==null) return false;
			for(int i=0;i<4;i++) {
				if(children[i].children!=null) return false;
			}
			return true;
		}
		/**
		 * Only valid when all four children are leaves, because an inner child has a null list.
		 */
		public int getChildrenSize() {
			int sz=0;
			for(int i=0;i<4;i++) sz+= children[i].objs.size();
			return sz;
		}
		/**
		 * Half-open span: the low edges belong to this cell and the high edges to the next cell.
		 */
		public boolean isIn(DoublePoint p) {
			if(p.x>=horizlimit-2*hstep && p.x<horizlimit+2*hstep && p.y<vertlimit+2*vstep && p.y>=vertlimit-2*vstep) return true;
			return false;
		}
		public boolean isRoot() {
			if(parent==null) return true;
			return false;
		}
		/**
		 * Same quadrant rule as expandNode. A point outside the cell still gets the child on its
		 * side, so points beyond the tree bounds land in an edge leaf.
		 */
		public Node getChildFor(DoublePoint p) {
			if(p.x< horizlimit && p.y< vertlimit) {
				return children[0];
			}
			if(p.x>= horizlimit && p.y< vertlimit) {
				return children[1];
			}
			if(p.x < horizlimit && p.y>= vertlimit) {
				return children[2];
			}
			return children[3];
		}
		public void removeFromObjs(DragPane.IDrawable d) {
			int sz=objs.size();
			for(int i=0;i<sz;i++) {
				if(d.equals(objs.get(i).first)) {
					objs.remove(i);
					return;
				}
			}
			throw new IllegalStateException("Something should have been removed by now.");
		}
		public DoublePoint[] getNodeCorners() {
			return new DoublePoint[] {
					new DoublePoint(horizlimit-hstep*2, vertlimit-vstep*2),
					new DoublePoint(horizlimit+hstep*2, vertlimit-vstep*2),
					new DoublePoint(horizlimit-hstep*2, vertlimit+vstep*2),
					new DoublePoint(horizlimit+hstep*2, vertlimit+vstep*2)
			};
		}
		private int indexOfChild(Node n) {
			for(int i=0;i<4;i++) {
				if(children[i]==n) return i;
			}
			return -1;
		}
		/**
		 * Tables for near, where above means smaller y. Here child 2 looks to sibling 0 and child
		 * 3 to sibling 1, and the found cell is searched through its children 2 and 3, the row
		 * touching this one. below, left and right follow the same scheme.
		 */
		public Set<Node> above() {
			int[] positions;
			positions = new int[4];
			positions[0]=2; positions[2]=3; positions[3]=1;
			return near(positions);
		}
		public Set<Node> below() {
			int[] positions;
			positions = new int[4];
			positions[1]=2; positions[2]=1; positions[3]=3;
			return near(positions);
		}
		public Set<Node> left() {
			int[] positions;
			positions = new int[4];
			positions[0]=1; positions[2]=3; positions[3]=2;
			return near(positions);
		}
		public Set<Node> right() {
			int[] positions;
			positions = new int[4];
			positions[1]=1; positions[2]=2; positions[3]=3;
			return near(positions);
		}
		/**
		 * Diagonal tables hold a single pair: child 2 reaches across to sibling 1, and only that
		 * cell's child 2, its nearest corner, is descended. Unset entries stay 0, so aboveleft
		 * maps child 3 to sibling 0 and belowright maps child 0 to sibling 3.
		 */
		public Set<Node> aboveright() {
			int[] positions;
			positions = new int[2];
			positions[0]=2; positions[1]=1;
			return near(positions);
		}
		public Set<Node> aboveleft() {
			int[] positions;
			positions = new int[2];
			positions[0]=3;
			return near(positions);
		}
		public Set<Node> belowleft() {
			int[] positions;
			positions = new int[2];
			positions[0]=1; positions[1]=2;
			return near(positions);
		}
		public Set<Node> belowright() {
			int[] positions;
			positions = new int[2];
			positions[1]=3;
			return near(positions);
		}
		/**
		 * Collects the non-empty leaves next to this node in one direction.
		 * positions holds pairs of child indices: when an ancestor's child at the first
		 * index of a pair is reached, its sibling at the second index is descended into.
		 */
		private Set<Node> near(int[] positions) {
			// Climbs until an ancestor holds the current branch at a source index. If the root is
			// reached first, the node lies on the tree boundary in that direction and the result
			// is empty.
			Node current = this;
			Node parent;
			while(true) {
				parent=current.parent;
				if(parent==null) break;
				int chpos=parent.indexOfChild(current);
				if(chpos==positions[0]) {
					parent=parent.children[positions[1]];
					break;
				}
				if(positions.length >2 && chpos==positions[2]) {
					parent=parent.children[positions[3]];
					break;
				}
				current=parent;
			}
			if(parent==null) {
				return new HashSet<>();
			}
			Set<Node> retlist=new HashSet<>();
			attachNeighbours(parent, retlist, positions);
			return retlist;
		}
		/**
		 * An empty leaf adds nothing itself, so the search continues from it one cell further in
		 * the same direction. Inner nodes are descended only through their children on the facing
		 * side.
		 */
		private void attachNeighbours(Node n, Set<Node> lst, int[] positions) {
			if(n.isLeaf()) {
				if(n.objs.size()==0) {
					Set<Node> adjacentToEmptyNode=n.near(positions);
					lst.addAll(adjacentToEmptyNode);
				} else {
					lst.add(n);
				}
			} else {
				attachNeighbours(n.children[positions[0]], lst, positions);
				if(positions.length > 2) {
					attachNeighbours(n.children[positions[2]], lst, positions);
				}
			}
		}
	}
	/**
	 * For 800 by 600 the root is centred at (400, 300) with hstep 200 and vstep 150.
	 */
	public QuadTree(double maximalX, double maximalY) {
		objects = new HashMap<>();
		minx=0; maxx=maximalX;
		miny=0; maxy=maximalY;
		maxobjpernode=15;
		
		root=new Node(null, (maxy-miny)/2+miny,(maxx-minx)/2+minx,(maxy-miny)/4,(maxx-minx)/4);
	}
	public QuadTree(double maximalX, double maximalY, int maxObjectsPerNode) {
		if(maxObjectsPerNode<3) throw new IllegalArgumentException("Don't exaggerate, 3 is minimum.");
		objects = new HashMap<>();
		minx=0; maxx=maximalX;
		miny=0; maxy=maximalY;
		maxobjpernode=maxObjectsPerNode;
		
		root=new Node(null, (maxy-miny)/2+miny,(maxx-minx)/2+minx,(maxy-miny)/4,(maxx-minx)/4);
	}
	
	/**
	 * Returns the live map rather than a copy, so edits made through it bypass the leaf lists.
	 */
	public Map<DragPane.IDrawable,Pair<DoublePoint,Node>> getMap() {
		return objects;
	}
	
	/**
	 * Empties the tree by replacing both the map and the root, which is sized from the current
	 * bounds.
	 */
	public void removeAll() {
		objects= new HashMap<>();
		root=new Node(null, (maxy-miny)/2+miny,(maxx-minx)/2+minx,(maxy-miny)/4,(maxx-minx)/4);
	}
	
	public void remove(DragPane.IDrawable d) {
		Pair<DoublePoint,Node> pair=objects.get(d);
		if(pair==null) return;
		Node n=pair.second;
		// The object leaves its list before the sizes are counted, so the merge test sees the new
		// total. Only the direct parent is checked: with limit 15, the merge happens once its four
		// leaves hold 14.
		n.removeFromObjs(d);
		n=n.parent;
		if(n!=null) {
			if(n.areChildrenLeaves() && n.getChildrenSize()<maxobjpernode) {
				n.implodeNode(objects);
			}
		}
		objects.remove(d);
	}
	
	public void add(DragPane.IDrawable d,DoublePoint p) {
		Node n=root;
		while(!n.isLeaf()) {
			n=n.getChildFor(p);
		}
		n.objs.add(new Pair<>(d,p));
		objects.put(d, new Pair<>(p,n));
		// Splitting repeats because all objects may fall into the same child. Objects at the very
		// same point can never be parted, so they stay together in one leaf.
		while(n.objs.size()>maxobjpernode && n.objs.stream().anyMatch(o -> o.second.x!=p.x || o.second.y!=p.y)) {
			// With limit 3, a fourth distinct point splits the leaf and the loop then follows the
			// child holding p. If that child now holds 4, it splits again.
			n.expandNode(objects);
			n=n.getChildFor(p);
		}
	}
	/**
	 * @return null if there is no object within a distance maxDist
	 */
	public DragPane.IDrawable find(DoublePoint p, double maxDist) {
		// Finds the nearest object in the leaf under p, then checks leaves across any edge that
		// the circle of radius maxDist reaches.
		Node n=root;
		while(!n.isLeaf()) {
			n=n.getChildFor(p);
		}
		double mind=Double.MAX_VALUE;
		int pos=-1;
		int sz=n.objs.size();
		for(int i=0;i<sz;i++) {
			double curr=distance(p,n.objs.get(i).second);
			if(curr<mind) {
				mind=curr;
				pos=i;
			}
		}
		Set<Node> nodes = new HashSet<>();
		boolean above=false;
		boolean below=false;
		// The leaf's top edge is vertlimit - 2*vstep. For a leaf spanning y 0..50 with p.y 5 and
		// maxDist 10, -5 <= 0, so cells above are searched. Diagonal cells are added only when
		// both a vertical and a horizontal edge are crossed.
		if(p.y-maxDist<=n.vertlimit-2*n.vstep) {
			above=true;
			nodes.addAll(n.above());
		}
		if(p.y+maxDist>=n.vertlimit+2*n.vstep) {
			below=true;
			nodes.addAll(n.below());
		}
		if(p.x-maxDist<=n.horizlimit-2*n.hstep) {
			nodes.addAll(n.left());
			if(above) nodes.addAll(n.aboveleft());
			if(below) nodes.addAll(n.belowleft());
		} if(p.x+maxDist>=n.horizlimit+2*n.hstep) {
			nodes.addAll(n.right());
			if(above) nodes.addAll(n.aboveright());
			if(below) nodes.addAll(n.belowright());
		}
		for(Node adjacentnode: nodes) {
			int sz1=adjacentnode.objs.size();
			for(int i=0;i<sz1;i++) {
				double curr=distance(p,adjacentnode.objs.get(i).second);
				if(curr<mind) {
					mind=curr;
					// n follows the winning object so that pos stays an index into the right list.
					n=adjacentnode;
					pos=i;
				}
			}
		}
		// Strictly closer than maxDist; an empty leaf with no neighbours leaves mind at
		// Double.MAX_VALUE and yields null.
		if(mind<maxDist) {
			return n.objs.get(pos).first;
		} else {
			return null;
		}
	}
	
	public Node getRoot() {
		return root;
	}
	
	private final double distance(DoublePoint p, DoublePoint q) {
		return Math.sqrt((p.x-q.x)*(p.x-q.x) + (p.y-q.y)*(p.y-q.y));
	}
	
	/**
	 * Reads the old map only for each object's point. Its leaves are discarded, and every object
	 * is re-added against the new bounds.
	 */
	public void rebuild(double nminx,double nminy,double nmaxx,double nmaxy) {
		Map<DragPane.IDrawable,Pair<DoublePoint,Node>> oldmap=objects;
		minx=nminx;
		maxx=nmaxx;
		miny=nminy;
		maxy=nmaxy;
		removeAll();
		for(Map.Entry<DragPane.IDrawable,Pair<DoublePoint,Node>> ntr: oldmap.entrySet()) {
			add(ntr.getKey(),ntr.getValue().first);
		}
	}
	
	/**
	 * Skips subtrees whose cell misses the rectangle and collects every leaf it reaches, empty
	 * leaves included.
	 */
	private void privGetDrawingSet(DoublePoint[] rect, Set<Node> nodes, Node current) {
		if(!intersectingOrWithin(current, rect)) return;
		
		if(!current.isLeaf()) {
			for(int i=0;i<4;i++) privGetDrawingSet(rect,nodes,current.children[i]);
		} else {
			nodes.add(current);
		}
	}
	
	/**
	 * rect uses the corner order of getNodeCorners. Overlap holds if a cell corner lies in rect,
	 * or if rect crosses the cell as a band. For a band, a cell corner lies in rect's x range and
	 * rect's y range sits inside the cell's, as with a 0..100 cell and rect x -10..10, y 40..60.
	 * The same band test runs with the axes swapped, and finally any rect corner may lie inside
	 * the cell.
	 */
	private boolean intersectingOrWithin(Node current, DoublePoint[] rect) {
		DoublePoint[] corners= current.getNodeCorners();
		for(int i=0;i<4;i++) {
			if(corners[i].x >= rect[0].x && corners[i].x <= rect[3].x && corners[i].y >= rect[0].y && corners[i].y <= rect[3].y) return true;
		}
		boolean between=false;
		for(int i=0;i<4;i++) {
			if(corners[i].x>=rect[0].x && corners[i].x <= rect[3].x) {
				between=true;
				break;
			}
		}
		if(between && rect[0].y >= corners[0].y && rect[3].y <= corners[3].y) return true;
		between=false;
		for(int i=0;i<4;i++) {
			if(corners[i].y >= rect[0].y && corners[i].y <= rect[3].y) {
				between=true;
				break;
			}
		}
		if(between && rect[0].x >= corners[0].x && rect[3].x <= corners[3].x) return true;
		for(int i=0;i<4;i++) {
			if(current.isIn(rect[i])) return true;
		}
		return false;
	}
	
	/**
	 * Widens the rectangle by safety on every side, so width and height grow by twice that amount.
	 */
	public Set<Node> getDrawingSet(double x, double y, double width, double height, double safety) {
		Set<Node> nodes = new HashSet<>();
		x-=safety;
		width+=2*safety;
		y-=safety;
		height+=2*safety;
		privGetDrawingSet(new DoublePoint[] {
			new DoublePoint(x,y),
			new DoublePoint(x+width,y),
			new DoublePoint(x,y+height),
			new DoublePoint(x+width,y+height)
		},nodes,root);
		return nodes;
	}
}
