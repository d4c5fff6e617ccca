package app.context

import app.compat.SuppressedExceptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Checks lookup, minusKey, equality, fold and toString of the app's CombinedContext.
 */
class CombinedContextTest {
    private data class Name(val value: String) : AbstractCoroutineContextElement(Name) {
        companion object Key : CoroutineContext.Key<Name>
    }

    private data class Id(val value: Int) : AbstractCoroutineContextElement(Id) {
        companion object Key : CoroutineContext.Key<Id>
    }

    private data class Tag(val value: String) : AbstractCoroutineContextElement(Tag) {
        companion object Key : CoroutineContext.Key<Tag>
    }

    /**
     * Here the first argument is the element and the second the left part, so Id(2) sits outside
     * and shadows the inner Id(1).
     */
    private val context = CombinedContext(Id(2), CombinedContext(Id(1), Name("a")))

    @Test
    fun theRightmostElementWinsAndMissingKeysGiveNull() {
        assertEquals(Id(2), context[Id])
        assertEquals(Name("a"), context[Name])
        assertEquals(null, context[Tag])
    }

    @Test
    fun minusKeyKeepsTheSameInstanceOrTheLoneElement() {
        // Removing an absent key must give back the very same instance.
        assertSame(context, context.minusKey(Tag))
        val pair = CombinedContext(Id(1), Name("a"))
        // Removing one of two elements gives that lone remaining element, not a one-element
        // CombinedContext.
        assertSame(pair.element, pair.minusKey(Name))
        assertSame(pair.left, pair.minusKey(Id))
        assertEquals(CombinedContext(Id(1), Name("a")), context.minusKey(Id))
        assertEquals(EmptyCoroutineContext, pair.minusKey(Id).minusKey(Name))
    }

    @Test
    fun equalsIgnoresOrderAndFoldToStringKeepIt() {
        val abc = CombinedContext(Tag("t"), CombinedContext(Id(1), Name("a")))
        val cba = CombinedContext(Name("a"), CombinedContext(Id(1), Tag("t")))
        // Equality goes by the set of elements, so abc and cba are equal and must hash alike. Fold
        // and toString still follow the left-to-right order a, 1, t.
        assertEquals(abc, cba)
        assertEquals(abc.hashCode(), cba.hashCode())
        assertNotEquals(abc, CombinedContext(Id(1), Name("a")))
        // The same keys with a different Id value are not equal.
        assertNotEquals(abc, CombinedContext(Tag("t"), CombinedContext(Id(2), Name("a"))))
        assertEquals(listOf("a", 1, "t"), abc.fold(listOf<Any>()) { acc, e ->
            acc + when (e) { is Name -> e.value; is Id -> e.value; else -> (e as Tag).value }
        })
        assertEquals("[Name(value=a), Id(value=1), Tag(value=t)]", abc.toString())
    }

    @Test
    fun addSuppressedIsFound() {
        val error = IllegalStateException("outer")
        val inner = RuntimeException("inner")
        // The reflective call must leave inner as the only suppressed exception.
        SuppressedExceptions.addSuppressedMethod.invoke(error, inner)
        assertSame(inner, error.suppressed.single())
    }
}
