package fyi.fax.klassindex

import kotlin.reflect.KClass

/**
 * Magic class, replaced by the annotation processor with a real class.
 */
public object SubclassIndex : Index {

    @Suppress("RedundantModalityModifier")
    override final fun index(): Map<KClass<*>, Set<KClass<*>>> {
        // Reaching this means the annotation processor did not generate the index.
        throw Index.AnnotationNotProcessedException("${this::class.simpleName} was not created by the annotation processor.")
    }
}
