package fyi.fax.klassindex

import kotlin.reflect.KClass

/**
 * Maps each supertype to the classes that extend or implement it.
 */
public interface Index {

    /**
     * Returns the indexed classes under each of their supertypes.
     */
    public fun index(): Map<KClass<*>, Set<KClass<*>>>

    /**
     * Thrown when the index was not written by the annotation processor.
     */
    public class AnnotationNotProcessedException(message: String) : RuntimeException(message)
}
