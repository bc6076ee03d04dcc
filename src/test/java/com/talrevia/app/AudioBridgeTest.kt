/*
 * Drives AIAudioBridgeModule through Host. Each test calls launch with the microphone PCM it needs
 * and says whether a recognition service exists, then logs every event sent to JavaScript as a
 * name and a map. Host acts for the user and the devices: it grants permissions, hears text, lets
 * the TTS engine report init while it pumps, and reads the fed PCM at real-time pace. Durations
 * asserted here are therefore wall-clock values with slack. A promise with a null code means it
 * resolved.
 */
package com.talrevia.app

import android.media.AudioManager
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AudioBridgeTest {
  private lateinit var host: Host
  private lateinit var audio: AIAudioBridgeModule
  /**
   * Pumping appends to this list while pumpUntil conditions read it. Copy-on-write iteration works
   * on a fixed snapshot, so a read never trips over an append.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

  private fun launch(pcm: ByteArray = ByteArray(0), recognitionService: Boolean = true) {
    host = Host(microphonePcm = pcm, recognitionService = recognitionService)
    audio = host.module(AIAudioBridgeModule.MODULE_NAME)
    host.context.addJSEventListener { name, data -> events += name to (data as ReadableMap).toHashMap() }
  }

  @After
  fun close() = host.tearDown()

  /**
   * The "state" field of each event with this name, in the order the events were sent.
   */
  private fun states(name: String) = events.filter { it.first == name }.map { it.second["state"] }

  /** 16-bit PCM in 20 ms chunks: for each (chunks, level), a square wave whose RMS and peak are the level. */
  private fun pcm(vararg sections: Pair<Int, Int>): ByteArray {
    // A 20 ms chunk at 16 kHz mono 16-bit is 320 samples of 2 bytes, so 640 bytes. pcm(5 to 1000)
    // is 3200 bytes, which is 100 ms at Host's 32 bytes per ms.
    val buffer = ByteBuffer.allocate(sections.sumOf { it.first } * 640).order(ByteOrder.LITTLE_ENDIAN)
    // Alternating +level and -level gives every sample the same magnitude, so RMS and peak both
    // equal the level. A level of 0 is silence.
    for ((chunks, level) in sections) repeat(chunks * 320) { buffer.putShort((if (it % 2 == 0) level else -level).toShort()) }
    return buffer.array()
  }

  @Test
  fun availabilityFollowsTheRecognitionServiceThePermissionAndTheEngine() {
    // With the permission granted but no recognition service, the voice bridge is off and
    // listening is refused. Offering the service alone turns it on.
    launch(recognitionService = false)
    host.grant("RECORD_AUDIO")
    assertFalse(audio.isVoiceBridgeAvailable())
    assertEquals("AUDIO_UNAVAILABLE", host.call { audio.startListening("en-US", it) }.code)
    host.offerRecognitionService()
    assertTrue(audio.isVoiceBridgeAvailable())
    assertTrue(audio.isRealtimeAudioStreamAvailable())
    // The bridge hands a return value to JavaScript only from a synchronous method.
    assertTrue(audio.javaClass.getMethod("isRealtimeAudioStreamAvailable").getAnnotation(ReactMethod::class.java)!!.isBlockingSynchronousMethod)
    // Revoking RECORD_AUDIO turns the realtime stream off again.
    shadowOf(host.activity.application).denyPermissions("android.permission.RECORD_AUDIO")
    assertFalse(audio.isRealtimeAudioStreamAvailable())
    // The TTS engine is not ready until configureDuplex has been called.
    assertFalse(audio.isTtsReady())
    host.call { audio.configureDuplex(it) }
    assertTrue(audio.isTtsReady())
  }

  @Test
  fun routesChangeTheAudioManager() {
    launch()
    val audioManager = host.activity.getSystemService(AudioManager::class.java)!!
    // The mode is set to MODE_IN_CALL first, so the assertion shows configureDuplex itself
    // returning it to normal, with the speaker on.
    audioManager.mode = AudioManager.MODE_IN_CALL
    host.call { audio.configureDuplex(it) }
    assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    assertTrue(audioManager.isSpeakerphoneOn)
    // Route names match regardless of case. An unknown route like "radio" still settles its
    // promise and leaves the speaker off.
    host.call { audio.setRoute("EARPIECE", it) }
    assertFalse(audioManager.isSpeakerphoneOn)
    assertTrue(host.call { audio.setRoute("radio", it) }.settled)
    assertFalse(audioManager.isSpeakerphoneOn)
    host.call { audio.setRoute("speaker", it) }
    assertTrue(audioManager.isSpeakerphoneOn)
    host.call { audio.setRoute("bluetooth", it) }
    assertTrue(audioManager.isBluetoothScoOn)
  }

  @Test
  fun listeningEmitsStatesTranscriptsAndErrors() {
    launch()
    assertEquals("AUDIO_NO_PERMISSION", host.call { audio.startListening("en-US", it) }.code)
    host.grant("RECORD_AUDIO")
    host.call { audio.startListening("zh-CN", it) }
    host.hear("拍一张照片")
    // Passing null keeps the last language: the newest recognizer's intent still asks for zh-CN.
    host.call { audio.startListening(null, it) }
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    assertEquals("zh-CN", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    // Empty text makes Host raise ERROR_SPEECH_TIMEOUT (6). The network timeout below is raised
    // directly and reported as code 1.
    host.hear("")
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
    host.call { audio.stopListening(it) }
    host.call { audio.cancelListening(it) }
    assertEquals(mapOf("text" to "拍一张照片"), events.first { it.first == AIAudioBridgeModule.EVENT_SPEECH_PARTIAL }.second)
    assertEquals(mapOf("text" to "拍一张照片"), events.first { it.first == AIAudioBridgeModule.EVENT_SPEECH_FINAL }.second)
    assertEquals(
      listOf(mapOf("code" to 6, "message" to "speech timeout"), mapOf("code" to 1, "message" to "network error")),
      events.filter { it.first == AIAudioBridgeModule.EVENT_SPEECH_ERROR }.map { it.second },
    )
    // The states follow the calls. Listening, processing and idle come from the zh-CN result.
    // Listening comes from the null start. Idle comes once for each of the two errors. Processing
    // comes from stopListening, and idle from cancelListening.
    assertEquals(
      listOf("listening", "processing", "idle", "listening", "idle", "idle", "processing", "idle"),
      states(AIAudioBridgeModule.EVENT_AUDIO_SPEECH_STATE),
    )
  }

  @Test
  fun speakWaitsForTheEngineAndResolvesWhenTheUtteranceStarts() {
    launch()
    val spoken = RecordingPromise()
    // The engine has not reported init yet, so speak waits instead of failing. Host.pump is what
    // makes the engine report success.
    audio.speak("Hold still", spoken)
    assertFalse(spoken.settled)
    host.pump(100)
    assertTrue(spoken.settled && spoken.code == null)
    assertEquals("Hold still", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    assertEquals(listOf("playing", "playing", "idle"), states(AIAudioBridgeModule.EVENT_TTS_STATE))
    host.call { audio.stopSpeaking(it) }
    assertEquals("idle", states(AIAudioBridgeModule.EVENT_TTS_STATE).last())
    val interrupted = RecordingPromise()
    // A second speak interrupts the pending first one. The interrupted promise still resolves
    // rather than rejects.
    audio.speak("Wait", interrupted)
    host.call { audio.speak("Hold still", it) }
    assertTrue(interrupted.settled && interrupted.code == null)
    host.grant("RECORD_AUDIO")
    // Once German is available, the language chosen for listening carries over to speech. xx-XX is
    // not available, so the later speak rejects and the TTS state turns to error.
    ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
    host.call { audio.startListening("de-DE", it) }
    host.call { audio.speak("Halt still", it) }
    assertEquals(Locale.GERMANY, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentLanguage)
    host.call { audio.startListening("xx-XX", it) }
    assertEquals("TTS_LANGUAGE_UNAVAILABLE", host.call { audio.speak("Hold still", it) }.code)
    assertEquals("error", states(AIAudioBridgeModule.EVENT_TTS_STATE).last())
  }

  @Test
  fun aSpeakWaitingForAnEngineThatNeverInitialisesIsRejected() {
    launch()
    val first = RecordingPromise()
    val second = RecordingPromise()
    audio.speak("first", first)
    audio.speak("second", second)
    // The looper is idled directly, not through Host.pump, so the engine never reports init. After
    // 2600 ms of looper time the waiting speak has given up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
    assertEquals("TTS_NOT_READY", second.code)
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance().let { shadowOf(it).lastSpokenText })
  }

  @Test
  fun speakBase64AudioPlaysTheFileAndGoesIdleWhenItCompletes() {
    launch()
    assertEquals("AUDIO_EMPTY", host.call { audio.speakBase64Audio(" ", "audio/wav", it) }.code)
    // A null MIME type is accepted. Host's media player reports every file as 1000 ms long, so
    // pumping 1100 ms passes completion.
    val played = host.call { audio.speakBase64Audio(Base64.encodeToString(pcm(5 to 1000), Base64.NO_WRAP), null, it) }
    assertTrue(played.settled && played.code == null)
    assertEquals("playing", states(AIAudioBridgeModule.EVENT_TTS_STATE).last())
    host.pump(1100)
    assertEquals("idle", states(AIAudioBridgeModule.EVENT_TTS_STATE).last())
  }

  private fun record(maxDurationMs: Double) = host.await { audio.recordVoiceClip(maxDurationMs, it) }

  @Test
  fun recordVoiceClipResolvesAWavThatEndsOnTrailingSilence() {
    // 10 silent chunks then 70 loud ones make 80 chunks: 1600 ms, or 51200 bytes.
    val speech = pcm(10 to 0, 70 to 5000)
    launch(speech)
    host.grant("RECORD_AUDIO")
    val clip = RecordingPromise()
    audio.recordVoiceClip(5000.0, clip)
    // A clip is already recording, so a second one is refused at once.
    assertEquals("AUDIO_RECORDER_BUSY", host.call { audio.recordVoiceClip(5000.0, it) }.code)
    host.pumpUntil { clip.settled }
    val wav = Base64.decode(clip.map["audioBase64"] as String, Base64.DEFAULT)
    val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    val data = wav.size - 44
    assertEquals("RIFF", String(wav, 0, 4))
    assertEquals(36 + data, header.getInt(4))
    assertEquals("WAVEfmt ", String(wav, 8, 8))
    // The header must describe 16 kHz mono 16-bit PCM: fmt size 16, format 1, 1 channel, 16000 Hz,
    // byte rate 16000 × 2 = 32000, block align 2, 16 bits.
    assertEquals(listOf(16, 1, 1, 16000, 32000, 2, 16), listOf(header.getInt(16), header.getShort(20).toInt(), header.getShort(22).toInt(), header.getInt(24), header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt()))
    assertEquals("data", String(wav, 36, 4))
    assertEquals(data, header.getInt(40))
    // Host serves each recording the fed PCM from its start, so the clip opens with exactly those
    // bytes.
    assertArrayEquals(speech, wav.copyOfRange(44, 44 + speech.size))
    // The trailing silence kept after the speech stays under 32000 bytes, which is under 1000 ms.
    assertTrue("ends ${data / 32} ms in", data - speech.size < 32000)
    assertEquals(16000, clip.map["sampleRate"])
  }

  @Test
  fun aSilentClipEndsAtTheNoSpeechTimeoutOrItsClampedDuration() {
    launch()
    host.grant("RECORD_AUDIO")
    // Each pair is the asked duration and the window its silent clip must end in. Neither clip
    // ends where asked, and each window leaves room for Host's sleeping reads.
    for ((asked, ends) in listOf(300.0 to 700..950, 9000.0 to 1350..1600)) {
      val durationMs = (record(asked).map["durationMs"] as Double).toInt()
      assertTrue("$asked ms ended at $durationMs", durationMs in ends)
    }
  }

  private fun chunks() = events.filter { it.first == AIAudioBridgeModule.EVENT_AUDIO_CHUNK }.map { it.second["seq"] }

  @Test
  fun audioStreamEmitsChunksAroundSpeechStartAndEnd() {
    // 10 silent chunks, 10 loud ones at 6000, then 30 silent: 50 chunks, or 1000 ms.
    launch(pcm(10 to 0, 10 to 6000, 30 to 0))
    host.grant("RECORD_AUDIO")
    host.call { audio.startAudioStream(it) }
    host.pumpUntil { events.any { it.first == AIAudioBridgeModule.EVENT_AUDIO_SPEECH_END } }
    host.call { audio.stopAudioStream(it) }
    val names = events.map { it.first }
    assertEquals(chunks().indices.toList(), chunks())
    // Speech start comes after exactly the 10 silent chunks. Speech end comes after 38 chunks: 10
    // silent, 10 loud and 18 of the trailing silence.
    assertEquals(10, names.subList(0, names.indexOf(AIAudioBridgeModule.EVENT_AUDIO_SPEECH_START)).count { it == AIAudioBridgeModule.EVENT_AUDIO_CHUNK })
    assertEquals(38, names.subList(0, names.indexOf(AIAudioBridgeModule.EVENT_AUDIO_SPEECH_END)).count { it == AIAudioBridgeModule.EVENT_AUDIO_CHUNK })
    assertEquals("idle", states(AIAudioBridgeModule.EVENT_AUDIO_SPEECH_STATE).last())
    events.clear()
    // After events.clear, a new stream numbers its chunks from 0 again. After stopAudioStream, no
    // chunk arrives during 200 ms more of pumping.
    host.call(200) { audio.startAudioStream(it) }
    host.call { audio.stopAudioStream(it) }
    val streamed = chunks().size
    assertTrue(streamed > 0)
    host.pump(200)
    assertEquals((0 until streamed).toList(), chunks())
  }

  @Test
  fun speechStartsOverThreeTimesTheNoiseFloorAndEndsBelowTwiceIt() {
    // Levels 300 and then 800 do not start speech; the 3000 chunks do, after 20 chunks. The 640
    // tail counts as silence, and speech ends 18 chunks into it: 10 + 10 + 5 + 18 = 43.
    launch(pcm(10 to 300, 10 to 800, 5 to 3000, 20 to 640))
    host.grant("RECORD_AUDIO")
    host.call { audio.startAudioStream(it) }
    host.pumpUntil { events.any { it.first == AIAudioBridgeModule.EVENT_AUDIO_SPEECH_END } }
    val names = events.map { it.first }
    assertEquals(20, names.subList(0, names.indexOf(AIAudioBridgeModule.EVENT_AUDIO_SPEECH_START)).count { it == AIAudioBridgeModule.EVENT_AUDIO_CHUNK })
    assertEquals(43, names.subList(0, names.indexOf(AIAudioBridgeModule.EVENT_AUDIO_SPEECH_END)).count { it == AIAudioBridgeModule.EVENT_AUDIO_CHUNK })
  }

  @Test
  fun invalidateRejectsWhatWaitsAndReleasesEverything() {
    launch(pcm(100 to 5000))
    host.grant("RECORD_AUDIO")
    host.call { audio.startListening("en-US", it) }
    val clip = RecordingPromise()
    audio.recordVoiceClip(5000.0, clip)
    host.call { audio.startAudioStream(it) }
    val spoken = RecordingPromise()
    audio.speak("Wait", spoken)
    // Clearing the React host invalidates the module while listening, a clip, a stream and a
    // pending speak are all live.
    host.reactNativeHost.clear()
    assertEquals("AUDIO_RECORD_CANCELLED", clip.code)
    assertEquals("TTS_SHUTDOWN", spoken.code)
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    // After 50 ms to settle, the chunk count must stay fixed.
    host.pump(50)
    val chunksAfter = chunks().size
    host.pump(200)
    assertEquals(chunksAfter, chunks().size)
  }
}
