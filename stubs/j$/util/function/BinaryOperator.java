/*
 * Stand-in for the desugared Java library that Android's build writes into an app under the package
 * j$ and that no registry serves: only the members that j$.util.stream.Collector$VivifiedWrapper uses.
 */
package j$.util.function;

public interface BinaryOperator<T> {
    T apply(T t, T u);
}
