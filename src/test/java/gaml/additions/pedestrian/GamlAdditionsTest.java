/*
 * Tests the extension through Simulation by action and operator names. The cases cover
 * registration counts and defaults, the network operator over five argument lists, and road free
 * spaces with obstacles and masks. They also check intersection areas and exit hubs on a T
 * junction, a pedestrian walking a virtual path, and two pedestrians meeting in a corridor under
 * both models. JUnit creates a new instance per test, so each test gets its own simulation and
 * roads list. network fills roads in the order west, east, north, and the later tests index them
 * by that order.
 */
package gaml.additions.pedestrian;

import static gama.api.additions.AbstractGamlAdditions.*;
import static gama.extension.pedestrian.skills.PedestrianRoadSkill.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

import gama.api.runtime.*;
import gama.api.types.geometry.*;
import gama.api.types.graph.IGraph;
import gama.api.types.list.IList;
import gama.extension.pedestrian.operator.Operators;

class GamlAdditionsTest {
	Simulation sim = new Simulation(1, 1);
	WKTReader wkt = new WKTReader();
	IList<IAgent> roads = new IList<>();

	GamlAdditionsTest() throws Exception {
		new GamlAdditions().initialize();
	}

	/**
	 * Wraps the coordinates in a LINESTRING and passes the name/value pairs to initialize.
	 */
	IAgent road(String line, Object... args) throws Exception {
		IAgent road = sim.create(wkt.read("LINESTRING (" + line + ")"), "pedestrian_road");
		sim.execute(road, "initialize", args);
		return road;
	}

	IGraph network() throws Exception {
		// The 2 × 2 square sits on the east road and cuts a hole around (45 15) in that road's
		// free space.
		IAgent obstacle = sim.create(wkt.read("POLYGON ((44 14, 46 14, 46 16, 44 16, 44 14))"));
		for (String line : List.of("0 15, 30 15", "30 15, 60 15", "30 15, 30 45"))
			roads.add(road(line, "distance", 2.0, "obstacles", obstacle));
		IGraph graph = new IGraph(roads);
		for (IAgent road : roads) {
			sim.execute(road, "build_intersection_areas", "pedestrian_graph", graph);
			sim.execute(road, "build_exit_hub", "pedestrian_graph", graph, "distance_between_targets", 0.5);
		}
		return graph;
	}

	@Test
	void registersAllAndGivesAttributesThroughTheirAccessors() {
		assertEquals(2, SKILLS.size());
		// 37 matches the attribute names used by the two skills' accessors, 31 for pedestrians and
		// 6 for roads. 7 matches the prim methods.
		assertEquals(37, VARS.size());
		assertEquals(7, ACTIONS.size());
		assertEquals(4, OPERATORS.get("generate_pedestrian_network").size());
		IAgent p = sim.create(new IPoint(0, 0).getInnerGeometry(), "pedestrian");
		assertEquals(200.0, sim.get(p, "k_SFM"));
		assertEquals("simple", sim.get(p, "pedestrian_model"));
		assertEquals(new IPoint(0, 0), sim.get(p, "velocity"));
		sim.set(p, "shoulder_length", 0.6);
		assertEquals(0.6, sim.get(p, "shoulder_length"));
	}

	@Test
	void eachOverloadGivesMergedConnectedLinesAroundTheObstacle() throws Exception {
		Geometry obstacle = wkt.read("POLYGON ((20 10, 40 10, 40 20, 20 20, 20 10))");
		IList<Object> obstacles = new IList<>(), area = new IList<>(), paths = new IList<>();
		// The obstacle is nested in a list inside the list, which exercises the recursion of
		// Operators.shapes.
		obstacles.add(List.of(sim.create(obstacle)));
		area.add(new IShape(wkt.read("POLYGON ((0 0, 60 0, 60 30, 0 30, 0 0))")));
		paths.add(new IShape(wkt.read("LINESTRING (2 15, 15 15)")));
		List<Integer> sizes = new ArrayList<>();
		// The rows follow the overload parameter lists: paths with buffer 0.5, buffer without
		// paths, the basic form, paths without buffer, and the basic form with open-area points
		// on. Rows three and five differ only in that flag.
		for (Object[] args : new Object[][] { { obstacles, area, paths, false, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0, 0.5 },
				{ obstacles, area, false, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0, 0.5 },
				{ obstacles, area, false, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0 },
				{ obstacles, area, paths, false, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0 },
				{ obstacles, area, true, false, 3.0, 0.1, true, 1.0, 2.0, 0.0, 0.0 } }) {
			IList<IAgent> lines = new IList<>();
			for (Object line : (IList<?>) sim.operator("generate_pedestrian_network", args))
				lines.add(sim.create(((IShape) line).getInnerGeometry()));
			IGraph network = new IGraph(lines);
			Geometry union = Operators.union(lines);
			assertTrue(Operators.union(area).covers(union) && !union.intersects(obstacle));
			// Lines reach both sides of the obstacle, below x = 20 and above x = 40, so the
			// network goes round it.
			assertTrue(union.getEnvelopeInternal().getMinX() < 20 && union.getEnvelopeInternal().getMaxX() > 40);
			assertTrue(new ConnectivityInspector<>(network).isConnected(), "connected at junctions");
			// No vertex of degree 2 means merging joined every pass-through junction.
			assertTrue(network.vertexSet().stream().noneMatch(v -> network.degreeOf(v) == 2), "merged between them");
			// The paths are covered, within 1e-9, exactly in the rows that pass them.
			assertEquals(args[2] == paths, union.buffer(1e-9).covers(Operators.union(paths)));
			sizes.add(lines.size());
		}
		assertTrue(sizes.get(4) > sizes.get(2), "open area points add lines");
	}

