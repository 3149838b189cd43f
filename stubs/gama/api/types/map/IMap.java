// Stand-in for the host platform's API.
package gama.api.types.map;

import java.util.LinkedHashMap;

public class IMap<K, V> extends LinkedHashMap<K, V> {}
