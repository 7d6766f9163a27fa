/*
 * Checks that Collector$VivifiedWrapper.convert maps null to null and wraps a java.util.stream
 * Collector so that its supplier, accumulator, combiner, finisher and characteristics all act
 * through the wrapped one. For example, lists holding "x" and "y" merge to [x, y]. Equality and
 * hashCode follow the wrapped collector, and wrappedValue keeps the same object.
 */
package j$.util.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class CollectorVivifiedWrapperTest {

    @Test
    public void delegatesToTheWrappedCollectorWithWrappedFunctions() {
        assertNull(Collector$VivifiedWrapper.convert(null));

        java.util.stream.Collector<Object, ?, List<Object>> toList = Collectors.toList();
        Collector collector = Collector$VivifiedWrapper.convert(toList);

        Object a = collector.supplier().get();
        collector.accumulator().accept(a, "x");
        Object b = collector.supplier().get();
        collector.accumulator().accept(b, "y");
        Object merged = collector.combiner().apply(a, b);
        assertEquals(List.of("x", "y"), collector.finisher().apply(merged));
        assertEquals(Set.of(Collector.Characteristics.IDENTITY_FINISH), collector.characteristics());

        assertEquals(Collector$VivifiedWrapper.convert(toList), collector);
        // The wrapper must also equal the plain java.util.stream collector it wraps.
        assertEquals(collector, toList);
        assertEquals(toList.hashCode(), collector.hashCode());
        assertNotEquals(Collector$VivifiedWrapper.convert(Collectors.toSet()), collector);
        assertSame(toList, ((Collector$VivifiedWrapper) collector).wrappedValue);
        assertEquals(ArrayList.class, a.getClass());
    }
}
