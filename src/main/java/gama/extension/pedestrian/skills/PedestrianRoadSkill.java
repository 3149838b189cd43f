/*
 * Gives pedestrian_road agents their walkable geometry and junction data, all kept in agent
 * attributes through static accessors that PedestrianSkill also imports. primInitialize computes
 * the free space around the road line. primIntersectionAreas then records, for each road sharing
 * an end node in the graph, the overlap of the two free spaces, and primExitHubEscape lays exit
 * points across the free space at each end. Both later methods read free spaces, and intersection
 * areas read the neighbours' free spaces too, so every road must be initialized before either runs
 * on any road.
 */
package gama.extension.pedestrian.skills;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.linearref.LengthIndexedLine;

import gama.api.gaml.types.Cast;
import gama.api.runtime.IAgent;
import gama.api.runtime.IScope;
import gama.api.types.geometry.IPoint;
import gama.api.types.geometry.IShape;
import gama.api.types.graph.IGraph;
import gama.api.types.list.IList;
import gama.api.types.map.IMap;
import gama.extension.pedestrian.operator.Operators;

/** The skill pedestrian_road: a road with its free space, intersection areas and exit points. */
public class PedestrianRoadSkill {

	/**
	 * The cast is unchecked: a stored value of another type fails only where the caller uses it.
	 */
	static <T> T attribute(IAgent agent, String name) {
		return (T) agent.getAttribute(name);
	}

	/**
	 * agents_on, intersection_areas, linked_pedestrian_roads and exit_nodes are only added to here
	 * and never created, so they must already hold containers.
	 */
	public static IList<IAgent> getAgentsOn(IAgent agent) { return attribute(agent, "agents_on"); }
	public static IShape getFreeSpace(IAgent agent) { return attribute(agent, "free_space"); }
	public static void setFreeSpace(IAgent agent, IShape freeSpace) { agent.setAttribute("free_space", freeSpace); }
	public static Integer getPedestrianRoadStatus(IAgent agent) { return attribute(agent, "road_status"); }
	public static void setPedestrianRoadStatus(IAgent agent, Integer status) { agent.setAttribute("road_status", status); }
	public static IMap<IAgent, IShape> getConnectedSegmentsIntersection(IAgent agent) { return attribute(agent, "intersection_areas"); }
	public static void setConnectedSegmentsIntersection(IAgent agent, IMap areas) { agent.setAttribute("intersection_areas", areas); }
	public static IList<IAgent> getLinkedPedestrianRoads(IAgent agent) { return attribute(agent, "linked_pedestrian_roads"); }
	public static IMap<IPoint, IList<IPoint>> getExitNodesHub(IAgent agent) { return attribute(agent, "exit_nodes"); }
	public static void setExitNodesHub(IAgent agent, IMap exitNodes) { agent.setAttribute("exit_nodes", exitNodes); }

	public Boolean primInitialize(IScope scope) {
		IAgent road = scope.agent();
		Geometry line = road.getInnerGeometry();
		Object distance = scope.getArg("distance"), extremity = scope.getArg("distance_extremity");
		// Without distance the free space is the bare line; distance_extremity adds discs around
		// the two end points, which form the boundary of an open line.
		Geometry free = distance == null ? line : line.buffer(Cast.asFloat(scope, distance));
		if (extremity != null)
			free = free.union(line.getBoundary().buffer(Cast.asFloat(scope, extremity)));
		if (scope.getArg("obstacles") != null)
			free = free.difference(Operators.union(scope.getArg("obstacles")));
		if (scope.getArg("bounds") != null)
			free = free.intersection(Operators.union(scope.getArg("bounds")));
		if (scope.getArg("masked_by") != null) {
			Geometry masks = Operators.union(scope.getArg("masked_by"));
			Object precision = scope.getArg("masked_by_precision");
			// The default is 120 rays, one every 3 degrees; a fractional precision is truncated.
			int rays = precision == null ? 120 : Cast.asFloat(scope, precision).intValue();
			double reach = free.getEnvelopeInternal().getDiameter() + line.getLength();
			List<Geometry> visible = new ArrayList<>();
			// From each vertex of the line, rays of length reach are cut at their nearest hit on
			// the masks, and the polygon through the ray ends is what that vertex sees. The free
			// space keeps only what some vertex sees: with line (0 0, 10 0), distance 5 and a mask
			// along y = 2, the point (5 -4) stays and (5 4) is cut away.
			for (Coordinate from : line.getCoordinates()) {
				Coordinate[] ring = new Coordinate[rays + 1];
				for (int i = 0; i < rays; i++) {
					double angle = 2 * Math.PI * i / rays;
					ring[i] = new Coordinate(from.x + reach * Math.cos(angle), from.y + reach * Math.sin(angle));
					Geometry ray = IShape.GF.createLineString(new Coordinate[] { from, ring[i] });
					for (Coordinate hit : ray.intersection(masks).getCoordinates())
						if (from.distance(hit) < from.distance(ring[i]))
							ring[i] = hit;
				}
				ring[rays] = ring[0];
				// buffer(0) rebuilds the star-shaped ring as a valid polygon.
				visible.add(IShape.GF.createPolygon(ring).buffer(0));
			}
			free = free.intersection(IShape.GF.buildGeometry(visible).union());
		}
		if (scope.getArg("status") != null)
			setPedestrianRoadStatus(road, Cast.asFloat(scope, scope.getArg("status")).intValue());
		setFreeSpace(road, new IShape(free));
		return true;
	}

