// Stand-in for the host platform's API.
package gama.api.runtime;

import java.util.Map;
import java.util.Random;

public record IScope(IAgent agent, Map<String, Object> args, double step, Random random) {
	public Object getArg(String name) {
		return args.get(name);
	}
}
