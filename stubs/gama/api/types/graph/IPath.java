// Stand-in for the host platform's API.
package gama.api.types.graph;

import java.util.List;

import gama.api.runtime.IAgent;
import gama.api.types.geometry.IPoint;

public record IPath(List<IPoint> vertices, List<IAgent> edges) {}
