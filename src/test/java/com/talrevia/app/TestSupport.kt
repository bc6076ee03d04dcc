package com.talrevia.app

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

/** The JavaScript side's promise: remembers how the call was settled. */
class RecordingPromise : Promise {
  @Volatile var settled = false
  var value: Any? = null
  var code: String? = null

  /** The resolved map, as JavaScript would read it. */
  val map: Map<String, Any?> get() = (value as ReadableMap).toHashMap()

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    settled = true
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

fun jsMap(vararg entries: Pair<String, Any?>) = JavaOnlyMap.from(mapOf(*entries))

/** Calls a promise method the way JavaScript does, then lets the host run for a while. */
fun Host.call(ms: Long = 50, method: (Promise) -> Unit) = RecordingPromise().also {
  method(it)
  pump(ms)
}

/** Calls a promise method and lets the host run until the promise is settled. */
fun Host.await(method: (Promise) -> Unit) = RecordingPromise().also {
  method(it)
  pumpUntil { it.settled }
}

/** Lets the host run until the condition holds, for five seconds at most. */
fun Host.pumpUntil(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 5000
  while (!condition() && System.currentTimeMillis() < end) pump(20)
}
