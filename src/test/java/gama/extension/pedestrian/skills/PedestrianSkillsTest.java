package gama.extension.pedestrian.skills;

import static gama.extension.pedestrian.skills.PedestrianRoadSkill.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

import gama.api.runtime.*;
import gama.api.types.geometry.*;
import gama.api.types.graph.IGraph;
import gama.api.types.list.IList;
import gaml.additions.pedestrian.GamlAdditions;

class PedestrianSkillsTest {
	Simulation sim = new Simulation(1, 1);
	WKTReader wkt = new WKTReader();
	IList<IAgent> roads = new IList<>();
	IGraph graph;

	IAgent road(String line, Object... args) throws Exception {
		IAgent road = sim.create(wkt.read("LINESTRING (" + line + ")"), "pedestrian_road");
		sim.execute(road, "initialize", args);
		return road;
	}

	PedestrianSkillsTest() throws Exception {
		new GamlAdditions().initialize();
		List<?> obstacles = List.of(List.of(sim.create(wkt.read("POLYGON ((44 14, 46 14, 46 16, 44 16, 44 14))"))));
		for (String line : List.of("0 15, 30 15", "30 15, 60 15", "30 15, 30 45"))
			roads.add(road(line, "distance", 2.0, "obstacles", obstacles));
		graph = new IGraph(roads);
		for (IAgent road : roads) {
			sim.execute(road, "build_intersection_areas", "pedestrian_graph", graph);
			sim.execute(road, "build_exit_hub", "pedestrian_graph", graph, "distance_between_targets", 0.5);
		}
	}

	@Test
	void roadsAtANodeGetFreeSpacesLessObstaclesIntersectionAreasAndExitHubs() throws Exception {
		Geometry free = getFreeSpace(roads.get(0)).getInnerGeometry();
		assertEquals(4, free.intersection(wkt.read("LINESTRING (15 0, 15 30)")).getLength(), 1e-6);
		assertTrue(getFreeSpace(roads.get(1)).getInnerGeometry().disjoint(wkt.read("POINT (45 15)")));
		for (IAgent road : roads)
			assertTrue(getConnectedSegmentsIntersection(road).size() == 2 && getLinkedPedestrianRoads(road).size() == 2);
		List<IPoint> hub = getExitNodesHub(roads.get(0)).get(new IPoint(30, 15));
		assertEquals(9, hub.size());
		for (int i = 1; i < 9; i++)
			assertEquals(0.5, hub.get(i).getInnerGeometry().distance(hub.get(i - 1).getInnerGeometry()), 1e-6);
		free = getFreeSpace(road("0 0, 10 0", "distance", 5.0, "masked_by", new IShape(wkt.read("LINESTRING (-9 2, 19 2)"))))
				.getInnerGeometry();
		assertTrue(free.contains(wkt.read("POINT (5 -4)")) && !free.contains(wkt.read("POINT (5 4)")), "masked");
	}

	@Test
	void walksItsVirtualPathThroughEachWaypointAndReleasesIt() {
		IAgent p = sim.create(new IPoint(1, 15).getInnerGeometry(), "pedestrian");
		IPoint target = new IPoint(30, 44);
		sim.execute(p, "compute_virtual_path", "pedestrian_graph", graph, "target", target);
		assertEquals(List.of(new IPoint(30, 15), target), sim.get(p, "waypoints"));
		for (int cycle = 0; !(Boolean) sim.execute(p, "walk"); cycle++)
			assertTrue(cycle < 100 && getAgentsOn(roads.get(sim.get(p, "current_index").equals(0) ? 0 : 2)).contains(p));
		assertTrue(p.getInnerGeometry().distance(target.getInnerGeometry()) <= 1 && getAgentsOn(roads.get(2)).isEmpty());
		assertFalse((Boolean) sim.execute(p, "walk"), "no path");
		sim.execute(p, "compute_virtual_path", "pedestrian_graph", graph, "target", target);
		sim.execute(p, "release_path");
		assertTrue(getAgentsOn(roads.get(2)).isEmpty() && ((List<?>) sim.get(p, "waypoints")).isEmpty());
	}

	@Test
	void walkToInACorridorStepsAtSpeedStaysInsideAndKeepsPedestriansApartInBothModels() throws Exception {
		Geometry corridor = wkt.read("POLYGON ((-1 -0.5, 11 -0.5, 11 0.5, -1 0.5, -1 -0.5))");
		for (String model : List.of("simple", "advanced")) {
			IAgent one = sim.create(wkt.read("POINT (0 0.1)"), "pedestrian"), other = sim.create(wkt.read("POINT (10 0)"), "pedestrian");
			IList<Object> species = new IList<>();
			species.add(List.of(one, other));
			for (IAgent p : List.of(one, other)) {
				sim.set(p, "pedestrian_model", model);
				sim.set(p, "pedestrian_species", species);
			}
			for (int i = 0; i < 40; i++) {
				sim.execute(one, "walk_to", "target", new IPoint(10, 0), "bounds", new IShape(corridor));
				assertEquals(1, i > 0 ? 1 : one.getInnerGeometry().distance(wkt.read("POINT (0 0.1)")), 1e-9);
				sim.execute(other, "walk_to", "target", new IPoint(0, 0), "bounds", new IShape(corridor));
				assertTrue(one.getInnerGeometry().distance(other.getInnerGeometry()) > 0.45, model);
				assertTrue(corridor.covers(one.getInnerGeometry().union(other.getInnerGeometry())));
			}
		}
	}
}
