// Stand-in for the host platform's API.
package gama.api.additions;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import gama.api.compilation.descriptions.IDescription;
import gama.api.runtime.IScope;
import gama.api.types.graph.IPath;
import gama.api.types.list.IList;
import gama.api.types.misc.IContainer;

public abstract class AbstractGamlAdditions {
	public static final Class<?> SC = IScope.class, LI = IList.class, IC = IContainer.class, B = Boolean.class,
			b = boolean.class, d = double.class, IP = IPath.class;
	public static final boolean F = false, T = true;
	public static final int PRIM = 1;
	public static final int[] AI = {};
	public static final String[] AS = {};

	public interface Operator {
		Object run(IScope scope, Object[] args);
	}

	public record Var(Class<?> skill, IDescription description, GamaHelper.Body getter, GamaHelper.Body setter) {}

	public static final Map<String, Object> SKILLS = new LinkedHashMap<>();
	public static final Map<String, Var> VARS = new LinkedHashMap<>();
	public static final Map<String, GamaHelper> ACTIONS = new LinkedHashMap<>();
	public static final Map<String, Map<Method, Operator>> OPERATORS = new LinkedHashMap<>();

	protected static String[] S(String... strings) {
		return strings;
	}

	/**
	 * Kind is ignored and the result is only a facet lookup by name, whereas the platform builds a
	 * full description of that kind.
	 */
	protected static IDescription desc(int kind, String... facets) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i + 1 < facets.length; i += 2)
			map.put(facets[i], facets[i + 1]);
		return map::get;
	}

	protected static IDescription desc(int kind, UtilsForGamlAdditions.Children children, String[] facets) {
		return desc(kind, facets);
	}

	protected static IDescription _arg(String name, int type, boolean optional, int content, int index) {
		return desc(type, "name", name);
	}

	protected static String Ti(Class<?> type) {
		return type.getSimpleName();
	}

	/**
	 * The initer is dropped here, while the platform uses it for the starting value.
	 */
	protected void _var(Class<?> skill, IDescription desc, GamaHelper.Body getter, Object initer,
			GamaHelper.Body setter) {
		VARS.put(desc.getFacet("name"), new Var(skill, desc, getter, setter));
	}

	protected void _operator(String[] names, Method method, Object signature, int[] flags, Class<?> returns,
			boolean constant, int type, int content, int index, int contentContent, Operator helper, boolean iterator) {
		for (String name : names)
			OPERATORS.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(method, helper);
	}

	protected void _action(GamaHelper helper, IDescription desc, Method method) {
		ACTIONS.put(desc.getFacet("name"), helper);
	}

	protected void _skill(String name, Class<?> skill, String[] species) {
		try {
			SKILLS.put(name, skill.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
