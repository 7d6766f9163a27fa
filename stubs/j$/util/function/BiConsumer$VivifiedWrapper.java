/*
 * Stand-in for the desugared Java library that Android's build writes into an app under the package
 * j$ and that no registry serves: only the members that j$.util.stream.Collector$VivifiedWrapper uses.
 */
package j$.util.function;

/** Presents a java.util.function.BiConsumer as a j$ BiConsumer, delegating to it. */
public final class BiConsumer$VivifiedWrapper implements BiConsumer {

    public final java.util.function.BiConsumer wrappedValue;

    private BiConsumer$VivifiedWrapper(java.util.function.BiConsumer wrappedValue) {
        this.wrappedValue = wrappedValue;
    }

    public static BiConsumer$VivifiedWrapper convert(java.util.function.BiConsumer wrappedValue) {
        return wrappedValue == null ? null : new BiConsumer$VivifiedWrapper(wrappedValue);
    }

    @Override
    public void accept(Object t, Object u) {
        wrappedValue.accept(t, u);
    }
}
