// Stand-in for the host platform's API.
package gama.api.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;

import gama.api.types.geometry.IPoint;
import gama.api.types.geometry.IShape;

public class IAgent extends IShape {
	private final Map<String, Object> attributes = new HashMap<>();
	final List<Object> skills = new ArrayList<>();

	public IAgent(Geometry geometry) {
		super(geometry);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * Replaces the shape with the point, while GAMA moves the shape there.
	 */
	public void setLocation(IPoint p) {
		geometry = p.getInnerGeometry();
	}
}
