/*
 * Stand-in for the desugared Java library that Android's build writes into an app under the package
 * j$ and that no registry serves: only the members that j$.util.stream.Collector$VivifiedWrapper uses.
 */
package j$.util.function;

public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
