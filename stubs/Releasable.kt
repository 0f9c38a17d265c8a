/*
 * Stand-in for the close() that J2V8 gained after 4.8.0: J2V8 4.8.0, the last build for desktop
 * Linux, names it release(). It is in package app.jsbridge so that the existing calls resolve.
 */
package app.jsbridge

import com.eclipsesource.v8.Releasable

fun Releasable.close() = release()
