/*
 * Keeps a coroutine context as a chain of nodes, each holding one element and the context that
 * came before it. Lookup and removal walk from the rightmost element toward the left end. Fold
 * recurses to the left end first, so the operation sees elements in the order they were added.
 * Equality first compares element counts, then looks up each element of one chain in the other.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Sequential composition of two contexts. [element] is the rightmost
 * element; [left] carries the ones that appeared before it.
 */
internal class CombinedContext(
    @JvmField val element: Element,
    @JvmField val left: CoroutineContext,
) : CoroutineContext, Serializable {

    /**
     * Loops over nested nodes instead of recursing, checking each node's own element first. The
     * node's left end is a context that is not a CombinedContext, so the final lookup goes to that
     * context's own get.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        var cur: CombinedContext = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Recursing into left before applying the operation to element means that for a chain built as
     * A then B then C, the operation receives A, then B, then C.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: Key<*>): CoroutineContext {
        // If the key matches this node's element, dropping the node leaves exactly left.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // If left is unchanged, the key was absent everywhere, so the same instance is
            // returned without allocating.
            newLeft === left -> this
            // A single remaining element is returned on its own rather than paired with
            // EmptyCoroutineContext.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    /**
     * Equal counts plus every element of this found in other means both chains hold the same
     * elements, whatever their nesting order.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() &&
        other.containsAll(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
        "[" + fold("") { acc, e -> if (acc.isEmpty()) e.toString() else "$acc, $e" } + "]"

    /**
     * Starts at 2: one for this node's element and one for the left end that stops the loop. Each
     * further nested node adds one, so C over B over A counts 3.
     */
    private fun size(): Int {
        var count = 2
        var cur: CoroutineContext = this
        while (true) {
            val next = (cur as CombinedContext).left
            if (next is CombinedContext) {
                count++
                cur = next
            } else {
                return count
            }
        }
    }

    private fun containsAll(other: CombinedContext): Boolean {
        // Walks [other]'s elements and looks each one up in `this`.
        var cur: CombinedContext = other
        while (true) {
            if (this[cur.element.key] != cur.element) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The left end is cast to Element and checked the same way as the nodes.
                return get((next as Element).key) == next
            }
        }
    }
}
