package gama.extension.pedestrian.operator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

import gama.api.runtime.*;
import gama.api.types.geometry.IShape;
import gama.api.types.graph.IGraph;
import gama.api.types.list.IList;
import gaml.additions.pedestrian.GamlAdditions;

class OperatorsTest {
	Simulation sim = new Simulation(1, 1);
	IList<Object> obstacles = new IList<>(), area = new IList<>(), paths = new IList<>();

	IGraph network(Object... args) {
		IList<IAgent> lines = new IList<>();
		for (Object line : (IList<?>) sim.operator("generate_pedestrian_network", args))
			lines.add(sim.create(((IShape) line).getInnerGeometry()));
		return new IGraph(lines);
	}

	@Test
	void eachOverloadGivesMergedConnectedLinesAroundTheObstacleAndOpenAreaPointsAddLines() throws Exception {
		new GamlAdditions().initialize();
		WKTReader wkt = new WKTReader();
		Geometry obstacle = wkt.read("POLYGON ((20 10, 40 10, 40 20, 20 20, 20 10))");
		obstacles.add(List.of(sim.create(obstacle)));
		area.add(new IShape(wkt.read("POLYGON ((0 0, 60 0, 60 30, 0 30, 0 0))")));
		paths.add(new IShape(wkt.read("LINESTRING (2 15, 15 15)")));
		List<IGraph> networks = List.of(network(obstacles, area, paths, false, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0, 0.5),
				network(obstacles, area, false, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0, 0.5),
				network(obstacles, area, false, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0),
				network(obstacles, area, paths, false, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0));
		for (IGraph network : networks) {
			Geometry lines = Operators.union(network.edgeSet());
			assertTrue(Operators.union(area).covers(lines) && !lines.intersects(obstacle));
			assertTrue(lines.getEnvelopeInternal().getMinX() < 20 && lines.getEnvelopeInternal().getMaxX() > 40);
			assertTrue(new ConnectivityInspector<>(network).isConnected());
			assertTrue(network.vertexSet().stream().noneMatch(v -> network.degreeOf(v) == 2), "merged");
			assertTrue(lines.buffer(1e-9).covers(Operators.union(paths)) == (network != networks.get(1) && network != networks.get(2)));
		}
		assertTrue(network(obstacles, area, true, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0).edgeSet().size() > networks
				.get(2).edgeSet().size());
	}
}
