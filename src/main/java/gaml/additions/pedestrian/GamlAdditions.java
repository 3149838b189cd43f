/*
 * Registers the pedestrian extension's GAML surface: per-agent attributes backed by getter and
 * setter lambdas, four overloads of the generate_pedestrian_network operator, seven skill actions,
 * and the two skills themselves. initialize runs four registration passes in a fixed sequence:
 * attributes, then operators, then actions, then skills. The class declares no fields. Every
 * accessor and action lambda delegates either to static PedestrianRoadSkill methods or to instance
 * methods on the support object, passing the agent or scope along. Operator and action
 * registrations also look up the target Java method by reflection, which is why the call chain
 * declares NoSuchMethodException and SecurityException.
 */
package gaml.additions.pedestrian;

import gama.api.additions.AbstractGamlAdditions;
import gama.api.additions.GamaHelper;
import gama.api.additions.UtilsForGamlAdditions;
import gama.api.compilation.descriptions.IDescription;
import gama.api.gaml.types.Cast;
import gama.api.types.geometry.IPoint;
import gama.api.types.geometry.IShape;
import gama.api.types.list.IList;
import gama.api.types.map.IMap;
import gama.api.types.misc.IContainer;
import gama.extension.pedestrian.operator.Operators;
import gama.extension.pedestrian.skills.PedestrianRoadSkill;
import gama.extension.pedestrian.skills.PedestrianSkill;

/**
 * The AbstractGamlAdditions helpers (_var, _operator, _action, _skill, desc, S, _arg) do all the
 * registering; this subclass only supplies the descriptions and lambdas.
 */
public class GamlAdditions extends AbstractGamlAdditions {
	/**
	 * If a reflective lookup in initializeOperator or initializeAction throws, that exception
	 * propagates out of initialize. The passes that follow it are then not run.
	 */
	public void initialize() throws SecurityException, NoSuchMethodException {
		initializeVars();
		initializeOperator();
		initializeAction();
		initializeSkill();
	}

