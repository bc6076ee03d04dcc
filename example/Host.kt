/*
 * The host around the app under Robolectric: it launches MainApplication and MainActivity, mounts
 * TalreViaPreviewView into the root view as a render would, and does what the user, the OS and the
 * devices do: grants permissions, runs the main thread in step with the clock, puts a picture
 * before the camera, feeds the microphone from a WAV file, offers a speech recognition service
 * that hears text, initialises the TTS engine with the device locale and lets the media player
 * play any file.
 */
package com.talrevia.app

import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioRecord
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.SceneCamera
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import java.time.Duration
import java.util.Locale
import java.util.WeakHashMap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

class Host(scene: Bitmap? = null, microphonePcm: ByteArray = ByteArray(0), recognitionService: Boolean = true) {
  private val launched = Robolectric.buildActivity(MainActivity::class.java)
  val activity: MainActivity = launched.get()
  val reactNativeHost: ReactNativeHost
  val context: ReactContext
  /** The mounted TalreViaPreviewView, if any. */
  var mounted: View? = null
    private set
  private var textToSpeech: TextToSpeech? = null

  init {
    SceneCamera.setScene(scene)
    feedMicrophone(microphonePcm)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(PLAYED_FILE_MS, 0) }
    launched.setup()
    if (recognitionService) offerRecognitionService()
    reactNativeHost = (activity.application as ReactApplication).reactNativeHost
    context = reactNativeHost.reactInstanceManager.currentReactContext
    mount()
  }

  fun <T> module(name: String): T {
    @Suppress("UNCHECKED_CAST")
    return context.getNativeModule(name) as T
  }

  fun grant(permission: String) {
    shadowOf(activity.application).grantPermissions(
      if ('.' in permission) permission else "android.permission.$permission",
    )
  }

  /** Mounts TalreViaPreviewView to fill the root view, as a render of the component would. */
  fun mount(): View {
    val viewManager = previewViewManager()
    val view = viewManager.createView(ThemedReactContext(context as ReactApplicationContext, activity))
    rootView().addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    mounted = view
    pump(50)
    return view
  }

  fun unmount() {
    val view = mounted ?: return
    rootView().removeView(view)
    previewViewManager().onDropViewInstance(view)
    mounted = null
    pump(50)
  }

  /** A speech recognition service is installed on the device. */
  fun offerRecognitionService() {
    val service = ComponentName("com.talrevia.host", "RecognitionService")
    shadowOf(activity.packageManager).addServiceIfNotPresent(service)
    shadowOf(activity.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
  }

  /** The recognition service hears text; hearing nothing ends in a speech timeout. */
  fun hear(text: String) {
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    if (text.isEmpty()) {
      recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
    } else {
      val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
      recognizer.triggerOnPartialResults(results)
      recognizer.triggerOnEndOfSpeech()
      recognizer.triggerOnResults(results)
    }
    pump(20)
  }

  /** Runs the main thread for this long, its clock in step with the wall clock. */
  fun pump(ms: Long) {
    val start = System.currentTimeMillis()
    var ran = 0L
    do {
      Thread.sleep(5)
      val step = minOf(ms, System.currentTimeMillis() - start) - ran
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      ran += step
      initialiseTextToSpeech()
    } while (ran < ms)
  }

  /** The app closes: the activity is destroyed and the React host torn down. */
  fun tearDown() {
    launched.pause().stop().destroy()
    reactNativeHost.clear()
    pump(20)
  }

  /** A new TTS engine binds, knows the device locale and reports a successful init. */
  private fun initialiseTextToSpeech() {
    val engine = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
    if (engine === textToSpeech) return
    textToSpeech = engine
    ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
    shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
  }

  private fun rootView(): ViewGroup = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

  @Suppress("UNCHECKED_CAST")
  private fun previewViewManager() =
    reactNativeHost.reactInstanceManager.getViewManager(TalreViaPreviewViewManager.VIEW_NAME) as ViewManager<View>

  /** Each recording hears the PCM from its start, then silence, at 16 kHz mono 16-bit pace. */
  private fun feedMicrophone(pcm: ByteArray) {
    val heard = WeakHashMap<AudioRecord, Int>()
    ShadowAudioRecord.setSourceProvider { recorder ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
          Thread.sleep(sizeInBytes / BYTES_PER_MS)
          val position = synchronized(heard) { heard.getOrDefault(recorder, 0).also { heard[recorder] = it + sizeInBytes } }
          for (index in 0 until sizeInBytes) {
            audioData[offsetInBytes + index] = pcm.getOrElse(position + index) { 0 }
          }
          return sizeInBytes
        }
      }
    }
  }

  companion object {
    private const val BYTES_PER_MS = 32L
    private const val PLAYED_FILE_MS = 1000
  }
}
