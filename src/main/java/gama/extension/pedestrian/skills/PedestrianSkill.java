/*
 * Moves pedestrian agents along a pedestrian network. primComputeVirtualPath turns a shortest path
 * in the graph into waypoints, one per edge, and maps each waypoint to its road. primWalk then
 * takes one social-force step towards the current waypoint inside that road's free space, advances
 * once within tolerance_waypoint, and keeps agents_on listing who is on each road; the last
 * waypoint releases the path. primWalkTo takes the same step towards any target without a path,
 * and all state lives in agent attributes.
 */
package gama.extension.pedestrian.skills;

import static gama.extension.pedestrian.skills.PedestrianRoadSkill.*;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.operation.distance.DistanceOp;

import gama.api.runtime.IAgent;
import gama.api.runtime.IScope;
import gama.api.types.geometry.IPoint;
import gama.api.types.geometry.IShape;
import gama.api.types.graph.IGraph;
import gama.api.types.graph.IPath;
import gama.api.types.list.IList;
import gama.api.types.map.IMap;
import gama.extension.pedestrian.operator.Operators;

/** The skill pedestrian: follows waypoints on a pedestrian network, moved by the social force model. */
public class PedestrianSkill {

	/**
	 * Each accessor reads or writes one attribute by name with an unchecked cast, so the stored
	 * value must have the declared type. forces and roads_waypoints have no setter; they are
	 * cleared and refilled in place.
	 */
	public Double getShoulderLength(IAgent agent) { return attribute(agent, "shoulder_length"); }
	public void setShoulderLength(IAgent agent, Double value) { agent.setAttribute("shoulder_length", value); }
	public Double getMinDist(IAgent agent) { return attribute(agent, "minimal_distance"); }
	public void setMinDist(IAgent agent, Double value) { agent.setAttribute("minimal_distance", value); }
	public Double getPedestrianConsiderationDistance(IAgent agent) { return attribute(agent, "pedestrian_consideration_distance"); }
	public void setPedestrianConsiderationDistance(IAgent agent, Double value) { agent.setAttribute("pedestrian_consideration_distance", value); }
	public Double getObstacleConsiderationDistance(IAgent agent) { return attribute(agent, "obstacle_consideration_distance"); }
	public void setObstacleConsiderationDistance(IAgent agent, Double value) { agent.setAttribute("obstacle_consideration_distance", value); }
	public Boolean getAvoidOther(IAgent agent) { return attribute(agent, "avoid_other"); }
	public void setAvoidOther(IAgent agent, Boolean value) { agent.setAttribute("avoid_other", value); }
	public IList getObstacleSpecies(IAgent agent) { return attribute(agent, "obstacle_species"); }
	public void setObstacleSpecies(IAgent agent, IList value) { agent.setAttribute("obstacle_species", value); }
	public IList getPedestrianSpecies(IAgent agent) { return attribute(agent, "pedestrian_species"); }
	public void setPedestrianSpecies(IAgent agent, IList value) { agent.setAttribute("pedestrian_species", value); }
	public Double getProbaDetour(IAgent agent) { return attribute(agent, "proba_detour"); }
	public void setProbaDetour(IAgent agent, Double value) { agent.setAttribute("proba_detour", value); }
	public Double getAPedestrian_SFM(IAgent agent) { return attribute(agent, "A_pedestrians_SFM"); }
	public void setAPedestrian_SFM(IAgent agent, Double value) { agent.setAttribute("A_pedestrians_SFM", value); }
	public Double getAObstSFM(IAgent agent) { return attribute(agent, "A_obstacles_SFM"); }
	public void setAObstSFM(IAgent agent, Double value) { agent.setAttribute("A_obstacles_SFM", value); }
	public Double getB_SFM(IAgent agent) { return attribute(agent, "B_pedestrians_SFM"); }
	public void setB_SFM(IAgent agent, Double value) { agent.setAttribute("B_pedestrians_SFM", value); }
	public Double getBObstSFM(IAgent agent) { return attribute(agent, "B_obstacles_SFM"); }
	public void setBObstSFM(IAgent agent, Double value) { agent.setAttribute("B_obstacles_SFM", value); }
	public Double getKSFM(IAgent agent) { return attribute(agent, "k_SFM"); }
	public void setKSFM(IAgent agent, Double value) { agent.setAttribute("k_SFM", value); }
	public Double getKappaSFM(IAgent agent) { return attribute(agent, "kappa_SFM"); }
	public void setKappaSFM(IAgent agent, Double value) { agent.setAttribute("kappa_SFM", value); }
	public Double getRELAXION_SFM(IAgent agent) { return attribute(agent, "relaxion_SFM"); }
	public void setRELAXION_SFM(IAgent agent, Double value) { agent.setAttribute("relaxion_SFM", value); }
	public Double getGAMA_SFM(IAgent agent) { return attribute(agent, "gama_SFM"); }
	public void setGAMA_SFM(IAgent agent, Double value) { agent.setAttribute("gama_SFM", value); }
	public Double getLAMBDA_SFM(IAgent agent) { return attribute(agent, "lambda_SFM"); }
	public void setLAMBDA_SFM(IAgent agent, Double value) { agent.setAttribute("lambda_SFM", value); }
	public Double getN_SFM(IAgent agent) { return attribute(agent, "n_SFM"); }
	public void setN_SFM(IAgent agent, Double value) { agent.setAttribute("n_SFM", value); }
	public Double getN_PRIME_SFM(IAgent agent) { return attribute(agent, "n_prime_SFM"); }
	public void setN_PRIME_SFM(IAgent agent, Double value) { agent.setAttribute("n_prime_SFM", value); }
	public String getPedestrianModel(IAgent agent) { return attribute(agent, "pedestrian_model"); }
	public void setPedestrianModel(IAgent agent, String value) { agent.setAttribute("pedestrian_model", value); }
	public IPoint getVelocity(IAgent agent) { return attribute(agent, "velocity"); }
	public void setVelocity(IAgent agent, IPoint value) { agent.setAttribute("velocity", value); }
	public IMap<IShape, IPoint> getForces(IAgent agent) { return attribute(agent, "forces"); }
	public IShape getFinalTarget(IAgent agent) { return attribute(agent, "final_waypoint"); }
	public void setFinalTarget(IAgent agent, IShape value) { agent.setAttribute("final_waypoint", value); }
	public IShape getCurrentTarget(IAgent agent) { return attribute(agent, "current_waypoint"); }
	public void setCurrentTarget(IAgent agent, IShape value) { agent.setAttribute("current_waypoint", value); }
	public Integer getCurrentIndex(IAgent agent) { return attribute(agent, "current_index"); }
	public void setCurrentIndex(IAgent agent, Integer value) { agent.setAttribute("current_index", value); }
	public IList<IShape> getTargets(IAgent agent) { return attribute(agent, "waypoints"); }
	public void setTargets(IAgent agent, IList value) { agent.setAttribute("waypoints", value); }
	public IMap<IShape, IAgent> getRoadsTargets(IAgent agent) { return attribute(agent, "roads_waypoints"); }
	public Boolean getUseGeometryTarget(IAgent agent) { return attribute(agent, "use_geometry_waypoint"); }
	public void setUseGeometryTarget(IAgent agent, Boolean value) { agent.setAttribute("use_geometry_waypoint", value); }
	public Double getToleranceTarget(IAgent agent) { return attribute(agent, "tolerance_waypoint"); }
	public void setToleranceTarget(IAgent agent, Double value) { agent.setAttribute("tolerance_waypoint", value); }
	public Double getPathDeviation(IAgent agent) { return attribute(agent, "path_deviation"); }
	public void setPathDeviation(IAgent agent, Double value) { agent.setAttribute("path_deviation", value); }
	public Double getPathDeviationRadius(IAgent agent) { return attribute(agent, "path_deviation_radius"); }
	public void setPathDeviationRadius(IAgent agent, Double value) { agent.setAttribute("path_deviation_radius", value); }