	public Boolean primIntersectionAreas(IScope scope) {
		IAgent road = scope.agent();
		IGraph graph = (IGraph) scope.getArg("pedestrian_graph");
		Geometry free = getFreeSpace(road).getInnerGeometry();
		// The road itself is among the edges at its own ends and is skipped, and empty overlaps
		// are ignored. put returns null only for a road not yet stored, so a neighbour met at both
		// ends is linked only once.
		for (IPoint end : List.of(graph.getEdgeSource(road), graph.getEdgeTarget(road)))
			for (IAgent other : graph.edgesOf(end)) {
				Geometry area = other == road ? null : free.intersection(getFreeSpace(other).getInnerGeometry());
				if (area != null && !area.isEmpty() && getConnectedSegmentsIntersection(road).put(other, new IShape(area)) == null)
					getLinkedPedestrianRoads(road).add(other);
			}
		return true;
	}

	public Boolean primExitHubEscape(IScope scope) {
		IAgent road = scope.agent();
		IGraph graph = (IGraph) scope.getArg("pedestrian_graph");
		double spacing = Cast.asFloat(scope, scope.getArg("distance_between_targets"));
		Geometry free = getFreeSpace(road).getInnerGeometry();
		Coordinate[] c = road.getInnerGeometry().getCoordinates();
		// reach is the diagonal of the free space's bounding box, so the cross line through an end
		// inside that box spans the whole width there.
		double reach = free.getEnvelopeInternal().getDiameter();
		for (IPoint end : List.of(graph.getEdgeSource(road), graph.getEdgeTarget(road))) {
			// The segment runs from this end towards the next vertex. Offsets of 0 along it and
			// ±reach sideways give a line through the end, perpendicular to the road.
			LineSegment last = end.equals(new IPoint(c[0])) ? new LineSegment(c[0], c[1])
					: new LineSegment(c[c.length - 1], c[c.length - 2]);
			Geometry cross = IShape.GF.createLineString(new Coordinate[] { last.pointAlongOffset(0, reach),
					last.pointAlongOffset(0, -reach) }).intersection(free);
			Geometry piece = null;
			// Obstacles can split the cross line into several pieces; the piece nearest the end
			// node is kept.
			for (int i = 0; i < cross.getNumGeometries(); i++)
				if (piece == null || cross.getGeometryN(i).distance(end.getInnerGeometry()) < piece
						.distance(end.getInnerGeometry()))
					piece = cross.getGeometryN(i);
			IList<IPoint> exits = new IList<>();
			// Points are placed every spacing from the piece's start: a piece 4 long with spacing
			// 0.5 gives 9 points. If the piece is a point or absent, or spacing is not positive,
			// the end node is the only exit.
			if (piece instanceof LineString && spacing > 0) {
				LengthIndexedLine along = new LengthIndexedLine(piece);
				for (double at = 0; at <= piece.getLength(); at += spacing)
					exits.add(new IPoint(along.extractPoint(at)));
			}
			if (exits.isEmpty())
				exits.add(end);
			// The map is keyed by the graph vertex, the same key the pedestrian looks up with its
			// path vertices.
			getExitNodesHub(road).put(end, exits);
		}
		return true;
	}
}
