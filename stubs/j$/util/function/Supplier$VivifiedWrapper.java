/*
 * Stand-in for the desugared Java library that Android's build writes into an app under the package
 * j$ and that no registry serves: only the members that j$.util.stream.Collector$VivifiedWrapper uses.
 */
package j$.util.function;

/** Presents a java.util.function.Supplier as a j$ Supplier, delegating to it. */
public final class Supplier$VivifiedWrapper implements Supplier {

    public final java.util.function.Supplier wrappedValue;

    private Supplier$VivifiedWrapper(java.util.function.Supplier wrappedValue) {
        this.wrappedValue = wrappedValue;
    }

    public static Supplier$VivifiedWrapper convert(java.util.function.Supplier wrappedValue) {
        return wrappedValue == null ? null : new Supplier$VivifiedWrapper(wrappedValue);
    }

    @Override
    public Object get() {
        return wrappedValue.get();
    }
}
