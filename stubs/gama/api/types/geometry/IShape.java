// Stand-in for the host platform's API.
package gama.api.types.geometry;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

/**
 * Wraps a JTS geometry, reporting its centroid as location and WKT text.
 */
public class IShape {
	public static final GeometryFactory GF = new GeometryFactory();
	protected Geometry geometry;

	public IShape(Geometry geometry) {
		this.geometry = geometry;
	}

	public Geometry getInnerGeometry() {
		return geometry;
	}

	public IPoint getLocation() {
		Point c = geometry.getCentroid();
		return new IPoint(c.getX(), c.getY());
	}

	@Override
	public String toString() {
		return geometry.toText();
	}
}
