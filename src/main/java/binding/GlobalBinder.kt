/*
 * Exposes Kotlin values to a J2V8 runtime: setGlobal stores primitives directly and wraps any
 * other object in a V8Object whose functions forward to that object's public methods, and
 * registerClass installs a global function that builds and wraps a new instance on each call.
 */
package binding

import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object

/**
 * Makes Kotlin objects and classes reachable from scripts. Must run on the runtime's thread.
 */
object GlobalBinder {
    /**
     * A String, Int, Double or Boolean becomes that value; any other target becomes an object
     * whose functions call the target's public methods.
     */
    fun setGlobal(name: String, target: Any, v8: V8) {
        when (target) {
            is String -> v8.add(name, target)
            is Int -> v8.add(name, target)
            is Double -> v8.add(name, target)
            is Boolean -> v8.add(name, target)
            else -> {
                val obj = wrap(target, v8)
                v8.add(name, obj)
                // The global keeps its own reference, so the Java handle is released here and the
                // runtime's handle count does not grow.
                obj.release()
            }
        }
    }

    /**
     * `new Name(a, b)` makes an instance through the public constructor with that many
     * parameters, wrapped as setGlobal wraps an object.
     */
    fun registerClass(name: String, clazz: Class<*>, v8: V8) {
        v8.registerJavaMethod(JavaCallback { _, args ->
            val params = Array<Any?>(args.length()) { args[it] }
            // Matches on argument count only, so new Counter(2) finds Counter(Int); a count that
            // no constructor has throws NoSuchElementException.
            val constructor = clazz.constructors.first { it.parameterCount == params.size }
            wrap(constructor.newInstance(*params), v8)
        }, name)
    }

    private fun wrap(target: Any, v8: V8): V8Object {
        val obj = V8Object(v8)
        for (method in target.javaClass.methods) {
            obj.registerJavaMethod(target, method.name, method.name, method.parameterTypes)
        }
        return obj
    }
}