	public IPath primComputeVirtualPath(IScope scope) {
		IAgent agent = scope.agent();
		IGraph graph = (IGraph) scope.getArg("pedestrian_graph");
		IShape target = (IShape) scope.getArg("target");
		Random random = scope.random();
		// Both ends snap to the graph vertex nearest them; ties go to the first vertex in the
		// set's order.
		IPath path = graph.computeShortestPathBetween(nearest(graph.vertexSet(), agent),
				nearest(graph.vertexSet(), target));
		IList<IShape> waypoints = new IList<>();
		IMap<IShape, IAgent> roads = getRoadsTargets(agent);
		roads.clear();
		// With no path, or an empty one, the target is the only waypoint, and it is mapped to the
		// road nearest the agent.
		if (path == null || path.edges().isEmpty()) {
			waypoints.add(target);
			roads.put(target, nearest(graph.edgeSet(), agent));
		}
		// previous starts at the agent, so the first hub choice favours the exit point nearest the
		// pedestrian; later choices favour the one nearest the previous waypoint.
		IShape previous = agent;
		for (int i = 0; path != null && i < path.edges().size(); i++) {
			IAgent road = path.edges().get(i);
			// The last edge always leads straight to the final target.
			IShape waypoint = target;
			if (i + 1 < path.edges().size()) {
				// Vertex i + 1 is the node where edge i meets edge i + 1.
				IPoint end = path.vertices().get(i + 1);
				// With use_geometry_waypoint, the waypoint is the overlap of this road's and the
				// next road's free spaces, and move heads for its nearest point. If no overlap was
				// recorded, the code falls back to an exit point.
				waypoint = getUseGeometryTarget(agent)
						? getConnectedSegmentsIntersection(road).get(path.edges().get(i + 1))
						: null;
				if (waypoint == null) {
					IList<IPoint> hub = getExitNodesHub(road).get(end);
					// Without exit points the waypoint is the node itself. Otherwise it is a
					// random exit point with probability proba_detour, and else the exit point
					// nearest the previous waypoint.
					IPoint p = hub == null || hub.isEmpty() ? end
							: random.nextDouble() < getProbaDetour(agent) ? hub.get(random.nextInt(hub.size()))
									: nearest(hub, previous);
					// The point is shifted by a random angle and a radius up to path_deviation
					// times path_deviation_radius, then pulled back into the road's free space.
					// With both at 1 and a draw of 0.3, it moves 0.3 away; with path_deviation 0
					// it stays put.
					double r = random.nextDouble() * getPathDeviation(agent) * getPathDeviationRadius(agent),
							angle = random.nextDouble() * 2 * Math.PI;
					waypoint = within(getFreeSpace(road), new IPoint(p.x + r * Math.cos(angle), p.y + r * Math.sin(angle)));
				}
			}
			waypoints.add(waypoint);
			roads.put(waypoint, road);
			previous = waypoint;
		}
		setTargets(agent, waypoints);
		setCurrentIndex(agent, 0);
		setCurrentTarget(agent, waypoints.get(0));
		setFinalTarget(agent, target);
		// The agent is listed on the road of its first waypoint, and primWalk moves that listing
		// from road to road.
		getAgentsOn(roads.get(waypoints.get(0))).add(agent);
		return path;
	}

