package cc.catalysts.eeuro.android.util.geo;

import java.util.ArrayList;
import java.util.List;

/**
 * Quad Tree implementation.
 *
 * @param <T> Type of item stored in the QuadTree. Must implement ILocation interface.
 */
public class QuadTree<T extends ILocation> {

	/** The root node of the quad tree */
	private Node root;

	/** The maximum quad tree depth */
	private int maxDepth;

	/** The number of nodes in this quadtree */
	private int nodeCount;

	/**
	 * Construct a quad tree from a list of objects.
	 *
	 * @param locations to be used for feeding the quad tree.
	 */
	public QuadTree(List<T> locations) {
		// check params
		if (locations == null || locations.size() == 0)
			return;

		// compute total bounds
		Rectangle bounds = new Rectangle(locations.get(0).getX(), locations.get(0).getY(),
				0, 0);
		// The first location is seeded into the bounds already, so unioning it again changes
		// nothing; this loop only grows the box.
		for (T location : locations)
		{
			Rectangle locrect = new Rectangle(location.getX(), location.getY(), 0, 0);
			Rectangle.union(bounds, locrect, bounds);
		}

		// make bounds square so that quadrants are square
		double s = Math.max(bounds.width, bounds.height) + 1;
		// Squaring plus one unit of slack keeps every point strictly inside, e.g. points spanning
		// 4 by 2 give a 5 by 5 root, so a single point still gets a 1 by 1 box.
		bounds.width = s;
		bounds.height = s;

		// create root node
		this.root = new Node(bounds);
		this.nodeCount = 1;

		// build the quad tree
		for (T location : locations) {
			// A location that fails contains() is silently dropped here, because the return value
			// of add is ignored.
			add(root, location, 0);
		}
	}

	/**
	 * Gets the count of the root node.
	 *
	 * @return the root count
	 */
	public int getRootCount() {
		// Throws when the tree was built from a null or empty list, since root is then never
		// created.
		return root.count;
	}

	/**
	 * Gets the node count.
	 *
	 * @return the node count
	 */
	public int getNodeCount() {
		return nodeCount;
	}

	/**
	 * Sets the node count.
	 *
	 * @param nodeCount the node count to set
	 */
	public void setNodeCount(int nodeCount) {
		this.nodeCount = nodeCount;
	}

	/**
	 * Gets the maximum depth.
	 *
	 * @return the max depth
	 */
	public int getMaxDepth() {
		return maxDepth;
	}

	/**
	 * Sets the maximum depth.
	 *
	 * @param maxDepth the maxDepth to set
	 */
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	/**
	 * Helper method to build the quadTree. Inserts the item into the subtree rooted at the specified node. Make
	 * sure you call this only with items contained in the node's bounds!
	 */
	private boolean add(Node parent, T location, int depth) {
		// make sure item is within bounds...
		if (!parent.bounds.contains(location.getX(), location.getY()))
			return false;

		// compute max depth
		maxDepth = Math.max(maxDepth, depth);

		// do we have any kids yet?
		if (parent.topLeft == null && parent.location == null) {
			// put the item in this node
			parent.location = location;
			// A leaf holds exactly one location, so its subtree count is 1.
			parent.count = 1;
			return true;
		}

		// do we need to add kids?
		if (parent.topLeft == null) {
			// add 4 kids to our node
			double hw = parent.bounds.width / 2;
			// Children use half the width for both sides, which is only correct because the root
			// was made square.
			double hh = parent.bounds.width / 2;
			parent.topLeft = new Node(new Rectangle(parent.bounds.x, parent.bounds.y, hw, hh));
			parent.topRight = new Node(new Rectangle(parent.bounds.x + hw, parent.bounds.y, hw, hh));
			parent.bottomLeft = new Node(new Rectangle(parent.bounds.x, parent.bounds.y + hh, hw, hh));
			parent.bottomRight = new Node(new Rectangle(parent.bounds.x + hw, parent.bounds.y + hh, hw, hh));
			// Each split adds four nodes, so nodeCount grows as 1 + 4 * splits.
			nodeCount += 4;
			// put this node's item in the right kid
			parent.count = 0;
			// count is reset first because re-adding the old item through this node increments it
			// again, leaving count at 1 before the new item is counted.
			add(parent, parent.location, depth);
			// Cleared only after the move so the node holds children or an item, never both.
			parent.location = null;
		}

		// increment our count
		parent.count++;

		// add it to a child!
		return add(parent.topLeft, location, depth + 1) || add(parent.topRight, location, depth + 1) || add(parent.bottomLeft, location, depth + 1) || add(parent.bottomRight, location, depth + 1);
	}

