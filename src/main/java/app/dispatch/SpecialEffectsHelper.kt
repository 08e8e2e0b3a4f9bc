/*
 * Holds stateless static helpers for Java callers. They cover a visibility applier that detaches,
 * shows or hides a view in a container by a state ordinal, a tile pattern test over grid
 * coordinates, small hash combiners, string and StringBuilder joiners, HTTP request builders, and
 * wrappers that call into composer and slot objects in a fixed order. Each result depends only on
 * the arguments and the objects passed in.
 */
package app.dispatch

import android.util.Log
import android.view.View
import android.view.ViewGroup
import D3.c_2
import checks.ArgumentChecks
import enums.IntEnums
import functions.ValueAction
import graphics.TrustColor
import nodes.SlotEntry
import runtime.ScopeHolder
import s0.p_2
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.http.Url
import io.ktor.http.takeFrom

object SpecialEffectsHelper {

    /**
     * Maps the raw state through IntEnums.ordinal. Ordinal 0 detaches the view from any parent, 1
     * adds it to the container if it has no ViewGroup parent and makes it VISIBLE, 2 sets GONE and
     * 3 sets INVISIBLE; other ordinals change nothing. Log level 2 is VERBOSE, so the messages
     * appear only when verbose logging is on for the tag.
     */
    @JvmStatic
    fun applyVisibilityState(state: Int, view: View, container: ViewGroup) {
        val state = IntEnums.ordinal(state)
        if (state != 0) {
            if (state != 1) {
                if (state != 2) {
                    if (state == 3) {
                        if (Log.isLoggable("FragmentManager", 2)) {
                            Log.v("FragmentManager",
                                    "SpecialEffectsController: Setting view $view to INVISIBLE")
                        }
                        view.setVisibility(4)
                    }
                } else {
                    if (Log.isLoggable("FragmentManager", 2)) {
                        Log.v("FragmentManager",
                                "SpecialEffectsController: Setting view $view to GONE")
                    }
                    view.setVisibility(8)
                }
            } else {
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager",
                            "SpecialEffectsController: Setting view $view to VISIBLE")
                }
                // The view is added only when it has no ViewGroup parent, because addView throws
                // for a child that already has a parent.
                if (view.getParent() as? ViewGroup == null) {
                    if (Log.isLoggable("FragmentManager", 2)) {
                        Log.v("FragmentManager",
                                "SpecialEffectsController: Adding view $view to Container $container")
                    }
                    container.addView(view)
                }
                view.setVisibility(0)
            }
        } else {
            val parent = view.getParent() as? ViewGroup?
            if (parent != null) {
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager",
                            "SpecialEffectsController: Removing view $view from container $parent")
                }
                parent.removeView(view)
            }
        }
    }

    /**
     * Tests whether cell (x, y) matches pattern 1 to 7; any other number uses the last formula.
     * For example, pattern 5 at (3, 4) gives 3/2 = 1 and 4/3 = 1, an even sum of 2, so true.
     * Pattern 7 at (2, 2) gives 4 % 6 = 4, which is not below 3, so false.
     */
    @JvmStatic
    fun checkTilePattern(pattern: Int, x: Int, y: Int): Boolean {
        return when (pattern) {
            1 -> ((x + y) and 1) == 0
            2 -> (x and 1) == 0
            3 -> y % 3 == 0
            4 -> (x + y) % 3 == 0
            5 -> (x / 2 + y / 3) % 2 == 0
            6 -> x * y % 6 == 0
            7 -> x * y % 6 < 3
            else -> ((x * y % 3 + (x + y)) and 1) == 0
        }
    }

    /**
     * Adds the key's hash to insertedCount and multiplies by decomposedCount, wrapping on Int
     * overflow. With the int variant, 5, 2 and 3 give (5 + 2) * 3 = 21.
     */
    @JvmStatic
    fun combineHashFloat(key: Float, insertedCount: Int, decomposedCount: Int): Int {
        return (key.hashCode() + insertedCount) * decomposedCount
    }

    @JvmStatic
    fun combineHashInt(key: Int, insertedCount: Int, decomposedCount: Int): Int {
        return (key + insertedCount) * decomposedCount
    }

    /**
     * Here the roles differ: the Long's hash, its high and low 32 bits XORed, is added to key and
     * then multiplied by insertedCount.
     */
    @JvmStatic
    fun combineHashLong(key: Int, insertedCount: Int, decomposedCount: Long): Int {
        return (decomposedCount.hashCode() + key) * insertedCount
    }

    /**
     * A Boolean hashes to 1231 for true and 1237 for false, so true, 0, 2 gives 2462.
     */
    @JvmStatic
    fun combineHashBoolean(key: Boolean, insertedCount: Int, decomposedCount: Int): Int {
        return (key.hashCode() + insertedCount) * decomposedCount
    }

    /**
     * The URL is set before the block runs, so the block can still change it or anything else on
     * the builder.
     */
    @JvmStatic
    fun buildHttpRequest(urlString: String, block: ValueAction<HttpRequestBuilder>): HttpRequestBuilder {
        val builder = HttpRequestBuilder().apply {
            url(urlString)
        }
        block.invoke(builder)
        return builder
    }

    @JvmStatic
    fun newClassCastException(value: Any?): ClassCastException {
        value!!::class.java
        return ClassCastException()
    }

    @JvmStatic
    fun concatStringLong(prefix: String, value: Long): String {
        return StringBuilder(prefix).append(value).toString()
    }

    @JvmStatic
    fun concatStringLongString(prefix: String, value: Long, suffix: String): String {
        return StringBuilder(prefix).append(value).append(suffix).toString()
    }

    @JvmStatic
    fun concatStrings(left: String, right: String): String {
        return left + right
    }

    @JvmStatic
    fun concatStrings3(a: String, b: String, c: String): String {
        return a + b + c
    }

    /**
     * The append helpers change the builder passed in and return a snapshot string; the builder
     * keeps the appended text for later calls.
     */
    @JvmStatic
    fun appendFloatChar(sb: StringBuilder, value: Float, separator: Char): String {
        sb.append(value)
        sb.append(separator)
        return sb.toString()
    }

    @JvmStatic
    fun appendIntChar(sb: StringBuilder, value: Int, separator: Char): String {
        sb.append(value)
        sb.append(separator)
        return sb.toString()
    }

    @JvmStatic
    fun appendStrings(sb: StringBuilder, left: String, right: String): String {
        sb.append(left)
        sb.append(right)
        return sb.toString()
    }

    /**
     * Returns the builder rather than a string, so callers can keep appending to it.
     */
    @JvmStatic
    fun newStringBuilder3(a: String, b: String, c: String): StringBuilder {
        val sb = StringBuilder(a)
        sb.append(b)
        sb.append(c)
        return sb
    }

    @JvmStatic
    fun attachObserver(
        coroutineContext: c_2,
        composer: p_2
    ): ScopeHolder {
        val holder = ScopeHolder(coroutineContext)
        composer.g0(holder)
        return holder
    }

    @JvmStatic
    fun checkAllNonNegative(prefix: Int, suffix: Int, padColor: Int,
                            layoutDirection: Int, numberType: Int) {
        ArgumentChecks.check(prefix)
        ArgumentChecks.check(suffix)
        ArgumentChecks.check(padColor)
        ArgumentChecks.check(layoutDirection)
        ArgumentChecks.check(numberType)
    }

    @JvmStatic
    fun setupAndAdd(state: Int, composer: p_2,
                    bundle: Int, factory: SlotEntry) {
        composer.g0(state)
        composer.b(bundle, factory)
    }

    /**
     * The description is appended as Any?, so a null result is written as the text null.
     */
    @JvmStatic
    fun appendLongValue(value: Long, sb: StringBuilder, suffix: String) {
        sb.append(TrustColor.describe(value) as Any?)
        sb.append(suffix)
    }

    /**
     * Reset runs before seek, so the seek to info acts on the slots as reset left them.
     */
    @JvmStatic
    fun resetAndSeek(manager: ComposeSlotHolder, info: Long) {
        manager.slots().reset()
        manager.seek(info)
    }

    @JvmStatic
    fun takeFromUrl(builder: HttpRequestBuilder, url: Url, block: ValueAction<HttpRequestBuilder>, result: HttpRequestBuilder) {
        builder.url.takeFrom(url)
        block.invoke(result)
    }

    @JvmStatic
    fun joinStrings3(a: String, b: String, c: String): String {
        val sb = StringBuilder(a)
        sb.append(b)
        sb.append(c)
        return sb.toString()
    }

    /**
     * Unknown states such as 0 return the four-letter string null, not a null reference.
     */
    @JvmStatic
    fun measuringStateName(state: Int): String {
        return when (state) {
            1 -> "Measuring"
            2 -> "LookaheadMeasuring"
            3 -> "LayingOut"
            4 -> "LookaheadLayingOut"
            5 -> "Idle"
            else -> "null"
        }
    }
}
