/*
 * Finds Abstract Factory, Factory Method, Decorator and Strategy patterns rooted at each drawn
 * interface or abstract class. find() runs the three checks on every such type. Each check reads
 * subtype, has and creates edges from the relations of all read types, so its evidence may lie
 * outside the drawn set. pattern() then gives roles to drawn types only, and a pattern with fewer
 * than two drawn role-holders is dropped.
 */
package com.altatix.diagram.classes

import com.altatix.client.response.ClassPattern

/**
 * Finds the Abstract Factory, Factory Method, Decorator and Strategy patterns whose abstract type
 * is drawn, from the relations of all read types; roles are given to the drawn types only.
 */
internal class Patterns(
    private val drawn: Set<Type>,
    private val types: List<Type>,
    private val relations: List<Relation>,
) {
    fun find(): List<ClassPattern> =
        drawn.filter { it.isAbstract }.flatMap { listOfNotNull(factory(it), decorator(it), strategy(it)) }
            .filter { it.roles.size >= 2 }

    /** An abstract type whose abstract methods return abstract products that its subtypes create. */
    private fun factory(creator: Type): ClassPattern? {
        // Only abstract functions count. The product is the first capitalised word of the return
        // type, so `Shape?` gives Shape but `List<Shape>` gives List. It must name an abstract
        // read type other than the creator.
        val methods = creator.members.filter { it.isFunction && it.isAbstract }.mapNotNull { m ->
            val product = m.returns?.let { TYPE.find(it)?.value }?.let { named(creator, it) }
            product?.takeIf { it.isAbstract && it != creator }?.let { m.signature.substringBefore('(') to it }
        }
        if (methods.isEmpty()) return null
        val products = methods.map { it.second }.distinct()
        // A concrete subtype of the creator counts only if it creates some subtype of a product.
        // relate() makes no creates edges to abstract types or objects, so products are matched
        // through their subtypes.
        val made = subtypes(creator).filter { !it.isAbstract }
            .associateWith { c -> products.flatMap { p -> subtypes(p).filter { related(c, it, "creates") } } }
            .filterValues { it.isNotEmpty() }
        if (made.isEmpty()) return null
        val madeNames = names(made.values.flatten().distinct())
        // Two or more distinct products make an Abstract Factory. A single product, even one
        // returned by several methods, makes a Factory Method named after the first method.
        if (products.size >= 2) {
            return pattern(
                "Abstract Factory",
                "${creator.name} declares ${methods.joinToString { "${it.first}() for a ${it.second.name}" }}; " +
                    "${names(made.keys)} ${verb(made.keys, "implement")} them and create $madeNames.",
                creator to "Abstract factory", made.keys to "Concrete factory", products to "Abstract product",
                made.values.flatten() to "Concrete product",
            )
        }
        return pattern(
            "Factory Method",
            "${creator.name} declares the factory method ${methods.first().first}() returning a ${products.single().name}; " +
                "${names(made.keys)} ${verb(made.keys, "override")} it and create $madeNames.",
            creator to "Creator", made.keys to "Concrete creator", products to "Product",
            made.values.flatten() to "Concrete product",
        )
    }

    /** Subtypes of an abstract component that also hold one directly, to wrap it. */
    private fun decorator(component: Type): ClassPattern? {
        // A decorator must hold the component directly. A `List<Component>` field gives a has edge
        // but puts List in held, so a composite that holds a list is not taken for a decorator.
        val decorators = subtypes(component).filter { related(it, component, "has") && component.name in it.held }
        if (decorators.isEmpty()) return null
        val plain = subtypes(component).filter { it !in decorators }
        return pattern(
            "Decorator",
            "${names(decorators)} ${if (decorators.size == 1) "is a" else "are each a"} ${component.name} and " +
                "hold${if (decorators.size == 1) "s" else ""} another ${component.name} to wrap" +
                if (plain.isEmpty()) "." else "; ${names(plain)} ${if (plain.size == 1) "is a" else "are"} plain ${component.name}.",
            component to "Component", decorators to "Decorator",
            decorators.filter { it.isAbstract }.flatMap { subtypes(it) } to "Concrete decorator", plain to "Concrete component",
        )
    }

    /** An abstract type with two or more implementations, held by a type that is not one of them. */
    private fun strategy(strategy: Type): ClassPattern? {
        val subtypes = subtypes(strategy)
        val concrete = subtypes.filter { !it.isAbstract }
        // If any subtype holds the abstract type, the hierarchy is left to the decorator check.
        if (concrete.size < 2 || subtypes.any { related(it, strategy, "has") }) return null
        val contexts = relations.filter { it.kind == "has" && it.to == strategy && it.from !in subtypes }.map { it.from }.distinct()
        if (contexts.isEmpty()) return null
        return pattern(
            "Strategy",
            "${names(contexts)} hold${if (contexts.size == 1) "s" else ""} a ${strategy.name}, which " +
                "${concrete.size} classes implement (${names(concrete)}); the one held decides the behaviour.",
            contexts to "Context", strategy to "Strategy", concrete to "Concrete strategy",
        )
    }

    /** The pattern with each drawn type's first role; [roles] pairs a type or a collection of types with a role. */
    private fun pattern(name: String, evidence: String, vararg roles: Pair<Any, String>): ClassPattern {
        val map = LinkedHashMap<String, String>()
        for ((who, role) in roles) {
            // Each vararg entry is one Type or a collection of them. putIfAbsent keeps a type's
            // first role, so a type that fits two roles keeps the one listed earlier in the call.
            val list = if (who is Type) listOf(who) else (who as Collection<*>).filterIsInstance<Type>()
            list.filter { it in drawn }.forEach { map.putIfAbsent(it.id, role) }
        }
        return ClassPattern(name, evidence, map)
    }

    /**
     * Direct subtypes only: a class reaching the type through another class is not counted.
     */
    private fun subtypes(t: Type) =
        relations.filter { it.to == t && (it.kind == "extends" || it.kind == "implements") }.map { it.from }.distinct()

    private fun related(from: Type, to: Type, kind: String) = relations.any { it.from == from && it.to == to && it.kind == kind }

    /**
     * A type of the same package is preferred, else the first read one. The result is null when no
     * read type has the name.
     */
    private fun named(from: Type, name: String) =
        types.filter { it.name == name }.let { found -> found.firstOrNull { it.pkg == from.pkg } ?: found.firstOrNull() }

    private fun verb(list: Collection<Type>, verb: String) = if (list.size == 1) "${verb}s" else verb

    /**
     * For example, six types give `A, B, C, D and 2 more`.
     */
    private fun names(list: Collection<Type>) = list.take(4).joinToString { it.name } + if (list.size > 4) " and ${list.size - 4} more" else ""

    private companion object {
        val TYPE = Regex("""\b[A-Z]\w*""")
    }
}