	public Boolean primWalk(IScope scope) {
		IAgent agent = scope.agent();
		// Without a final target, as after a release or before any path, nothing moves and the
		// result is false.
		if (getFinalTarget(agent) == null)
			return false;
		IShape waypoint = getCurrentTarget(agent);
		IAgent road = getRoadsTargets(agent).get(waypoint);
		// The step is bounded by the free space of the road that owns the current waypoint.
		move(scope, agent, waypoint, getFreeSpace(road));
		if (agent.getInnerGeometry().distance(waypoint.getInnerGeometry()) > getToleranceTarget(agent))
			return false;
		// At most one waypoint is passed per call.
		int next = getCurrentIndex(agent) + 1;
		// Only the call that reaches the last waypoint returns true; it releases the path, so
		// later calls return false.
		if (next == getTargets(agent).size()) {
			release(agent, road);
			return true;
		}
		// The listing moves from this road to the road of the next waypoint.
		getAgentsOn(road).remove(agent);
		setCurrentIndex(agent, next);
		setCurrentTarget(agent, getTargets(agent).get(next));
		getAgentsOn(getRoadsTargets(agent).get(getCurrentTarget(agent))).add(agent);
		return false;
	}

	public Boolean primWalkTo(IScope scope) {
		IAgent agent = scope.agent();
		// There are no waypoints and no agents_on bookkeeping here. A null bounds leaves the
		// position unclamped, and the result is true once within tolerance_waypoint.
		IShape target = (IShape) scope.getArg("target"), bounds = (IShape) scope.getArg("bounds");
		move(scope, agent, target, bounds);
		return agent.getInnerGeometry().distance(target.getInnerGeometry()) <= getToleranceTarget(agent);
	}

