/*
 * Gathers every public class of the compilation, nested ones included, under each public supertype
 * it inherits directly or indirectly, then writes that map as Kotlin source for an Index object.
 * The sorted map persists across rounds: process feeds record, record asks supertypes for the
 * hierarchy, and write runs only on the final round.
 */
package fyi.fax.klassindex

import java.io.File
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.SourceVersion
import javax.lang.model.element.Modifier
import javax.lang.model.element.TypeElement
import javax.lang.model.type.DeclaredType
import javax.lang.model.type.TypeMirror
import javax.lang.model.util.ElementFilter

/**
 * Records every public class of the compilation under each of its public supertypes, and writes
 * them as the real [SubclassIndex] into the directory that kapt names.
 */
public class SubclassIndexProcessor : AbstractProcessor() {

    /**
     * Maps supertype names to subclass names; sorting keeps the generated source in a stable order
     * between builds.
     */
    private val index = sortedMapOf<String, MutableSet<String>>()

    override fun getSupportedAnnotationTypes(): Set<String> = setOf("*")

    override fun getSupportedSourceVersion(): SourceVersion = SourceVersion.latestSupported()

    override fun process(annotations: Set<TypeElement>, roundEnv: RoundEnvironment): Boolean {
        ElementFilter.typesIn(roundEnv.rootElements).forEach(::record)
        if (roundEnv.processingOver()) write()
        // Claims no annotations, so other processors still see them.
        return false
    }

    private fun record(type: TypeElement) {
        // Nested types of a non-public class are skipped as well, because the recursion below is
        // never reached.
        if (Modifier.PUBLIC !in type.modifiers) return
        supertypes(type.asType())
            .filter { Modifier.PUBLIC in it.modifiers && !it.qualifiedName.contentEquals("java.lang.Object") }
            .forEach { index.getOrPut(it.qualifiedName.toString(), ::sortedSetOf).add(type.qualifiedName.toString()) }
        ElementFilter.typesIn(type.enclosedElements).forEach(::record)
    }

    private fun supertypes(type: TypeMirror): List<TypeElement> =
        processingEnv.typeUtils.directSupertypes(type).flatMap { supertypes(it) + ((it as DeclaredType).asElement() as TypeElement) }

    private fun write() {
        // Without the kapt output directory option, no file is written.
        val dir = processingEnv.options["kapt.kotlin.generated"] ?: return
        // A pair renders as, for example, a.Base::class to setOf(a.Impl::class, a.Other::class),
        // with pairs joined by a comma and a newline.
        val entries = index.entries.joinToString(",\n") { (supertype, classes) ->
            "        $supertype::class to setOf(${classes.joinToString { "$it::class" }})"
        }
        File(dir, "SubclassIndex.kt").writeText("""
            |package fyi.fax.klassindex
            |
            |public object SubclassIndex : Index {
            |    override fun index(): Map<kotlin.reflect.KClass<*>, Set<kotlin.reflect.KClass<*>>> = mapOf(
            |$entries)
            |}
            |""".trimMargin())
    }
}