	@Test
	void roadsAtANodeGetFreeSpacesLessObstaclesIntersectionAreasAndExitHubs() throws Exception {
		network();
		// A 2.0 buffer around y = 15 is 4 wide at x = 15.
		assertEquals(4, getFreeSpace(roads.get(0)).getInnerGeometry().intersection(wkt.read("LINESTRING (15 0, 15 30)"))
				.getLength(), 1e-6);
		assertTrue(getFreeSpace(roads.get(1)).getInnerGeometry().disjoint(wkt.read("POINT (45 15)")));
		for (IAgent road : roads)
			assertTrue(getConnectedSegmentsIntersection(road).size() == 2 && getLinkedPedestrianRoads(road).size() == 2);
		List<IPoint> hub = getExitNodesHub(roads.get(0)).get(new IPoint(30, 15));
		// The cross line at the junction is 4 long, and a spacing of 0.5 from 0 to 4 gives 9
		// points.
		assertEquals(9, hub.size());
		for (int i = 1; i < 9; i++)
			assertEquals(0.5, hub.get(i).getInnerGeometry().distance(hub.get(i - 1).getInnerGeometry()), 1e-6);
		Geometry free = getFreeSpace(road("0 0, 10 0", "distance", 5.0, "masked_by",
				new IShape(wkt.read("LINESTRING (-9 2, 19 2)")))).getInnerGeometry();
		assertTrue(free.contains(wkt.read("POINT (5 -4)")) && !free.contains(wkt.read("POINT (5 4)")), "masked");
	}

	@Test
	void walksItsVirtualPathThroughEachWaypointAndReleasesIt() throws Exception {
		IGraph graph = network();
		IAgent p = sim.create(wkt.read("POINT (1 15)"), "pedestrian");
		IPoint target = new IPoint(30, 44);
		sim.execute(p, "compute_virtual_path", "pedestrian_graph", graph, "target", target);
		// The path runs along the west road, then the north road. The expected first waypoint (30
		// 15) is the centre of the cross line at x = 30, the exit point nearest (1 15).
		assertEquals(List.of(new IPoint(30, 15), target), sim.get(p, "waypoints"));
		// While walking, the pedestrian must be listed on the west road at index 0 and on the
		// north road afterwards, and it must arrive within 100 cycles.
		for (int cycle = 0; !(Boolean) sim.execute(p, "walk"); cycle++)
			assertTrue(cycle < 100 && getAgentsOn(roads.get(sim.get(p, "current_index").equals(0) ? 0 : 2)).contains(p));
		assertTrue(p.getInnerGeometry().distance(target.getInnerGeometry()) <= 1 && getAgentsOn(roads.get(2)).isEmpty());
		// After arrival the path is released, so walk does nothing and returns false.
		assertFalse((Boolean) sim.execute(p, "walk"), "no path");
		sim.execute(p, "compute_virtual_path", "pedestrian_graph", graph, "target", target);
		sim.execute(p, "release_path");
		assertTrue(getAgentsOn(roads.get(2)).isEmpty() && ((List<?>) sim.get(p, "waypoints")).isEmpty());
	}

	@Test
	void walkToInACorridorStepsAtSpeedStaysInsideAndKeepsPedestriansApartInBothModels() throws Exception {
		IShape corridor = new IShape(wkt.read("POLYGON ((-1 -0.5, 11 -0.5, 11 0.5, -1 0.5, -1 -0.5))"));
		for (String model : List.of("simple", "advanced")) {
			IList<IAgent> people = new IList<>();
			// The 0.1 offset gives the mutual normal a sideways part, so repulsion can push the
			// two pedestrians past each other instead of only head on.
			for (String start : List.of("POINT (0 0.1)", "POINT (10 0)"))
				people.add(sim.create(wkt.read(start), "pedestrian"));
			for (IAgent p : people) {
				sim.set(p, "pedestrian_model", model);
				sim.set(p, "pedestrian_species", people);
			}
			for (int i = 0; i < 40; i++) {
				sim.execute(people.get(0), "walk_to", "target", new IPoint(10, 0), "bounds", corridor);
				sim.execute(people.get(1), "walk_to", "target", new IPoint(0, 0), "bounds", corridor);
				Geometry one = people.get(0).getInnerGeometry(), other = people.get(1).getInnerGeometry();
				// At every step they stay more than 0.45 apart and both inside the corridor.
				assertTrue(one.distance(other) > 0.45 && corridor.getInnerGeometry().covers(one.union(other)), model);
				// On the first step only, the first pedestrian must have moved exactly 1 from its
				// start.
				assertTrue(i > 0 || Math.abs(one.distance(wkt.read("POINT (0 0.1)")) - 1) < 1e-9, "speed times step");
			}
		}
	}
}
