/*
 * Stand-in for the desugared Java library that Android's build writes into an app under the package
 * j$ and that no registry serves: only the members that j$.util.stream.Collector$VivifiedWrapper uses.
 */
package j$.util.function;

/** Presents a java.util.function.BinaryOperator as a j$ BinaryOperator, delegating to it. */
public final class BinaryOperator$VivifiedWrapper implements BinaryOperator {

    public final java.util.function.BinaryOperator wrappedValue;

    private BinaryOperator$VivifiedWrapper(java.util.function.BinaryOperator wrappedValue) {
        this.wrappedValue = wrappedValue;
    }

    public static BinaryOperator$VivifiedWrapper convert(java.util.function.BinaryOperator wrappedValue) {
        return wrappedValue == null ? null : new BinaryOperator$VivifiedWrapper(wrappedValue);
    }

    @Override
    public Object apply(Object t, Object u) {
        return wrappedValue.apply(t, u);
    }
}
