/*
 * Builds a walking network as the Voronoi skeleton of the free space. The open area less the union
 * of the obstacles, optionally opened by a buffer, gives its boundary coordinates, and optionally
 * interior points, as Voronoi sites. Cell edges lying well inside the free space become lines, and
 * extra pedestrian paths are appended. The result may then be noded, pruned, merged, simplified
 * and filtered by distance from the obstacles. The three shorter overloads forward to the full one
 * with no pedestrian paths, a buffer of 0, or both, and shapes and union flatten nested containers
 * of shapes for the skills as well.
 */
package gama.extension.pedestrian.operator;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.densify.Densifier;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.operation.linemerge.LineMerger;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder;

import gama.api.runtime.IScope;
import gama.api.types.geometry.IShape;
import gama.api.types.list.IList;
import gama.api.types.misc.IContainer;

/** The operator generate_pedestrian_network: a Voronoi skeleton of the space left free by the obstacles. */
public class Operators {

	public static IList<IShape> generateNetwork(IScope scope, IList obstacles, IContainer openArea,
			Boolean addPointsOpenArea, boolean randomDensification, double minDistOpenArea, double densityOpenArea,
			Boolean cleanNetwork, double cliping, double tolerance, double minDistObstaclesFiltering,
			double simplification) {
		// A null pedestrianPaths adds no lines, since shapes returns an empty list for null.
		return generateNetwork(scope, obstacles, openArea, null, addPointsOpenArea, randomDensification,
				minDistOpenArea, densityOpenArea, cleanNetwork, cliping, tolerance, minDistObstaclesFiltering,
				simplification, 0.0);
	}

	public static IList<IShape> generateNetwork(IScope scope, IList obstacles, IContainer openArea,
			Boolean addPointsOpenArea, boolean randomDensification, double minDistOpenArea, double densityOpenArea,
			Boolean cleanNetwork, double cliping, double tolerance, double minDistObstaclesFiltering,
			double simplification, double buffer) {
		return generateNetwork(scope, obstacles, openArea, null, addPointsOpenArea, randomDensification,
				minDistOpenArea, densityOpenArea, cleanNetwork, cliping, tolerance, minDistObstaclesFiltering,
				simplification, buffer);
	}

	public static IList<IShape> generateNetwork(IScope scope, IList obstacles, IContainer openArea,
			IContainer pedestrianPaths, Boolean addPointsOpenArea, boolean randomDensification,
			double minDistOpenArea, double densityOpenArea, Boolean cleanNetwork, double cliping, double tolerance,
			double minDistObstaclesFiltering, double simplification) {
		return generateNetwork(scope, obstacles, openArea, pedestrianPaths, addPointsOpenArea, randomDensification,
				minDistOpenArea, densityOpenArea, cleanNetwork, cliping, tolerance, minDistObstaclesFiltering,
				simplification, 0.0);
	}

