// Stand-in for the host platform's API.
package gama.api.types.list;

import java.util.ArrayList;

import gama.api.types.misc.IContainer;

public class IList<T> extends ArrayList<T> implements IContainer<T> {}
