/*
 * The start: plays TalreVia's JavaScript side under Robolectric, with Host doing the user's, the
 * OS's and the devices' part. It launches the app, mounts TalreViaPreviewView, then runs a calls
 * file, one line a call: `Module.method [json arguments]`, the promise appended where the method
 * takes one. It prints each value returned or resolved, each rejection and each event that
 * reaches JavaScript, and tears the host down at the end.
 * Host lines: grant PERMISSION, wait MS, mount, unmount, hear TEXT (hearing nothing is a speech
 * timeout), pose JSON (the people in the scene: a list of [x, y, visibility] landmarks a person).
 * Options: -Dcalls=FILE, -Dscene=PICTURE (black when none), -Dmic=WAV (silence when none).
 */
package com.talrevia.app

import android.graphics.BitmapFactory
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Optional
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val host = Host(
      scene = System.getProperty("scene")?.let { BitmapFactory.decodeFile(it) },
      microphonePcm = System.getProperty("mic")?.let { File(it).readBytes().drop(44).toByteArray() } ?: ByteArray(0),
    )
    host.context.addJSEventListener { name, data -> println("event $name ${json(data)}") }
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val (word, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
      when (word) {
        "grant" -> host.grant(rest)
        "wait" -> host.pump(rest.toLong())
        "mount" -> host.mount()
        "unmount" -> host.unmount()
        "hear" -> host.hear(rest)
        "pose" -> PoseLandmarker.placePoses(poses(JSONArray(rest)))
        else -> call(host, word, JSONArray(rest.ifEmpty { "[]" }))
      }
      host.pump(20)
    }
    host.tearDown()
  }

  private fun call(host: Host, target: String, arguments: JSONArray) {
    val (moduleName, methodName) = target.split(".")
    val module = host.module<Any>(moduleName)
    val method = module.javaClass.methods.single { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
    val values = method.parameterTypes.mapIndexed { index, type ->
      when {
        type == Promise::class.java -> PrintedPromise(target)
        arguments.isNull(index) -> null
        type == ReadableMap::class.java -> arguments.getJSONObject(index).let { map ->
          JavaOnlyMap.from(map.keys().asSequence().associateWith { key -> map.get(key).takeUnless { it == JSONObject.NULL } })
        }
        type == Double::class.javaPrimitiveType -> arguments.getDouble(index)
        type == Boolean::class.javaPrimitiveType -> arguments.getBoolean(index)
        else -> arguments.getString(index)
      }
    }
    try {
      val returned = method.invoke(module, *values.toTypedArray())
      if (method.getAnnotation(ReactMethod::class.java).isBlockingSynchronousMethod) println("$target = ${json(returned)}")
    } catch (error: InvocationTargetException) {
      println("$target threw ${error.cause}")
    }
  }

  private fun poses(people: JSONArray) = (0 until people.length()).map { person ->
    val points = people.getJSONArray(person)
    (0 until points.length()).map { index ->
      val point = points.getJSONArray(index)
      val visibility = Optional.of(point.getDouble(2).toFloat())
      NormalizedLandmark.create(point.getDouble(0).toFloat(), point.getDouble(1).toFloat(), 0f, visibility, visibility)
    }
  }

  private class PrintedPromise(private val call: String) : Promise {
    override fun resolve(value: Any?) = println("$call -> ${json(value)}")

    override fun reject(code: String, message: String?) = println("$call !! $code: $message")

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  private companion object {
    /** JSON of a value, with long strings (base64 audio) cut short. */
    fun json(value: Any?): String = when (value) {
      is ReadableMap -> JSONObject(
        value.toHashMap().mapValues { (_, item) -> if (item is String && item.length > 48) "${item.take(16)}…(${item.length} chars)" else item },
      ).toString()
      is String -> JSONObject.quote(value)
      else -> value.toString()
    }
  }
}
