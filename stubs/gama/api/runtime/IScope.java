// Stand-in for the host platform's API: an agent, named arguments, the step in seconds, a seeded Random.
package gama.api.runtime;

import java.util.Map;
import java.util.Random;

public record IScope(IAgent agent, Map<String, Object> args, double step, Random random) {
	public Object getArg(String name) {
		return args.get(name);
	}
}
