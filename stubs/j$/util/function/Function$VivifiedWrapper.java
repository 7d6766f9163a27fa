/*
 * Stand-in for the desugared Java library that Android's build writes into an app under the package
 * j$ and that no registry serves: only the members that j$.util.stream.Collector$VivifiedWrapper uses.
 */
package j$.util.function;

/** Presents a java.util.function.Function as a j$ Function, delegating to it. */
public final class Function$VivifiedWrapper implements Function {

    public final java.util.function.Function wrappedValue;

    private Function$VivifiedWrapper(java.util.function.Function wrappedValue) {
        this.wrappedValue = wrappedValue;
    }

    public static Function$VivifiedWrapper convert(java.util.function.Function wrappedValue) {
        return wrappedValue == null ? null : new Function$VivifiedWrapper(wrappedValue);
    }

    @Override
    public Object apply(Object t) {
        return wrappedValue.apply(t);
    }
}
