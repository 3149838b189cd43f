// The start: the host's part for a scenario file, through the names that the extension registers.
package pedestrian;

import java.nio.file.Files;
import java.nio.file.Path;

import org.locationtech.jts.io.WKTReader;

import gama.api.runtime.IAgent;
import gama.api.runtime.Simulation;
import gama.api.types.geometry.IShape;
import gama.api.types.graph.IGraph;
import gama.api.types.list.IList;
import gaml.additions.pedestrian.GamlAdditions;

/**
 * Reads a scenario file, builds a pedestrian network from it, sets up its roads and pedestrians,
 * then walks every pedestrian until it arrives or 1000 cycles pass.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// Runs before any species or operator name is used, as the test constructor does too.
		new GamlAdditions().initialize();
		Simulation sim = new Simulation(0.5, 1);
		WKTReader wkt = new WKTReader();
		IList<Object> areas = new IList<>(), targets = new IList<>(), obstacles = new IList<>(), people = new IList<>(),
				roads = new IList<>();
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			// Every line needs a space after its first word. ends splits the rest at a space that
			// follows a closing parenthesis and precedes a capital letter, so "pedestrian POINT (1
			// 15) POINT (30 44)" gives the start "POINT (1 15)" and the target "POINT (30 44)".
			String[] words = line.split(" ", 2), ends = words[1].split("(?<=\\)) (?=[A-Z])");
			if (words[0].equals("area"))
				areas.add(new IShape(wkt.read(words[1])));
			else if (words[0].equals("obstacle"))
				obstacles.add(sim.create(wkt.read(words[1])));
			else {
				// Any first word other than area or obstacle makes a pedestrian, so people and
				// targets grow together and share indices.
				people.add(sim.create(wkt.read(ends[0]), "pedestrian"));
				targets.add(new IShape(wkt.read(ends[1])));
			}
		}
		// The eleven values match the overload without pedestrian paths or buffer: no open-area
		// points, cleaning on, edges kept 0.5 inside the free space, boundary densified every 2.0,
		// no obstacle-distance filter and no simplification.
		for (Object line : (IList<?>) sim.operator("generate_pedestrian_network", obstacles, areas, false,
				false, 3.0, 0.1, true, 0.5, 2.0, 0.0, 0.0)) {
			IAgent road = sim.create(((IShape) line).getInnerGeometry(), "pedestrian_road");
			sim.execute(road, "initialize", "distance", 3.0, "obstacles", obstacles, "bounds", areas);
			roads.add(road);
		}
		System.out.println("network: " + roads.size() + " lines");
		// Intersection areas read the free space of neighbouring roads, so they are built only
		// after the loop above has initialized every road.
		IGraph graph = new IGraph((IList) roads);
		for (Object road : roads) {
			sim.execute((IAgent) road, "build_intersection_areas", "pedestrian_graph", graph);
			sim.execute((IAgent) road, "build_exit_hub", "pedestrian_graph", graph, "distance_between_targets", 0.5);
		}
		for (int i = 0; i < people.size(); i++) {
			IAgent p = (IAgent) people.get(i);
			sim.set(p, "obstacle_species", obstacles);
			sim.set(p, "pedestrian_species", people);
			sim.execute(p, "compute_virtual_path", "pedestrian_graph", graph, "target", targets.get(i));
			System.out.println("pedestrian " + i + " waypoints: " + sim.get(p, "waypoints"));
		}
		boolean[] arrived = new boolean[people.size()];
		// At most 1000 cycles; once a pedestrian has arrived, the short-circuit stops walk being
		// called on it again.
		for (int cycle = 0; cycle < 1000; cycle++)
			for (int i = 0; i < people.size(); i++)
				arrived[i] |= !arrived[i] && (Boolean) sim.execute((IAgent) people.get(i), "walk");
		for (int i = 0; i < people.size(); i++) {
			// Arrived pedestrians were already released inside walk, so only the others need
			// release_path.
			if (!arrived[i])
				sim.execute((IAgent) people.get(i), "release_path");
			System.out.println("pedestrian " + i + " ended at " + people.get(i) + ", arrived: " + arrived[i]);
		}
	}
}
