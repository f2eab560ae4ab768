package garmelix.actor;

import garmelix.MapData;

/**
 * Breadth-first search over the map's passable cells (MapData.isPassable), in four directions:
 * the area a piece can reach around a cell, and the shortest walk inside such an area.
 */
public final class PathFinder
{
	private static final byte[] STEP_X = {1, -1, 0, 0};
	private static final byte[] STEP_Y = {0, 0, 1, -1};

	private PathFinder()
	{
	}

	/**
	 * The cells reachable from (c, r) without leaving the rectangle of rangeX columns and rangeY
	 * rows around it. The result is indexed [x][y] with (c, r) at [rangeX][rangeY], so it is
	 * 2 * rangeX + 1 by 2 * rangeY + 1; a reachable cell holds 1, any other 0. The start cell
	 * itself always counts as reachable. Null for a negative range or a start off the map.
	 */
	public static byte[][] findArea(byte c, byte r, byte rangeX, byte rangeY)
	{
		if(rangeX < 0 || rangeY < 0 || !MapData.inBounds(c, r))
		{
			return null;
		}
		int w = 2 * rangeX + 1;
		int h = 2 * rangeY + 1;
		byte[][] area = new byte[w][h];
		int[] queue = new int[w * h];
		int head = 0;
		int tail = 0;
		area[rangeX][rangeY] = 1;
		// Each cell is queued as x * h + y. It is marked before queuing, so it enters only once
		// and w * h slots are enough.
		queue[tail++] = rangeX * h + rangeY;
		while(head < tail)
		{
			int x = queue[head] / h;
			int y = queue[head++] % h;
			for(byte d = 0; d < 4; d++)
			{
				int nx = x + STEP_X[d];
				int ny = y + STEP_Y[d];
				if(nx < 0 || ny < 0 || nx >= w || ny >= h || area[nx][ny] != 0)
				{
					continue;
				}
				// The sums go through short so a start near the byte limit does not wrap. For
				// example, c = 5, rangeX = 2, nx = 0 gives map column 3.
				short mc = (short)(c - rangeX + nx);
				short mr = (short)(r - rangeY + ny);
				if(!MapData.inBounds(mc, mr) || !MapData.isPassable(MapData.getCell(mc, mr)))
				{
					continue;
				}
				area[nx][ny] = 1;
				queue[tail++] = nx * h + ny;
			}
		}
		return area;
	}

	/**
	 * A shortest walk from (c, r), the cell findArea was called with, to (tx, ty) through the
	 * reachable cells of area. Entry i is the i-th cell as {col, row}; the first entry is the start
	 * and the last the target, and each entry is one step from the one before. Null when the area
	 * is missing, or the target lies outside it or cannot be reached.
	 */
	public static byte[][] findPath(byte c, byte r, byte[][] area, byte tx, byte ty)
	{
		if(area == null || area.length == 0 || area[0] == null || area[0].length == 0)
		{
			return null;
		}
		int w = area.length;
		int h = area[0].length;
		// The ranges are recovered from the area's size, so c and r must be the cell findArea was
		// given. A width of 5 gives rangeX 2.
		int rangeX = (w - 1) / 2;
		int rangeY = (h - 1) / 2;
		int targetX = tx - c + rangeX;
		int targetY = ty - r + rangeY;
		if(targetX < 0 || targetY < 0 || targetX >= w || targetY >= h || area[targetX][targetY] == 0)
		{
			return null;
		}

		// parent holds the index of the cell each cell was reached from plus one; 0 is unvisited.
		int[] parent = new int[w * h];
		int[] queue = new int[w * h];
		int head = 0;
		int tail = 0;
		int start = rangeX * h + rangeY;
		int target = targetX * h + targetY;
		// Storing start + 1 marks the start as visited even when its index is 0.
		parent[start] = start + 1;
		queue[tail++] = start;
		// This is breadth-first, so the first time the target gets a parent is along a shortest
		// walk, and the search can stop there.
		while(head < tail && parent[target] == 0)
		{
			int x = queue[head] / h;
			int y = queue[head++] % h;
			for(byte d = 0; d < 4; d++)
			{
				int nx = x + STEP_X[d];
				int ny = y + STEP_Y[d];
				if(nx < 0 || ny < 0 || nx >= w || ny >= h || area[nx][ny] == 0 || parent[nx * h + ny] != 0)
				{
					continue;
				}
				parent[nx * h + ny] = x * h + y + 1;
				queue[tail++] = nx * h + ny;
			}
		}
		if(parent[target] == 0)
		{
			return null;
		}

		// The count includes both ends, so a target equal to the start gives a length of 1.
		int length = 1;
		for(int i = target; i != start; i = parent[i] - 1)
		{
			length++;
		}
		byte[][] path = new byte[length][2];
		int i = target;
		for(int k = length - 1; k >= 0; k--)
		{
			path[k][0] = (byte)(c - rangeX + i / h);
			path[k][1] = (byte)(r - rangeY + i % h);
			i = parent[i] - 1;
		}
		return path;
	}
}
