// Stand-in for the host platform's API.
package gama.api.compilation.descriptions;

public interface IDescription {
	String getFacet(String key);
}
