// Stand-in for the host platform's API.
package gama.api.additions;

import gama.api.runtime.IAgent;
import gama.api.runtime.IScope;

public record GamaHelper(String name, Class<?> skill, GamaHelper.Body body) {
	public interface Body {
		Object run(IScope scope, IAgent agent, Object support, Object value);
	}
}
