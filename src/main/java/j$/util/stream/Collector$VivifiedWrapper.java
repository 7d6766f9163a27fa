/*
 * Adapts a platform java.util.stream.Collector to the j$ Collector interface. Each component
 * accessor fetches the platform function and passes it through the matching j$ wrapper's convert,
 * and characteristics are carried over by constant name. Equality and hashing defer to the wrapped
 * collector.
 */
package j$.util.stream;

import j$.util.function.BiConsumer;
import j$.util.function.BiConsumer$VivifiedWrapper;
import j$.util.function.BinaryOperator;
import j$.util.function.BinaryOperator$VivifiedWrapper;
import j$.util.function.Function;
import j$.util.function.Function$VivifiedWrapper;
import j$.util.function.Supplier$VivifiedWrapper;

import java.util.HashSet;
import java.util.Set;

public final class Collector$VivifiedWrapper implements Collector {

    /**
     * Public so code holding the wrapper can recover the platform collector.
     */
    public final java.util.stream.Collector wrappedValue;

    private Collector$VivifiedWrapper(java.util.stream.Collector wrappedValue) {
        this.wrappedValue = wrappedValue;
    }

    public static Collector$VivifiedWrapper convert(java.util.stream.Collector wrappedValue) {
        // A null collector yields null rather than a wrapper around null.
        return wrappedValue == null ? null : new Collector$VivifiedWrapper(wrappedValue);
    }

    public final BiConsumer accumulator() {
        return BiConsumer$VivifiedWrapper.convert(wrappedValue.accumulator());
    }

    public final Set characteristics() {
        // Each platform characteristic comes back as the j$ constant of the same name.
        Set set = new HashSet();
        for (Object c : wrappedValue.characteristics()) set.add(Collector.Characteristics.valueOf(((Enum) c).name()));
        return set;
    }

    public final BinaryOperator combiner() {
        return BinaryOperator$VivifiedWrapper.convert(wrappedValue.combiner());
    }

    @Override
    public final boolean equals(Object obj) {
        // Unwraps another wrapper first, so two wrappers around equal collectors compare equal.
        Object other = obj instanceof Collector$VivifiedWrapper ? ((Collector$VivifiedWrapper) obj).wrappedValue : obj;
        return wrappedValue.equals(other);
    }

    public final Function finisher() {
        return Function$VivifiedWrapper.convert(wrappedValue.finisher());
    }

    @Override
    public final int hashCode() {
        // Matches equals, which also compares only the wrapped collector.
        return wrappedValue.hashCode();
    }

    public final Supplier$VivifiedWrapper supplier() {
        return Supplier$VivifiedWrapper.convert(wrappedValue.supplier());
    }
}
