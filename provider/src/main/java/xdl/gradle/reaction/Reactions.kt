/*
 * Connects evaluated definitions to reaction code. scan reads BindReaction annotations off carrier
 * classes and files each reaction under its facade type's name, with the context class taken from
 * its Reaction type arguments. For each record of a definition, ReactionDispatcher keeps the
 * bindings whose context class accepts the given context. It builds a facade over an
 * EffectiveValueNode through the facade's static from method and calls a new reaction with it.
 * EffectiveValueNode exposes the record's fields and values by casting what evaluation stored.
 */
package xdl.gradle.reaction

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.util.Optional
import java.util.function.Function
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdl.BindReaction
import org.gradle.api.xdl.ConfigurationNode
import org.gradle.api.xdl.Reaction
import org.gradle.api.xdl.RootFacade
import xdl.eval.EffectiveDefinition
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveValue
import xdl.eval.QName

/** A reaction class, with the context type it reacts in. */
class ReactionBinding(val reaction: Class<*>, val context: Class<*>)

/** The reactions bound by carriers, by the type QName of their facade. */
class ReactionRegistry(private val bindings: Map<QName, List<ReactionBinding>>) {
    fun forType(type: QName): List<ReactionBinding> = bindings[type].orEmpty()

    companion object {
        fun scan(vararg carriers: Class<*>): ReactionRegistry {
            val bindings = LinkedHashMap<QName, MutableList<ReactionBinding>>()
            for (carrier in carriers) {
                for (bind in carrier.getAnnotationsByType(BindReaction::class.java)) {
                    val reaction = bind.value.java
                    // Only interfaces that the reaction class itself declares are searched. The
                    // first type argument is the facade class and the second the context class.
                    val arguments = reaction.genericInterfaces.filterIsInstance<ParameterizedType>()
                        .firstOrNull { it.rawType == Reaction::class.java }?.actualTypeArguments
                        ?: throw IllegalStateException("${reaction.name} bound by ${carrier.name} does not implement Reaction")
                    val facade = arguments[0] as Class<*>
                    // Keyed by the facade's class name, so forType finds it only when a record's
                    // type QName has the same dotted parts.
                    bindings.getOrPut(QName(facade.name)) { ArrayList() } += ReactionBinding(reaction, arguments[1] as Class<*>)
                }
            }
            return ReactionRegistry(bindings)
        }
    }
}

/** Makes facades through the facade interface's static `from(ConfigurationNode, ProviderFactory)`. */
class ReflectiveFacadeBinder(private val providers: ProviderFactory, private val loader: ClassLoader) {
    /**
     * Loads and initializes the class named by the type's dotted name, then calls the static
     * method with a null receiver.
     */
    fun bind(type: QName, node: ConfigurationNode): Any =
        Class.forName(type.toString(), true, loader)
            .getMethod("from", ConfigurationNode::class.java, ProviderFactory::class.java)
            .invoke(null, node, providers)
}

/** Runs, for each activation of a definition, the reactions of its type that react in the context's kind. */
class ReactionDispatcher(
    private val reactions: ReactionRegistry,
    private val binder: ReflectiveFacadeBinder,
    private val unhandled: (QName, Any) -> Unit,
) {
    @Suppress("UNCHECKED_CAST")
    fun dispatch(context: Any, definition: EffectiveDefinition) {
        for (record in definition.records) {
            // A record with no matching binding goes to unhandled, and the loop moves on to the
            // next record.
            val bindings = reactions.forType(record.type).filter { it.context.isInstance(context) }
            if (bindings.isEmpty()) unhandled(record.type, context)
            for (binding in bindings) {
                try {
                    // Each binding gets its own facade and a new reaction made through its
                    // no-argument constructor.
                    val facade = binder.bind(record.type, EffectiveValueNode(record))
                    val reaction = binding.reaction.getDeclaredConstructor().newInstance() as Reaction<RootFacade, Any>
                    reaction.react(facade as RootFacade, context)
                } catch (e: InvocationTargetException) {
                    // Reflective calls wrap exceptions thrown inside from or the constructor;
                    // rethrowing the target surfaces the original exception.
                    throw e.targetException
                }
            }
        }
    }
}

/** A [ConfigurationNode] over an evaluated value. */
class EffectiveValueNode(private val value: EffectiveValue) : ConfigurationNode {
    /**
     * The branch of a top-level record is its type's simple name.
     */
    constructor(record: EffectiveRecord) : this(EffectiveValue(record.type.simpleName, record))

    override fun field(name: String): ConfigurationNode =
        findField(name).orElseThrow { IllegalStateException("no field '$name' in ${value.branch}") }

    /**
     * Empty for a missing field, including one left out by evaluation, or when the value is not a
     * record.
     */
    override fun findField(name: String): Optional<ConfigurationNode> =
        Optional.ofNullable((value.value as? EffectiveRecord)?.fields?.get(name)?.let { EffectiveValueNode(it) })

    /**
     * Throws ClassCastException when the value is of another kind; asBool and asList cast the same
     * way.
     */
    override fun asString(): String = value.value as String

    override fun asBool(): Boolean = value.value as Boolean

    @Suppress("UNCHECKED_CAST")
    override fun <T> asList(item: Function<ConfigurationNode, T>): List<T> =
        (value.value as List<EffectiveValue>).map { item.apply(EffectiveValueNode(it)) }

    override fun resolvedBranch(): String = value.branch
}
