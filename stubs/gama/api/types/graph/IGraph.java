// Stand-in for the host platform's API.
package gama.api.types.graph;

import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.WeightedPseudograph;
import org.locationtech.jts.geom.Coordinate;

import gama.api.runtime.IAgent;
import gama.api.types.geometry.IPoint;

/**
 * Links each line's first and last coordinates, weighted by length; Dijkstra gives null when
 * unreachable.
 */
public class IGraph extends WeightedPseudograph<IPoint, IAgent> {
	public IGraph(Iterable<? extends IAgent> lines) {
		super(IAgent.class);
		for (IAgent line : lines) {
			Coordinate[] c = line.getInnerGeometry().getCoordinates();
			IPoint source = new IPoint(c[0]), target = new IPoint(c[c.length - 1]);
			addVertex(source);
			addVertex(target);
			addEdge(source, target, line);
			setEdgeWeight(line, line.getInnerGeometry().getLength());
		}
	}

	public IPath computeShortestPathBetween(IPoint source, IPoint target) {
		GraphPath<IPoint, IAgent> path = new DijkstraShortestPath<>(this).getPath(source, target);
		return path == null ? null : new IPath(path.getVertexList(), path.getEdgeList());
	}
}