	public static IList<IShape> generateNetwork(IScope scope, IList obstacles, IContainer openArea,
			IContainer pedestrianPaths, Boolean addPointsOpenArea, boolean randomDensification,
			double minDistOpenArea, double densityOpenArea, Boolean cleanNetwork, double cliping, double tolerance,
			double minDistObstaclesFiltering, double simplification, double buffer) {
		Geometry obstacle = union(obstacles);
		Geometry walkable = union(openArea).difference(obstacle);
		if (buffer > 0)
			walkable = walkable.buffer(-buffer).buffer(buffer);
		Geometry boundary = walkable.getBoundary();
		List<Coordinate> sites = new ArrayList<>(
				List.of((tolerance > 0 ? Densifier.densify(boundary, tolerance) : boundary).getCoordinates()));
		if (addPointsOpenArea && densityOpenArea > 0) {
			Geometry open = walkable.buffer(-minDistOpenArea);
			PreparedGeometry inside = PreparedGeometryFactory.prepare(open);
			Envelope e = open.getEnvelopeInternal();
			// The grid has one point per 1/density square units: density 0.1 gives a spacing of
			// about 3.16. Points are kept only if they lie at least minDistOpenArea inside the
			// free space.
			double spacing = 1 / Math.sqrt(densityOpenArea);
			for (double x = e.getMinX() + spacing / 2; x < e.getMaxX(); x += spacing)
				for (double y = e.getMinY() + spacing / 2; y < e.getMaxY(); y += spacing) {
					// In random mode the grid only sets how many candidates are drawn; each one is
					// uniform over the envelope and is rejected if it falls outside.
					Coordinate c = randomDensification ? new Coordinate(e.getMinX() + scope.random().nextDouble()
							* e.getWidth(), e.getMinY() + scope.random().nextDouble() * e.getHeight()) : new Coordinate(x, y);
					if (inside.contains(IShape.GF.createPoint(c)))
						sites.add(c);
				}
		}
		// Voronoi edges inside the walkable space shrunk by cliping (those of neighbour sites on a boundary reach out).
		VoronoiDiagramBuilder voronoi = new VoronoiDiagramBuilder();
		voronoi.setSites(sites);
		PreparedGeometry clip = PreparedGeometryFactory.prepare(walkable.buffer(-cliping));
		List<Geometry> lines = new ArrayList<>();
		// Adjacent cells share edges, so each inner edge is found twice; only the union in the
		// cleaning step removes the copies.
		for (Object cell : voronoi.getSubdivision().getVoronoiCellPolygons(IShape.GF)) {
			Coordinate[] c = ((Geometry) cell).getCoordinates();
			for (int j = 0; j + 1 < c.length; j++) {
				LineString edge = IShape.GF.createLineString(new Coordinate[] { c[j], c[j + 1] });
				if (clip.covers(edge))
					lines.add(edge);
			}
		}
		// Pedestrian paths are added after clipping, so they are kept whole even where they leave
		// the free space.
		lines.addAll(shapes(pedestrianPaths).stream().map(IShape::getInnerGeometry).toList());
		if (cleanNetwork) {
			// The union nodes crossing lines and merges overlaps, and merging joins pieces through
			// nodes where exactly two lines meet. Lines shorter than tolerance are then dropped,
			// and a second merge rejoins lines whose junction lost its third branch.
			lines = merge(List.of(OverlayNGRobust.union(IShape.GF.buildGeometry(lines))));
			lines.removeIf(line -> line.getLength() < tolerance);
			lines = merge(lines);
		}
		IList<IShape> network = new IList<>();
		for (Geometry line : lines) {
			if (simplification > 0)
				line = DouglasPeuckerSimplifier.simplify(line, simplification);
			// JTS gives distance 0 to an empty geometry, so without the isEmpty test a positive
			// minDistObstaclesFiltering would drop every line when there are no obstacles.
			if (obstacle.isEmpty() || obstacle.distance(line) >= minDistObstaclesFiltering)
				network.add(new IShape(line));
		}
		return network;
	}

	private static List<Geometry> merge(List<Geometry> lines) {
		LineMerger merger = new LineMerger();
		merger.add(lines);
		// Copied into an ArrayList because the caller calls removeIf on the result.
		return new ArrayList<>(merger.getMergedLineStrings());
	}

	public static Geometry union(Object o) {
		return OverlayNGRobust.union(IShape.GF.buildGeometry(shapes(o).stream().map(IShape::getInnerGeometry).toList()));
	}

	/** The shapes in o: a shape, or a container of shapes or of containers of them. */
	public static List<IShape> shapes(Object o) {
		// An IShape is taken as is and any other Iterable is walked recursively; anything else,
		// null included, adds nothing.
		List<IShape> out = new ArrayList<>();
		if (o instanceof IShape s)
			out.add(s);
		else if (o instanceof Iterable<?> items)
			for (Object item : items)
				out.addAll(shapes(item));
		return out;
	}
}