	public Boolean primArrivedAtDestination(IScope scope) {
		IAgent agent = scope.agent(), road = (IAgent) scope.getArg("current_road");
		// Without a current_road argument, the road owning the current waypoint is used; release
		// skips the removal when that road is null.
		release(agent, road != null ? road : getRoadsTargets(agent).get(getCurrentTarget(agent)));
		return true;
	}

	private void release(IAgent agent, IAgent road) {
		if (road != null)
			getAgentsOn(road).remove(agent);
		// The waypoint list and the road map are cleared in place, so every holder of them sees
		// them empty.
		getTargets(agent).clear();
		getRoadsTargets(agent).clear();
		setCurrentTarget(agent, null);
		setFinalTarget(agent, null);
		setCurrentIndex(agent, 0);
	}

	/** One step of the social force model towards the goal, kept inside bounds when given. */
	private void move(IScope scope, IAgent agent, IShape goal, IShape bounds) {
		// speed is both the desired speed v0 and the cap on the new velocity; ri is half the
		// shoulder length.
		double dt = scope.step(), v0 = ((Number) agent.getAttribute("speed")).doubleValue(),
				ri = getShoulderLength(agent) / 2, lambda = getLAMBDA_SFM(agent), k = getKSFM(agent),
				kappa = getKappaSFM(agent);
		IPoint loc = agent.getLocation(), vel = getVelocity(agent);
		// The goal is reduced to its point nearest the agent, so an area goal is reached at its
		// edge.
		Coordinate goalPoint = DistanceOp.nearestPoints(goal.getInnerGeometry(), loc.getInnerGeometry())[0];
		// e is the unit direction to that point, or zero when the agent is already there. The
		// driving force (v0·e − v) / relaxion_SFM pulls the velocity towards v0 along e.
		double toGoal = Math.hypot(goalPoint.x - loc.x, goalPoint.y - loc.y),
				ex = toGoal == 0 ? 0 : (goalPoint.x - loc.x) / toGoal, ey = toGoal == 0 ? 0 : (goalPoint.y - loc.y) / toGoal,
				fx = (v0 * ex - vel.x) / getRELAXION_SFM(agent), fy = (v0 * ey - vel.y) / getRELAXION_SFM(agent);
		IMap<IShape, IPoint> forces = getForces(agent);
		forces.clear();
		// Other pedestrians first, then obstacles; an obstacle acts as a still pedestrian of radius 0 at its nearest point.
		List<IShape> others = Operators.shapes(getAvoidOther(agent) ? getPedestrianSpecies(agent) : null);
		int pedestrians = others.size();
		others.addAll(Operators.shapes(getObstacleSpecies(agent)));
		// Entries before index pedestrians come from pedestrian_species and the rest from
		// obstacle_species. When avoid_other is false, shapes(null) leaves the pedestrian part
		// empty.
		for (int i = 0; i < others.size(); i++) {
			IShape other = others.get(i);
			boolean pedestrian = i < pedestrians;
			IPoint q = new IPoint(DistanceOp.nearestPoints(other.getInnerGeometry(), loc.getInnerGeometry())[0]),
					vj = pedestrian ? getVelocity((IAgent) other) : new IPoint(0, 0);
			// n is the unit vector from the other's nearest point to the agent. It is NaN when d
			// is 0, a case the next test skips. The agent itself, coincident shapes and shapes
			// beyond the consideration distance add no force.
			double d = Math.hypot(loc.x - q.x, loc.y - q.y), nx = (loc.x - q.x) / d, ny = (loc.y - q.y) / d, px, py;
			if (other == agent || d == 0 || d > (pedestrian ? getPedestrianConsiderationDistance(agent)
					: getObstacleConsiderationDistance(agent)))
				continue;
			// Any model other than "simple" uses this form for pedestrians. D = lambda·(vi − vj) −
			// n combines relative velocity with the direction to the other; t is its unit vector,
			// b = gama_SFM·|D|, and theta is the angle between t and the direction to the other.
			// The force is a·(along·t + across·t⊥), and a = −A·exp(−d/b) is negative, so the push
			// opposes t. along and across shrink as n_prime_SFM·b·theta and n_SFM·b·theta grow. A
			// zero D is skipped to avoid dividing by zero.
			if (pedestrian && !"simple".equals(getPedestrianModel(agent))) {
				double dx = lambda * (vel.x - vj.x) - nx, dy = lambda * (vel.y - vj.y) - ny, norm = Math.hypot(dx, dy);
				if (norm == 0)
					continue;
				double tx = dx / norm, ty = dy / norm, b = getGAMA_SFM(agent) * norm,
						theta = Math.acos(Math.max(-1, Math.min(1, -tx * nx - ty * ny))),
						side = ty * nx - tx * ny >= 0 ? 1 : -1,
						along = Math.exp(-Math.pow(getN_PRIME_SFM(agent) * b * theta, 2)),
						across = Math.exp(-Math.pow(getN_SFM(agent) * b * theta, 2)) * side,
						a = -getAPedestrian_SFM(agent) * Math.exp(-d / b);
				px = a * (along * tx - across * ty);
				py = a * (along * ty + across * tx);
			} else {
				// In the simple form, r is both radii plus minimal_distance for a pedestrian and
				// only the agent's own radius for an obstacle. w gives full weight to pedestrians
				// ahead and weight lambda to those behind: with lambda 0.5, n·e = −1 (straight
				// ahead) gives w = 1 and straight behind gives 0.5. Repulsion is A·exp((r − d)/B).
				// Only when the bodies overlap (d < r) are the body force k·(r − d) along n and
				// the friction kappa·(r − d)·Δv·t along the tangent added.
				double r = pedestrian ? ri + getShoulderLength((IAgent) other) / 2 + getMinDist(agent) : ri,
						w = pedestrian ? lambda + (1 - lambda) * (1 - nx * ex - ny * ey) / 2 : 1,
						repulsion = w * (pedestrian ? getAPedestrian_SFM(agent) * Math.exp((r - d) / getB_SFM(agent))
								: getAObstSFM(agent) * Math.exp((r - d) / getBObstSFM(agent))),
						contact = d < r ? k * (r - d) : 0,
						friction = d < r ? kappa * (r - d) * ((vj.x - vel.x) * -ny + (vj.y - vel.y) * nx) : 0;
				px = (repulsion + contact) * nx - friction * ny;
				py = (repulsion + contact) * ny + friction * nx;
			}
			fx += px;
			fy += py;
			// Each contribution is stored per shape; the driving force is not included.
			forces.put(other, new IPoint(px, py));
		}
		// The Euler step is capped at v0. With v0 1, zero velocity, relaxion 0.5, the goal
		// straight ahead, no neighbours and dt 1, the force is 2 and the velocity 2 is cut to 1,
		// so the agent moves 1.
		double vx = vel.x + fx * dt, vy = vel.y + fy * dt, speed = Math.hypot(vx, vy);
		if (speed > v0) {
			vx *= v0 / speed;
			vy *= v0 / speed;
		}
		// When the goal is within this step's travel, the agent lands on it instead of
		// overshooting.
		Coordinate next = toGoal <= Math.hypot(vx, vy) * dt ? goalPoint : new Coordinate(loc.x + vx * dt, loc.y + vy * dt);
		// Only the position is clamped into bounds; the velocity keeps its unclamped value.
		agent.setLocation(within(bounds, new IPoint(next)));
		setVelocity(agent, new IPoint(vx, vy));
	}

	private static IPoint within(IShape bounds, IPoint p) {
		// A point outside bounds moves to the nearest point of bounds; null bounds accept any
		// point.
		return bounds == null || bounds.getInnerGeometry().covers(p.getInnerGeometry()) ? p
				: new IPoint(DistanceOp.nearestPoints(bounds.getInnerGeometry(), p.getInnerGeometry())[0]);
	}

	private static <T extends IShape> T nearest(Collection<T> shapes, IShape to) {
		// Ties go to the first shape in the collection's order, and an empty collection gives
		// null.
		return shapes.stream().min(Comparator.comparingDouble(s -> s.getInnerGeometry().distance(to.getInnerGeometry())))
				.orElse(null);
	}
}
