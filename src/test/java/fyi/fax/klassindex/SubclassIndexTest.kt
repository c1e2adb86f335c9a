/*
 * Checks the index that the annotation processor generated for the fixtures declared here.
 */
package fyi.fax.klassindex

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

public interface Plugin
public open class Basic : Plugin
public class Fancy : Basic()
public object Single : Plugin
public abstract class Base : Plugin {
    public class Impl : Base()
}
private class Hidden : Plugin

public class SubclassIndexTest {

    @Test
    public fun indexesPublicSubclassesUnderEverySupertype() {
        val index = SubclassIndex.index()
        // Fancy is included through Basic and Impl as a nested class, while private Hidden is left
        // out.
        assertEquals(setOf(Basic::class, Fancy::class, Single::class, Base::class, Base.Impl::class), index[Plugin::class])
        assertFalse(Any::class in index)
    }
}
