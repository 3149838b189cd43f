// Stand-in for the host platform's API.
package gama.api.additions;

import gama.api.compilation.descriptions.IDescription;

public class UtilsForGamlAdditions {
	public record Children(IDescription[] children) {}
}
