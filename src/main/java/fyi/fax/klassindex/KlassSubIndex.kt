/*
 * Holds a set of Kotlin classes and narrows it through filter methods that each return a new
 * index, so calls can be chained. Every filter runs a predicate over the Java class behind each
 * entry. The other methods turn the set into lists of objects, members or names, or into an index
 * of nested classes. The toIndex extensions wrap lists or sets into this type.
 */
package fyi.fax.klassindex

import java.lang.reflect.Modifier
import kotlin.reflect.KCallable
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance

/**
 * Wraps a set of found classes and provides chainable filter methods,
 * as well as some transformation methods.
 */
@JvmInline
public value class KlassSubIndex<out T: Any>(private val classes: Set<KClass<out T>>):
    Iterable<KClass<out T>> {

    override fun iterator(): Iterator<KClass<out T>> = classes.iterator()

    /**
     * Every filter below goes through this, building a new index from the matching classes and
     * leaving this one unchanged.
     */
    public fun filter(predicate: (KClass<out T>) -> Boolean): KlassSubIndex<T> =
        classes.filter(predicate).toIndex()

    /**
     * Returns classes that aren't nested classes.
     */
    public fun topLevel(): KlassSubIndex<T> =
        filter { it.java.enclosingClass == null }

    /**
     * Returns classes that aren't nested classes, and static nested classes.
     */
    public fun topLevelOrStaticNested(): KlassSubIndex<T> =
        filter { it.java.enclosingClass == null ||
                Modifier.isStatic(it.java.modifiers) }

    /**
     * Walks the whole chain of enclosing classes outward, so a class nested two levels inside
     * enclosing also matches, while enclosing itself does not.
     */
    public fun enclosedIn(enclosing: KClass<*>): KlassSubIndex<T> =
        filter { generateSequence(it.java.enclosingClass) { c -> c.enclosingClass }.contains(enclosing.java) }

    public fun enclosedDirectlyIn(enclosing: KClass<*>): KlassSubIndex<T> =
        filter { it.java.enclosingClass == enclosing.java }

    public fun annotatedWith(annotation: KClass<out Annotation>): KlassSubIndex<T> {
        // Only an explicit Retention of RUNTIME passes; isAnnotationPresent cannot see annotations
        // kept only in source or class files.
        val meta = annotation.java.getAnnotation(Retention::class.java)
        if (meta != null && meta.value == AnnotationRetention.RUNTIME) {
            return filter { it.java.isAnnotationPresent(annotation.java) }
        } else {
            error("Cannot filter annotated with annotation without retention policy set to RUNTIME: ${annotation.java.name}")
        }
    }

    /**
     * Keeps a class having any of the given bits, so Modifier.PUBLIC or Modifier.FINAL matches a
     * public class that is not final.
     */
    public fun withModifiers(modifiers: Int): KlassSubIndex<T> =
        filter { (it.java.modifiers and modifiers) != 0 }

    /**
     * Keeps only classes having none of the given bits.
     */
    public fun withoutModifiers(modifiers: Int): KlassSubIndex<T> =
        filter { (it.java.modifiers and modifiers) == 0 }

    public fun withPublicDefaultConstructor(): KlassSubIndex<T> =
        filter { return@filter try {
                // getConstructor() with no arguments finds only a public no-argument constructor
                // and throws if there is none.
                Modifier.isPublic(it.java.getConstructor().modifiers)
            } catch (e: NoSuchMethodException) {
                false
            }
            catch (e: SecurityException) {
                false
            } }

    /**
     * Returns all objects that are instances of these classes. Will only list objects
     * defined as top-level or members of other objects (objects declared in functions
     * won't be returned).
     *
     * @see nested
     */
    public fun objects(): List<Any> = classes.mapNotNull { it.objectInstance }

    /**
     * The element type widens to Any because nested classes need not be subtypes of T.
     */
    public fun nested(): KlassSubIndex<Any> = classes.flatMap { it.nestedClasses }.toIndex()

    public fun sealed(): KlassSubIndex<T> = filter { it.isSealed }

    public fun abstract(): KlassSubIndex<T> = filter { it.isAbstract }

    public fun members(): List<KCallable<*>> = classes.flatMap { it.members }

    public fun companionObjects(): List<Any> = classes.mapNotNull { it.companionObjectInstance }

    /**
     * Classes without a qualified name, such as anonymous ones, are skipped, so the list can be
     * shorter than the index.
     */
    public fun qualifiedNames(): List<String> = classes.mapNotNull { it.qualifiedName }

    public fun simpleNames(): List<String> = classes.mapNotNull { it.simpleName }
}

public fun <T: Any> List<KClass<out T>>.toIndex(): KlassSubIndex<T> {
    // Converting to a set drops duplicate classes.
    return KlassSubIndex(this.toSet())
}

public fun <T: Any> Set<KClass<out T>>.toIndex(): KlassSubIndex<T> {
    return KlassSubIndex(this)
}
