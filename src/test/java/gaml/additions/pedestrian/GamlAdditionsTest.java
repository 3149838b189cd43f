package gaml.additions.pedestrian;

import static gama.api.additions.AbstractGamlAdditions.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.*;

import org.junit.jupiter.api.Test;

import gama.api.runtime.*;
import gama.api.types.geometry.IPoint;

class GamlAdditionsTest {
	@Test
	void registersAllAndGivesAttributesThroughTheirAccessors() throws Exception {
		new GamlAdditions().initialize();
		assertEquals(2, SKILLS.size());
		assertEquals(37, VARS.size());
		assertEquals(7, ACTIONS.size());
		assertEquals(4, OPERATORS.get("generate_pedestrian_network").size());
		Simulation sim = new Simulation(1, 1);
		IAgent p = sim.create(new IPoint(0, 0).getInnerGeometry(), "pedestrian");
		assertEquals(200.0, sim.get(p, "k_SFM"));
		assertEquals("simple", sim.get(p, "pedestrian_model"));
		assertEquals(new IPoint(0, 0), sim.get(p, "velocity"));
		sim.set(p, "shoulder_length", 0.6);
		assertEquals(0.6, sim.get(p, "shoulder_length"));
	}

	@Test
	void theExampleBringsEachPedestrianOfTheSampleToItsTarget() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed));
		pedestrian.Example.main(new String[] { "example/scenario.txt" });
		System.setOut(out);
		assertEquals(4, printed.toString().split("arrived: true").length - 1);
	}
}
