/*
 * Checks reflection-based filters and transforms over KClass values, built with toIndex from sets
 * or lists, against a small hierarchy of fixture classes declared here. Each test builds its own
 * index, so its expectations depend only on the classes it lists.
 */
package fyi.fax.klassindex

import java.lang.reflect.Modifier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

@Retention(AnnotationRetention.RUNTIME)
public annotation class Kept

@Retention(AnnotationRetention.BINARY)
public annotation class Dropped

public interface Named

@Kept
public open class Outer : Named {
    public class Nested { public class Deep }
    public inner class Inner
    public companion object
}

public sealed class Shape : Named {
    public object Dot : Shape()
    public class Sized(public val size: Int) : Shape()
}

public class KlassSubIndexTest {

    @Test
    public fun filtersByNesting() {
        // Inner is not static, so topLevelOrStaticNested drops it. Deep is nested two levels down,
        // so only enclosedIn keeps it.
        val index = setOf(Outer::class, Outer.Nested::class, Outer.Inner::class, Outer.Nested.Deep::class).toIndex()
        assertEquals(setOf(Outer::class), index.topLevel().toSet())
        assertEquals(setOf(Outer::class, Outer.Nested::class, Outer.Nested.Deep::class), index.topLevelOrStaticNested().toSet())
        assertEquals(setOf(Outer.Nested::class, Outer.Inner::class, Outer.Nested.Deep::class), index.enclosedIn(Outer::class).toSet())
        assertEquals(setOf(Outer.Nested::class, Outer.Inner::class), index.enclosedDirectlyIn(Outer::class).toSet())
    }

    @Test
    public fun filtersByAnnotationModifiersAndKind() {
        val index = listOf(Outer::class, Named::class, Shape::class, Shape.Dot::class, Shape.Sized::class).toIndex()
        assertEquals(setOf(Outer::class), index.annotatedWith(Kept::class).toSet())
        // Dropped has binary retention and so is invisible to reflection; the test expects an
        // IllegalStateException rather than an empty result.
        assertFailsWith<IllegalStateException> { index.annotatedWith(Dropped::class) }
        // Either flag is enough: interface Named and sealed Shape are abstract, Dot and Sized are
        // final, and open Outer has neither.
        assertEquals(setOf(Named::class, Shape::class, Shape.Dot::class, Shape.Sized::class), index.withModifiers(Modifier.ABSTRACT or Modifier.FINAL).toSet())
        assertEquals(setOf(Outer::class, Named::class, Shape::class), index.withoutModifiers(Modifier.FINAL).toSet())
        assertEquals(setOf(Outer::class), index.withPublicDefaultConstructor().toSet())
        assertEquals(setOf(Shape::class), index.sealed().toSet())
        // Sealed Shape is excluded here, even though it counts as abstract for withModifiers.
        assertEquals(setOf(Named::class), index.abstract().toSet())
    }

    @Test
    public fun transforms() {
        class Local
        val index = setOf(Outer::class, Shape::class, Shape.Dot::class, Local::class).toIndex()
        assertEquals(listOf<Any>(Shape.Dot), index.objects())
        assertEquals(listOf<Any>(Outer), index.companionObjects())
        // Only direct members appear: Deep, two levels down under Outer, does not.
        assertEquals(setOf(Outer.Nested::class, Outer.Inner::class, Outer.Companion::class, Shape.Dot::class, Shape.Sized::class), index.nested().toSet())
        // Local has no qualified name, so qualifiedNames omits it while simpleNames keeps it.
        assertEquals(listOf("fyi.fax.klassindex.Outer", "fyi.fax.klassindex.Shape", "fyi.fax.klassindex.Shape.Dot"), index.qualifiedNames())
        assertEquals(listOf("Outer", "Shape", "Dot", "Local"), index.simpleNames())
    }
}