	/**
	 * Each _var call takes a description built from name, type and init key/value strings, then a
	 * getter lambda, a null slot, and a setter lambda or null. Both lambdas receive (scope, agent,
	 * support, value). Getters read from support; setters write the incoming value.
	 */
	public void initializeVars() {
		// Road attributes go through static PedestrianRoadSkill methods keyed by the agent, so
		// support is only tested for null. A null support returns the default instead of doing a
		// lookup. agents_on gets null in its setter slot, so no write lambda is supplied for it.
		_var(PedestrianRoadSkill.class, desc(5, S("type", "5", "name", "agents_on", "of", "11", "init", "[]")),
				(scope, agent, support, value) -> support == null ? null
						: PedestrianRoadSkill.getAgentsOn(agent),
				null, null);
		// free_space defaults to null on a null support, matching its "nil" init string.
		_var(PedestrianRoadSkill.class, desc(13, S("type", "13", "name", "free_space", "init", "nil")),
				(scope, agent, support, value) -> support == null ? null
						: PedestrianRoadSkill.getFreeSpace(agent),
				null, (scope, agent, support, value) -> {
					// The setter does nothing when support is null and always returns null. The
					// (IShape) cast needs the assigned value to already be an IShape at runtime;
					// any other type throws ClassCastException.
					if (support != null)
						PedestrianRoadSkill.setFreeSpace(agent, (IShape) value);
					return null;
				});
		// When support is null the getter yields the literal 0 rather than null. The setter's
		// (Integer) cast needs a boxed Integer value.
		_var(PedestrianRoadSkill.class, desc(1, S("type", "1", "name", "road_status", "init", "1")),
				(scope, agent, support, value) -> support == null ? 0
						: PedestrianRoadSkill.getPedestrianRoadStatus(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						PedestrianRoadSkill.setPedestrianRoadStatus(agent, (Integer) value);
					return null;
				});
		// intersection_areas and exit_nodes are both read and written as an IMap. The setter
		// passes the cast map straight to the static setter.
		_var(PedestrianRoadSkill.class, desc(10, S("type", "10", "name", "intersection_areas", "init", "[]")),
				(scope, agent, support, value) -> support == null ? null
						: PedestrianRoadSkill.getConnectedSegmentsIntersection(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						PedestrianRoadSkill.setConnectedSegmentsIntersection(agent, (IMap) value);
					return null;
				});
		// linked_pedestrian_roads has a getter only, like agents_on; its setter slot is null.
		_var(PedestrianRoadSkill.class, desc(5,
				S("type", "5", "name", "linked_pedestrian_roads", "of", "11", "init",
						"[]")),
				(scope, agent, support, value) -> support == null ? null
						: PedestrianRoadSkill.getLinkedPedestrianRoads(agent),
				null, null);
		_var(PedestrianRoadSkill.class, desc(10, S("type", "10", "name", "exit_nodes", "init", "[]")),
				(scope, agent, support, value) -> support == null ? null
						: PedestrianRoadSkill.getExitNodesHub(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						PedestrianRoadSkill.setExitNodesHub(agent, (IMap) value);
					return null;
				});

		// Pedestrian attributes call instance methods on support, cast to PedestrianSkill, passing
		// the agent whose value is read or written. The cast assumes any non-null support is a
		// PedestrianSkill. Numeric getters fall back to 0 when support is null.
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "shoulder_length", "init", "0.45")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getShoulderLength(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setShoulderLength(agent, (Double) value);
					return null;
				});
		// The GAML name minimal_distance maps to the Java accessors getMinDist and setMinDist; the
		// names differ, but this registration binds them.
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "minimal_distance", "init", "0.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getMinDist(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setMinDist(agent, (Double) value);
					return null;
				});
		// doubleValue() unboxes the getter's result, so the conditional has two primitive operands
		// and yields a double. The int default 0 is promoted, so a null support reads as 0.0.
		_var(PedestrianSkill.class, desc(2,
				S("type", "2", "name", "pedestrian_consideration_distance", "init", "2.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getPedestrianConsiderationDistance(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setPedestrianConsiderationDistance(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class, desc(2,
				S("type", "2", "name", "obstacle_consideration_distance", "init", "2.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getObstacleConsiderationDistance(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setObstacleConsiderationDistance(agent, (Double) value);
					return null;
				});
		// avoid_other falls back to false on a null support. The setter's (Boolean) cast needs a
		// boxed Boolean value.
		_var(PedestrianSkill.class, desc(3, S("type", "3", "name", "avoid_other", "init", "true")),
				(scope, agent, support, value) -> support == null ? false
						: ((PedestrianSkill) support).getAvoidOther(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setAvoidOther(agent, (Boolean) value);
					return null;
				});
		// The setter casts to a raw IList. Element types of obstacle_species are not checked here,
		// and the list is handed as-is to setObstacleSpecies.
		_var(PedestrianSkill.class, desc(5, S("type", "5", "name", "obstacle_species", "init", "[]")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getObstacleSpecies(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setObstacleSpecies(agent, (IList) value);
					return null;
				});
		_var(PedestrianSkill.class, desc(5, S("type", "5", "name", "pedestrian_species", "init", "[]")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getPedestrianSpecies(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setPedestrianSpecies(agent, (IList) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "proba_detour", "init", "0.1")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getProbaDetour(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setProbaDetour(agent, (Double) value);
					return null;
				});
		// The four A_/B_ SFM attributes pair GAML names with differently spelled Java accessors
		// (getAPedestrian_SFM, getAObstSFM, getB_SFM, getBObstSFM). Renaming either side means
		// keeping these bindings in step.
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "A_pedestrians_SFM", "init", "4.5")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getAPedestrian_SFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setAPedestrian_SFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "A_obstacles_SFM", "init", "4.5")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getAObstSFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setAObstSFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "B_pedestrians_SFM", "init", "2.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getB_SFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setB_SFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class, desc(2, S("type", "2", "name", "B_obstacles_SFM", "init", "2.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getBObstSFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setBObstSFM(agent, (Double) value);
					return null;
				});
		// k_SFM and kappa_SFM call their getters without doubleValue(). The conditional's result
		// type therefore depends on the getter's declared type, combined with the int default 0.
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "k_SFM", "init", "200")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getKSFM(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setKSFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "kappa_SFM", "init", "400")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getKappaSFM(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setKappaSFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "relaxion_SFM", "init", "0.54")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getRELAXION_SFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setRELAXION_SFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class, desc(2, S("type", "2", "name", "gama_SFM", "init", "0.35")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getGAMA_SFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setGAMA_SFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "lambda_SFM", "init", "0.5")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getLAMBDA_SFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setLAMBDA_SFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "n_SFM", "init", "2.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getN_SFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setN_SFM(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "n_prime_SFM", "init", "3.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getN_PRIME_SFM(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setN_PRIME_SFM(agent, (Double) value);
					return null;
				});
		// pedestrian_model falls back to null on a null support, although its init string is
		// 'simple'. The setter's (String) cast needs a String value.
		_var(PedestrianSkill.class, desc(4, S("type", "4", "name", "pedestrian_model", "init", "'simple'")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getPedestrianModel(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setPedestrianModel(agent, (String) value);
					return null;
				});
		// velocity is read and written as an IPoint. A null support reads as null rather than as
		// the init point.
		_var(PedestrianSkill.class,
				desc(7, S("type", "7", "name", "velocity", "init", "{0,0,0}")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getVelocity(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setVelocity(agent, (IPoint) value);
					return null;
				});
		// forces has a getter only; its setter slot is null.
		_var(PedestrianSkill.class, desc(10, S("type", "10", "name", "forces", "init", "[]")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getForces(agent),
				null, null);
		// final_waypoint and current_waypoint are exposed as IShape values. In Java they are
		// backed by getFinalTarget/setFinalTarget and getCurrentTarget/setCurrentTarget.
		_var(PedestrianSkill.class, desc(13, S("type", "13", "name", "final_waypoint", "init", "nil")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getFinalTarget(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setFinalTarget(agent, (IShape) value);
					return null;
				});
		_var(PedestrianSkill.class, desc(13, S("type", "13", "name", "current_waypoint", "init", "nil")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getCurrentTarget(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setCurrentTarget(agent, (IShape) value);
					return null;
				});
		// intValue() makes both branches primitive int, so a null support reads as 0. The setter's
		// (Integer) cast needs a boxed Integer.
		_var(PedestrianSkill.class, desc(1, S("type", "1", "name", "current_index", "init", "0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getCurrentIndex(agent).intValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setCurrentIndex(agent, (Integer) value);
					return null;
				});
		// waypoints maps to getTargets/setTargets. The setter passes a raw IList with no element
		// check.
		_var(PedestrianSkill.class,
				desc(5, S("type", "5", "name", "waypoints", "of", "13", "init", "[]")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getTargets(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setTargets(agent, (IList) value);
					return null;
				});
		// roads_waypoints has a getter only; its setter slot is null.
		_var(PedestrianSkill.class, desc(10, S("type", "10", "name", "roads_waypoints", "init", "[]")),
				(scope, agent, support, value) -> support == null ? null
						: ((PedestrianSkill) support).getRoadsTargets(agent),
				null, null);
		_var(PedestrianSkill.class,
				desc(3, S("type", "3", "name", "use_geometry_waypoint", "init", "false")),
				(scope, agent, support, value) -> support == null ? false
						: ((PedestrianSkill) support).getUseGeometryTarget(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setUseGeometryTarget(agent, (Boolean) value);
					return null;
				});
		// The default here is written as 0.0 rather than 0. The setter's (Double) cast needs a
		// boxed Double; a boxed Integer would throw ClassCastException.
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "tolerance_waypoint", "init", "1.0")),
				(scope, agent, support, value) -> support == null ? 0.0
						: ((PedestrianSkill) support).getToleranceTarget(agent),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setToleranceTarget(agent, (Double) value);
					return null;
				});
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "path_deviation", "init", "0.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getPathDeviation(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setPathDeviation(agent, (Double) value);
					return null;
				});
		// path_deviation_radius is the last attribute. Like path_deviation, it unboxes through
		// doubleValue(), so a null support reads as 0.0.
		_var(PedestrianSkill.class,
				desc(2, S("type", "2", "name", "path_deviation_radius", "init", "30.0")),
				(scope, agent, support, value) -> support == null ? 0
						: ((PedestrianSkill) support).getPathDeviationRadius(agent).doubleValue(),
				null, (scope, agent, support, value) -> {
					if (support != null)
						((PedestrianSkill) support).setPathDeviationRadius(agent, (Double) value);
					return null;
				});
	}

	/**
	 * Registers generate_pedestrian_network four times with different parameter lists. getMethod
	 * must find an Operators.generateNetwork overload whose parameter classes match each list
	 * exactly, or NoSuchMethodException is thrown.
	 */
	public void initializeOperator() throws SecurityException, NoSuchMethodException {
		// In this overload args[0] is cast to IList and args[1] and args[2] to IContainer.
		// Cast.asBool converts args[3], args[4] and args[7], and Cast.asFloat converts the
		// remaining args[5], args[6] and args[8] to args[12]. That gives 13 script arguments after
		// scope. The reflected Method and the lambda's direct call must name the same overload.
		_operator(S("generate_pedestrian_network"),
				Operators.class.getMethod("generateNetwork", SC, LI, IC, IC, B, b, d, d, B, d, d, d, d, d), null,
				AI, LI, F, -13, -13, -13, -13, (scope, args) -> Operators.generateNetwork(scope,
						(IList) args[0], (IContainer) args[1], (IContainer) args[2], Cast.asBool(scope, args[3]),
						Cast.asBool(scope, args[4]), Cast.asFloat(scope, args[5]), Cast.asFloat(scope, args[6]),
						Cast.asBool(scope, args[7]), Cast.asFloat(scope, args[8]), Cast.asFloat(scope, args[9]),
						Cast.asFloat(scope, args[10]), Cast.asFloat(scope, args[11]), Cast.asFloat(scope, args[12])),
				F);
		// Single-container overload with 12 arguments: args[1] is the only IContainer. The index
		// of every later argument is one lower than in the first overload, ending with five
		// trailing floats in args[7] to args[11].
		_operator(S("generate_pedestrian_network"),
				Operators.class.getMethod("generateNetwork", SC, LI, IC, B, b, d, d, B, d, d, d, d, d), null,
				AI, LI, F, -13, -13, -13, -13, (scope, args) -> Operators.generateNetwork(scope,
						(IList) args[0], (IContainer) args[1], Cast.asBool(scope, args[2]),
						Cast.asBool(scope, args[3]), Cast.asFloat(scope, args[4]), Cast.asFloat(scope, args[5]),
						Cast.asBool(scope, args[6]), Cast.asFloat(scope, args[7]), Cast.asFloat(scope, args[8]),
						Cast.asFloat(scope, args[9]), Cast.asFloat(scope, args[10]), Cast.asFloat(scope, args[11])),
				F);
		// Shortest overload, with 11 arguments: one container and four trailing floats in args[7]
		// to args[10].
		_operator(S("generate_pedestrian_network"),
				Operators.class.getMethod("generateNetwork", SC, LI, IC, B, b, d, d, B, d, d, d, d), null,
				AI, LI, F, -13, -13, -13, -13, (scope, args) -> Operators.generateNetwork(scope,
						(IList) args[0], (IContainer) args[1], Cast.asBool(scope, args[2]),
						Cast.asBool(scope, args[3]), Cast.asFloat(scope, args[4]), Cast.asFloat(scope, args[5]),
						Cast.asBool(scope, args[6]), Cast.asFloat(scope, args[7]), Cast.asFloat(scope, args[8]),
						Cast.asFloat(scope, args[9]), Cast.asFloat(scope, args[10])),
				F);
		// This overload also takes 12 arguments, like the second one, but splits them differently:
		// two containers (args[1], args[2]) and only four trailing floats (args[8] to args[11]).
		// Calls are distinguished by argument types, not by count alone.
		_operator(S("generate_pedestrian_network"),
				Operators.class.getMethod("generateNetwork", SC, LI, IC, IC, B, b, d, d, B, d, d, d, d), null,
				AI, LI, F, -13, -13, -13, -13, (scope, args) -> Operators.generateNetwork(scope,
						(IList) args[0], (IContainer) args[1], (IContainer) args[2], Cast.asBool(scope, args[3]),
						Cast.asBool(scope, args[4]), Cast.asFloat(scope, args[5]), Cast.asFloat(scope, args[6]),
						Cast.asBool(scope, args[7]), Cast.asFloat(scope, args[8]), Cast.asFloat(scope, args[9]),
						Cast.asFloat(scope, args[10]), Cast.asFloat(scope, args[11])),
				F);
	}

	/**
	 * Each action pairs a GamaHelper, whose lambda casts support to the skill class and calls its
	 * prim method with the scope, with a description of named arguments. Each also gets the same
	 * prim method found by reflection with a single scope parameter.
	 */
	public void initializeAction() throws SecurityException, NoSuchMethodException {
		// build_exit_hub declares two arguments, pedestrian_graph and distance_between_targets.
		// primExitHubEscape receives only the scope, so it must read them from there.
		_action(
				new GamaHelper("build_exit_hub", PedestrianRoadSkill.class, (scope, agent, support, value) -> {
					return ((PedestrianRoadSkill) support).primExitHubEscape(scope);
				}),
				desc(PRIM,
						new UtilsForGamlAdditions.Children(
								new IDescription[] { _arg("pedestrian_graph", 15, F, 13, 13),
										_arg("distance_between_targets", 2, F, 0, 0) }),
						new String[] { "name", "build_exit_hub", "type", Ti(B) }),
				PedestrianRoadSkill.class.getMethod("primExitHubEscape", SC));
		// build_intersection_areas declares only pedestrian_graph and delegates to
		// primIntersectionAreas.
		_action(
				new GamaHelper("build_intersection_areas", PedestrianRoadSkill.class,
						(scope, agent, support, value) -> {
							return ((PedestrianRoadSkill) support).primIntersectionAreas(scope);
						}),
				desc(PRIM,
						new UtilsForGamlAdditions.Children(
								new IDescription[] { _arg("pedestrian_graph", 15, F, 13, 13) }),
						new String[] { "name", "build_intersection_areas", "type", Ti(B) }),
				PedestrianRoadSkill.class.getMethod("primIntersectionAreas", SC));
		// The road skill's initialize action declares seven arguments: distance, obstacles,
		// distance_extremity, bounds, masked_by, masked_by_precision and status. All of them reach
		// primInitialize through the scope alone.
		_action(
				new GamaHelper("initialize", PedestrianRoadSkill.class, (scope, agent, support, value) -> {
					return ((PedestrianRoadSkill) support).primInitialize(scope);
				}),
				desc(PRIM,
						new UtilsForGamlAdditions.Children(
								new IDescription[] { _arg("distance", 2, T, 0, 0), _arg("obstacles", 16, T, 0, 0),
										_arg("distance_extremity", 2, T, 0, 0), _arg("bounds", 16, T, 13, 0),
										_arg("masked_by", 16, T, 0, 0), _arg("masked_by_precision", 1, T, 0, 0),
										_arg("status", 1, T, 0, 0) }),
						new String[] { "name", "initialize", "type", Ti(B) }),
				PedestrianRoadSkill.class.getMethod("primInitialize", SC));
		// walk is declared with an empty argument array, so it takes no arguments.
		_action(
				new GamaHelper("walk", PedestrianSkill.class, (scope, agent, support, value) -> {
					return ((PedestrianSkill) support).primWalk(scope);
				}),
				desc(PRIM, new UtilsForGamlAdditions.Children(new IDescription[0]),
						new String[] { "name", "walk", "type", Ti(B) }),
				PedestrianSkill.class.getMethod("primWalk", SC));
		// walk_to declares target and bounds and delegates to primWalkTo.
		_action(
				new GamaHelper("walk_to", PedestrianSkill.class, (scope, agent, support, value) -> {
					return ((PedestrianSkill) support).primWalkTo(scope);
				}),
				desc(PRIM, new UtilsForGamlAdditions.Children(new IDescription[] { _arg("target", 13, F, 0, 0),
								_arg("bounds", 13, T, 0, 0) }),
						new String[] { "name", "walk_to", "type", Ti(B) }),
				PedestrianSkill.class.getMethod("primWalkTo", SC));
		// compute_virtual_path declares pedestrian_graph and target. It is the only action here
		// whose return type is built from Ti(IP) instead of Ti(B).
		_action(
				new GamaHelper("compute_virtual_path", PedestrianSkill.class, (scope, agent, support, value) -> {
					return ((PedestrianSkill) support).primComputeVirtualPath(scope);
				}),
				desc(PRIM,
						new UtilsForGamlAdditions.Children(new IDescription[] {
								_arg("pedestrian_graph", 15, F, 13, 13), _arg("target", 13, F, 0, 0) }),
						new String[] { "name", "compute_virtual_path", "type", Ti(IP) }),
				PedestrianSkill.class.getMethod("primComputeVirtualPath", SC));
		// The GAML action release_path is bound to the Java method primArrivedAtDestination. Its
		// one declared argument is current_road.
		_action(
				new GamaHelper("release_path", PedestrianSkill.class, (scope, agent, support, value) -> {
					return ((PedestrianSkill) support).primArrivedAtDestination(scope);
				}),
				desc(PRIM,
						new UtilsForGamlAdditions.Children(new IDescription[] { _arg("current_road", 11, T, 0, 0) }),
						new String[] { "name", "release_path", "type", Ti(B) }),
				PedestrianSkill.class.getMethod("primArrivedAtDestination", SC));
	}

	/**
	 * Skills are registered last, after the attributes and actions that name their classes.
	 * pedestrian_road binds to PedestrianRoadSkill and pedestrian binds to PedestrianSkill.
	 */
	public void initializeSkill() {
		_skill("pedestrian_road", PedestrianRoadSkill.class, AS);
		_skill("pedestrian", PedestrianSkill.class, AS);
	}
}
