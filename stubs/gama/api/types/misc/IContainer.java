// Stand-in for the host platform's API.
package gama.api.types.misc;

public interface IContainer<T> extends Iterable<T> {}
