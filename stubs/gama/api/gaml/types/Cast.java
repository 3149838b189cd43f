// Stand-in for the host platform's API.
package gama.api.gaml.types;

import gama.api.runtime.IScope;

public class Cast {
	public static Boolean asBool(IScope scope, Object o) {
		return Boolean.TRUE.equals(o);
	}

	public static Double asFloat(IScope scope, Object o) {
		return ((Number) o).doubleValue();
	}
}