	/**
	 * Returns a list of items in this quad tree within the specified bounding box.
	 *
	 * @param x the x coordinate of the bounding box.
	 * @param y the y coordinate of the bounding box.
	 * @param width the width of the bounding box.
	 * @param height the height of the bounding box.
	 * @return the list of items contained by this quad tree.
	 */
	public List<Cluster> queryWithin(double x, double y, double width, double height) {
		// A cluster size of 0 means no node is narrower than it, so every location forms its own
		// single-item cluster.
		return queryWithin(x, y, width, height, 0);
	}


	/**
	 * Returns a list of items in this quad tree within the specified bounding box. A cluster is
	 * built by grouping points together in area around the specified cluster size. Returns a list
	 * of list of locations.
	 *
	 * @param x the x coordinate of the bounding box.
	 * @param y the y coordinate of the bounding box.
	 * @param width the width of the bounding box.
	 * @param height the height of the bounding box.
	 * @param clusterSize the cluster size in world coordinates.
	 * @return the list of list of locations contained by this quad tree.
	 */
	public List<Cluster> queryWithin(double x, double y, double width, double height, double clusterSize) {
		Rectangle rect = new Rectangle(x, y, width, height);
		List<Cluster> result = new ArrayList<Cluster>();
		// When the tree is empty, root is null and the helper returns at once, giving an empty
		// list.
		queryWithin(root, rect, clusterSize, result, null);
		return result;
	}

	/**
	 * Helper method to query the quadtree within a rectangle.
	 *
	 * @param node the start node.
	 * @param rect the rectangle to query in.
	 * @param cluster cluster size in world coordinates.
	 * @param result the result list. Must not be null.
	 * @param currentCluster the current cluster if locations are aggregated.
	 */
	private void queryWithin(Node node, Rectangle rect, double cluster, List<Cluster> result, Cluster currentCluster) {
		// check parameters
		if (node == null)
			return;

		// if this is an aggregate node, then check all of its children...
		if (currentCluster == null &&(node.bounds.width < cluster || node.location != null)) {
			// init a new aggregated cluster
			Cluster aggregation = new Cluster();
			aggregation.locations = new ArrayList<>();
			// Recursing with cluster 0 and a non-null cluster makes the whole subtree collect into
			// this one aggregation instead of starting new ones.
			queryWithin(node, rect, 0, result, aggregation);
			// only add the items if the aggregation is not empty.
			if (aggregation.locations.size() > 0) {
				// Subtrees whose points all lie outside the query rectangle produce no empty
				// clusters.
				result.add(aggregation);
			}
			return;
		}
		// ...otherwise we need to find out if the items fit in the rectangle
		else {
			if(node.location != null) {
				// Leaves are still checked point by point, since a node overlapping the rectangle
				// can hold points outside it.
				if(rect.contains(node.location.getX(), node.location.getY()))
					currentCluster.locations.add(node.location);
			} else {
				// Empty leaves with no location and no children contribute nothing.
				if (node.topLeft != null) {
					if (node.topLeft.bounds.intersects(rect))
						queryWithin(node.topLeft, rect, cluster, result, currentCluster);
					// All four children exist once topLeft does, because they are always created
					// together.
					if (node.topRight.bounds.intersects(rect))
						queryWithin(node.topRight, rect, cluster, result, currentCluster);
					if (node.bottomLeft.bounds.intersects(rect))
						queryWithin(node.bottomLeft, rect, cluster, result, currentCluster);
					if (node.bottomRight.bounds.intersects(rect))
						queryWithin(node.bottomRight, rect, cluster, result, currentCluster);
				}
			}
		}
	}

	/**
	 * A quad tree node that contains an item, or has 4 children, but not both.
	 */
	class Node {

		/** Top-Left child */
		Node topLeft;

		/** Top-Right child */
		Node topRight;

		/** Bottom-Left child */
		Node bottomLeft;

		/** Bottom-Right child */
		Node bottomRight;

		/** The location of this node */
		T location;

		/** The bounding rectangle of this node */
		Rectangle bounds;

		/** The number of items in this subtree */
		int count;

		/**
		 * Creates a new node object.
		 *
		 * @param bounds the bounding rectangle which includes the node and all child nodes.
		 */
		Node(Rectangle bounds) {
			// A new node has no item, no children and a count of 0 until add fills it.
			this.bounds = bounds;
		}
	}
}
