// Stand-in for the host platform's API.
package gama.api.types.geometry;

import java.util.Objects;

import org.locationtech.jts.geom.Coordinate;

public class IPoint extends IShape {
	/**
	 * Unlike GAMA points, these have no z.
	 */
	public final double x, y;

	public IPoint(double x, double y) {
		super(GF.createPoint(new Coordinate(x, y)));
		this.x = x;
		this.y = y;
	}

	public IPoint(Coordinate c) {
		this(c.x, c.y);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IPoint p && p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y);
	}
}
