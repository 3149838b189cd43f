// Stand-in for the host platform's runtime: agents with skills, and what is registered run by its GAML name.
package gama.api.runtime;

import static gama.api.additions.AbstractGamlAdditions.*;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.locationtech.jts.geom.Geometry;

import gama.api.types.geometry.IPoint;
import gama.api.types.list.IList;
import gama.api.types.map.IMap;

public record Simulation(double step, Random random) {
	public Simulation(double step, long seed) {
		this(step, new Random(seed));
	}

	public IAgent create(Geometry geometry, String... skills) {
		IAgent agent = new IAgent(geometry);
		agent.setAttribute("speed", 1.0);
		for (String skill : skills)
			agent.skills.add(SKILLS.get(skill));
		VARS.forEach((name, var) -> {
			if (support(agent, var.skill()) == null)
				return;
			// Starting values come from parsing the init facet text, whereas the platform
			// evaluates the declared expression.
			String[] c = var.description().getFacet("init").replaceAll("[{}']", "").split(",");
			agent.setAttribute(name, switch (var.description().getFacet("type")) {
				case "1" -> Integer.valueOf(c[0]);
				case "2" -> Double.valueOf(c[0]);
				case "3" -> Boolean.valueOf(c[0]);
				case "4" -> c[0];
				case "5" -> new IList<>();
				case "7" -> new IPoint(Double.parseDouble(c[0]), Double.parseDouble(c[1]));
				case "10" -> new IMap<>();
				default -> null;
			});
		});
		return agent;
	}

	public Object get(IAgent agent, String name) {
		Var var = VARS.get(name);
		return var.getter().run(scope(agent, null), agent, support(agent, var.skill()), null);
	}

	public void set(IAgent agent, String name, Object value) {
		Var var = VARS.get(name);
		var.setter().run(scope(agent, null), agent, support(agent, var.skill()), value);
	}

	public Object execute(IAgent agent, String action, Object... namedArgs) {
		Map<String, Object> args = new HashMap<>();
		for (int i = 0; i < namedArgs.length; i += 2)
			args.put((String) namedArgs[i], namedArgs[i + 1]);
		return ACTIONS.get(action).body().run(scope(agent, args), agent,
				support(agent, ACTIONS.get(action).skill()), null);
	}

	public Object operator(String name, Object... args) {
		// The first registered overload whose parameter types accept the arguments runs, whereas
		// the platform picks the operator by GAML signature when compiling.
		for (Map.Entry<Method, Operator> overload : OPERATORS.get(name).entrySet()) {
			Class<?>[] types = overload.getKey().getParameterTypes();
			boolean takes = types.length == args.length + 1;
			for (int i = 0; takes && i < args.length; i++)
				takes = types[i + 1] == double.class ? args[i] instanceof Number
						: types[i + 1] == boolean.class ? args[i] instanceof Boolean : types[i + 1].isInstance(args[i]);
			if (takes)
				return overload.getValue().run(scope(null, null), args);
		}
		throw new IllegalArgumentException("no overload of " + name + " takes these arguments");
	}

	private IScope scope(IAgent agent, Map<String, Object> args) {
		return new IScope(agent, args, step, random);
	}

	private static Object support(IAgent agent, Class<?> skill) {
		return agent.skills.stream().filter(skill::isInstance).findFirst().orElse(null);
	}
}
