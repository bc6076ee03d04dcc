/*
 * Bridges Android audio to React Native JavaScript: the platform speech recognizer,
 * text-to-speech, playback of base64 audio files, a bounded WAV clip recorder and a raw 16 kHz PCM
 * microphone stream. Each @ReactMethod settles a Promise, and progress reaches JavaScript as
 * device events sent through emitState, emitTtsState and emitEvent. The TTS engine is created
 * lazily by ensureTextToSpeech; until onInit reports success, speak parks one request that onInit
 * later replays. Playback paths request audio focus before they start and abandon it when they
 * finish. Recording runs on worker threads that share volatile flags and amplitude with a
 * main-thread monitor, and the two recorders also share one pair of audio effects.
 */
package com.talrevia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale

/**
 * Registers itself as the RecognitionListener (startListening passes this) and as the TTS
 * OnInitListener (ensureTextToSpeech passes this), so both engines report back to the methods of
 * this class.
 */
class AIAudioBridgeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    RecognitionListener,
    TextToSpeech.OnInitListener {
  /**
   * Timeouts and the recording monitor are posted here. removeCallbacks needs the same Runnable
   * instance, which is why each posted Runnable is also kept in a field.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var speechRecognizer: SpeechRecognizer? = null
  private var textToSpeech: TextToSpeech? = null
  private var mediaPlayer: MediaPlayer? = null
  /**
   * Temporary file behind the current MediaPlayer; cleanupMediaPlayer deletes it and clears this
   * field.
   */
  private var currentAudioFile: File? = null
  /**
   * Set on API 26 and later only, so abandonPlaybackFocus can release the same request object.
   */
  private var audioFocusRequest: AudioFocusRequest? = null
  private var legacyAudioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
  private var listening = false
  /**
   * Written only by onInit; speak relies on it to choose between parking a request and speaking at
   * once.
   */
  private var ttsReady = false
  /**
   * Shared by the recognizer intent and the TTS voice. It starts as the device locale and changes
   * only when startListening receives a non-blank tag.
   */
  private var localeTag: String = Locale.getDefault().toLanguageTag()
  /**
   * The single request waiting for TTS initialisation, together with its promise and the 2500 ms
   * timeout that rejects it.
   */
  private var pendingSpeakText: String? = null
  private var pendingSpeakPromise: Promise? = null
  private var pendingSpeakTimeout: Runnable? = null
  /**
   * At most one utterance is tracked at a time. Its id lets callbacks from older, flushed
   * utterances be ignored.
   */
  private var activeSpeakPromise: Promise? = null
  private var activeSpeakUtteranceId: String? = null
  private var activeSpeakTimeout: Runnable? = null
  /**
   * Promise of a MediaPlayer that is still preparing; cleared once the player is prepared or
   * fails.
   */
  private var pendingPlaybackPromise: Promise? = null
  private var clipRecorder: AudioRecord? = null
  @Volatile private var clipRecording = false
  @Volatile private var clipAmplitude: Int = 0
  /**
   * The recording thread counts this down once the WAV header is written and the file is closed;
   * finishCloudRecording waits on it before reading the file.
   */
  private var clipFinishLatch: java.util.concurrent.CountDownLatch? = null
  private var cloudRecordingPromise: Promise? = null
  private var cloudRecordingFile: File? = null
  private var cloudRecordingMonitor: Runnable? = null
  /**
   * Wall-clock start of the clip, used for monitor timing and for the durationMs field of the
   * result.
   */
  private var cloudRecordingStartedAtMs: Long = 0
  @Volatile private var agcEffect: AutomaticGainControl? = null
  @Volatile private var nsEffect: NoiseSuppressor? = null

  override fun getName(): String = MODULE_NAME

  /**
   * Synchronous bridge method: JavaScript receives the Boolean directly, with no promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isVoiceBridgeAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(reactContext)

  /**
   * Forces normal mode with the speakerphone on and starts TTS creation early. It resolves at
   * once, without waiting for onInit.
   */
  @ReactMethod
  fun configureDuplex(promise: Promise) {
    val audioManager = reactContext.getSystemService(AudioManager::class.java)
    audioManager?.mode = AudioManager.MODE_NORMAL
    audioManager?.isSpeakerphoneOn = true
    ensureTextToSpeech()
    promise.resolve(null)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isTtsReady(): Boolean = ttsReady

  /**
   * Any route string other than the three below changes nothing, yet the promise still resolves.
   */
  @ReactMethod
  fun setRoute(route: String, promise: Promise) {
    val audioManager = reactContext.getSystemService(AudioManager::class.java)
    when (route.lowercase(Locale.ROOT)) {
      "speaker" -> audioManager?.isSpeakerphoneOn = true
      "earpiece" -> audioManager?.isSpeakerphoneOn = false
      "bluetooth" -> {
        audioManager?.isBluetoothScoOn = true
        audioManager?.startBluetoothSco()
      }
    }
    promise.resolve(null)
  }

  /**
   * Checks permission and availability, then reuses one recognizer for every session. Results
   * arrive later through onPartialResults, onResults or onError, not through this promise.
   */
  @ReactMethod
  fun startListening(languageTag: String?, promise: Promise) {
    if (!hasRecordAudioPermission()) {
      promise.reject("AUDIO_NO_PERMISSION", "Microphone permission has not been granted")
      return
    }
    if (!SpeechRecognizer.isRecognitionAvailable(reactContext)) {
      promise.reject("AUDIO_UNAVAILABLE", "Speech recognition is not available on this device")
      return
    }

    // A null or blank tag keeps the previous locale, so a session without a tag keeps the last
    // language used.
    localeTag = languageTag?.takeIf { it.isNotBlank() } ?: localeTag
    if (speechRecognizer == null) {
      speechRecognizer = SpeechRecognizer.createSpeechRecognizer(reactContext).also {
        it.setRecognitionListener(this)
      }
    }

    // Partial results feed onPartialResults. With a single result, onResults reads only the first
    // entry. The silence extras are in milliseconds.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag)
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 350)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 700)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 450)
    }

    ensureTextToSpeech()
    // Any speech or playback is stopped before listening begins. This also emits TTS idle and
    // releases playback focus.
    stopSpeakingInternal()
    listening = true
    emitState("listening")
    speechRecognizer?.startListening(intent)
    promise.resolve(null)
  }

  /**
   * Asks the recognizer to finish on the audio heard so far; the transcript still arrives through
   * onResults, hence the "processing" state.
   */
  @ReactMethod
  fun stopListening(promise: Promise) {
    listening = false
    speechRecognizer?.stopListening()
    emitState("processing")
    promise.resolve(null)
  }

  /**
   * Discards the session; unlike stopListening, no result is expected afterwards.
   */
  @ReactMethod
  fun cancelListening(promise: Promise) {
    listening = false
    speechRecognizer?.cancel()
    emitState("idle")
    promise.resolve(null)
  }

  /**
   * While the engine is not ready the request is parked. Example: speak("a") then speak("b")
   * before init resolves a's promise with null and keeps only "b". If init has not succeeded 2500
   * ms after the latest call, "b" is rejected.
   */
  @ReactMethod
  fun speak(text: String, promise: Promise) {
    ensureTextToSpeech()
    if (!ttsReady) {
      // Only one request waits for initialisation. A later call replaces the text and promise
      // held here, and the replaced promise resolves as an interrupted utterance does.
      pendingSpeakPromise?.resolve(null)
      pendingSpeakText = text
      pendingSpeakPromise = promise
      pendingSpeakTimeout?.let { mainHandler.removeCallbacks(it) }
      pendingSpeakTimeout = Runnable {
        // Rechecked when the timeout fires, because onInit may have succeeded in the meantime.
        if (!ttsReady) {
          pendingSpeakText = null
          pendingSpeakPromise?.reject("TTS_NOT_READY", "Text to speech is not ready")
          pendingSpeakPromise = null
        }
      }
      mainHandler.postDelayed(pendingSpeakTimeout!!, 2500)
      return
    }

    speakInternal(text, promise)
  }

  /**
   * The promise resolves when the engine reports onStart, not when speech ends. It is rejected if
   * the engine is missing, the voice is unavailable, or playback does not start within 3000 ms.
   */
  private fun speakInternal(text: String, promise: Promise) {
    val currentTextToSpeech = textToSpeech
    if (currentTextToSpeech == null) {
      promise.reject("TTS_NOT_READY", "Text to speech is not ready")
      emitTtsState("error")
      return
    }

    val locale = Locale.forLanguageTag(localeTag)
    val languageStatus = currentTextToSpeech.isLanguageAvailable(locale)
    // isLanguageAvailable returns negative codes for missing or unsupported voices, and
    // LANG_AVAILABLE or higher when a voice exists.
    if (languageStatus < TextToSpeech.LANG_AVAILABLE) {
      promise.reject(
        "TTS_LANGUAGE_UNAVAILABLE",
        "No voice data for $localeTag. Install a text-to-speech engine and voice data.",
      )
      emitTtsState("error")
      return
    }
    // Speaks in the locale last chosen by startListening, not only the one set at init.
    currentTextToSpeech.language = locale

    // Focus is requested first, and stopping is called with false so that it does not abandon the
    // focus just gained.
    requestPlaybackFocus()
    stopSpeakingInternal(false)
    emitTtsState("playing")

    val utteranceId = "guidance_${System.currentTimeMillis()}"
    // An utterance that has not started yet is interrupted by this one and settles as onStop does.
    resolveActiveSpeak(null)
    activeSpeakPromise = promise
    activeSpeakUtteranceId = utteranceId
    // Checks the id when it fires, so a timeout left from an earlier utterance cannot clear or
    // reject a newer one.
    activeSpeakTimeout = Runnable {
      if (activeSpeakUtteranceId == utteranceId) {
        activeSpeakPromise = null
        activeSpeakUtteranceId = null
        activeSpeakTimeout = null
        abandonPlaybackFocus()
        emitTtsState("error")
        promise.reject("TTS_TIMEOUT", "TTS did not start playing")
      }
    }
    mainHandler.postDelayed(activeSpeakTimeout!!, 3000)

    // QUEUE_FLUSH drops any queued speech. Callbacks for dropped utterances carry an older id, so
    // resolveActiveSpeak ignores them.
    currentTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
  }

  /**
   * Writes the decoded bytes to a cache file and plays it. The promise resolves once the player is
   * prepared and started, not at completion. A null content type is treated as WAV, and unknown
   * types get a .bin extension.
   */
  @ReactMethod
  fun speakBase64Audio(audioBase64: String, contentType: String?, promise: Promise) {
    if (audioBase64.isBlank()) {
      promise.reject("AUDIO_EMPTY", "Audio payload is empty")
      return
    }

    try {
      requestPlaybackFocus()
      stopSpeakingInternal(false)
      val bytes = Base64.decode(audioBase64, Base64.DEFAULT)
      val extension = when ((contentType ?: "audio/wav").lowercase(Locale.ROOT)) {
        "audio/wav", "audio/x-wav" -> ".wav"
        "audio/mpeg", "audio/mp3" -> ".mp3"
        else -> ".bin"
      }
      val audioFile = File.createTempFile("ai_camera_tts_", extension, reactContext.cacheDir)
      FileOutputStream(audioFile).use { output ->
        output.write(bytes)
        output.flush()
      }
      currentAudioFile = audioFile

      // The listeners are installed before prepareAsync, so a prepare failure reaches the error
      // listener, not the catch block.
      mediaPlayer = MediaPlayer().apply {
        setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        setVolume(1f, 1f)
        setDataSource(audioFile.absolutePath)
        // The pending promise is cleared before resolving, so a later cleanupMediaPlayer will not
        // settle it a second time.
        setOnPreparedListener {
          pendingPlaybackPromise = null
          emitTtsState("playing")
          it.start()
          promise.resolve(null)
        }
        // Completion only releases resources and reports idle, because the promise already
        // resolved when playback started.
        setOnCompletionListener {
          cleanupMediaPlayer()
          abandonPlaybackFocus()
          emitTtsState("idle")
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        setOnErrorListener { _, _, _ ->
          pendingPlaybackPromise = null
          cleanupMediaPlayer()
          abandonPlaybackFocus()
          emitTtsState("error")
          promise.reject("AUDIO_PLAYBACK_FAILED", "Audio playback error")
          true
        }
        // Kept while preparing, so stopSpeaking or a new playback during preparation settles it
        // through cleanupMediaPlayer.
        pendingPlaybackPromise = promise
        prepareAsync()
      }
    } catch (error: Exception) {
      // Releases any partly built player and deletes the temporary file.
      cleanupMediaPlayer()
      promise.reject("AUDIO_PLAYBACK_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun stopSpeaking(promise: Promise) {
    stopSpeakingInternal()
    promise.resolve(null)
  }

  /**
   * Records one WAV clip of up to durationMs and resolves with it base64-encoded. A monitor on the
   * main thread ends the clip early on initial silence or trailing silence.
   */
  @ReactMethod
  fun recordVoiceClip(maxDurationMs: Double, promise: Promise) {
    if (!hasRecordAudioPermission()) {
      promise.reject("AUDIO_NO_PERMISSION", "Microphone permission has not been granted")
      return
    }
    // Only one clip at a time: the recorder field is cleared by the thread only after it finishes,
    // so a clip still finalising also counts as busy.
    if (clipRecorder != null || clipRecording) {
      promise.reject("AUDIO_RECORDER_BUSY", "Voice recorder is already running")
      return
    }

    // Clamped to 700 to 5000 ms. For example, 10000 becomes 5000 and 200 becomes 700.
    val durationMs = maxDurationMs.toLong().coerceIn(700L, 5000L)
    val sampleRate = 16000
    // 640 bytes of 16-bit mono at 16 kHz is 320 samples, that is 20 ms per read.
    val chunkBytes = 640
    val bufferSize = AudioRecord.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    if (bufferSize <= 0) {
      promise.reject("AUDIO_RECORD_UNAVAILABLE", "AudioRecord is not available")
      return
    }

    try {
      stopSpeakingInternal()
      speechRecognizer?.cancel()
      val audioFile = File.createTempFile("ai_camera_asr_", ".wav", reactContext.cacheDir)
      cloudRecordingFile = audioFile
      cloudRecordingPromise = promise
      cloudRecordingStartedAtMs = System.currentTimeMillis()
      // The buffer is at least four chunks (2560 bytes, 80 ms), or the platform minimum if that is
      // larger.
      val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        maxOf(bufferSize, chunkBytes * 4),
      )
      clipRecorder = recorder
      clipAmplitude = 0
      val finishLatch = java.util.concurrent.CountDownLatch(1)
      clipFinishLatch = finishLatch
      // Started before the file is opened, so a recorder that fails to start leaves no file open.
      recorder.startRecording()
      val output = RandomAccessFile(audioFile, "rw")
      // Reserves the 44-byte header so audio starts at the right offset; the real header is
      // written once the final length is known.
      output.write(ByteArray(44))
      attachAudioEffects(recorder)
      clipRecording = true
      emitState("listening")

      // The worker appends each chunk to the file, adds its size to dataBytes and publishes the
      // chunk's peak absolute sample in clipAmplitude. It keeps reading until clipRecording turns
      // false or a write fails.
      Thread({
        val buffer = ByteArray(chunkBytes)
        var dataBytes = 0
        try {
          while (clipRecording) {
            val read = try {
              recorder.read(buffer, 0, buffer.size)
            } catch (e: Exception) {
              -1
            }
            // Reads of zero bytes or errors (mapped to -1) are skipped and reading continues.
            if (read > 0) {
              // Partial reads are trimmed so stale bytes at the end of the buffer are never
              // written.
              val chunk = if (read == buffer.size) buffer else buffer.copyOf(read)
              try {
                output.write(chunk)
              } catch (e: Exception) {
                break
              }
              dataBytes += chunk.size
              var peak = 0
              var si = 0
              while (si < chunk.size - 1) {
                // Little-endian 16-bit sample: the low byte is masked, and the high byte's sign
                // survives toShort. Example: bytes 0x30 then 0xF8 give 0xF830, that is -2000,
                // which counts as 2000 toward the peak.
                val sample = (((chunk[si + 1].toInt() shl 8) or (chunk[si].toInt() and 0xFF)).toShort()).toInt()
                val abs = if (sample < 0) -sample else sample
                if (abs > peak) peak = abs
                si += 2
              }
              clipAmplitude = peak
            }
          }
        } finally {
          // The header is written only after the recorder stops, with the final byte count.
          // Example: 2 s of audio gives 64000 data bytes and a RIFF size of 64036.
          try { recorder.stop() } catch (e: Exception) {}
          recorder.release()
          try {
            output.seek(0)
            writeWavHeader(output, dataBytes, sampleRate)
            output.seek((44 + dataBytes).toLong())
          } catch (e: Exception) {}
          try { output.close() } catch (e: Exception) {}
          clipRecorder = null
          // Counted down last, so a waiter sees a closed file with a valid header.
          finishLatch.countDown()
        }
      }, "ai-camera-clip-record").apply { start() }

      // Initial silence window is at most 1350 ms. A 1000 ms clip uses 1000, and a 5000 ms clip
      // uses 1350.
      val noSpeechTimeoutMs = durationMs.coerceAtMost(1350L)
      // Compared against the chunk peak on the 16-bit scale (0 to 32767), not against an RMS
      // value.
      val startSpeechThreshold = 2000
      val endSilenceWindowMs = 420L
      val minSpeechDurationMs = 360L
      var speechDetected = false
      var silenceStartedAtMs = 0L

      // Runs every 80 ms on the main thread. Example: speech is first seen at 500 ms and the level
      // falls at 900 ms. Silence timing starts at the first quiet check, and the clip ends about
      // 420 ms later, near 1320 ms. With no speech, the clip ends at noSpeechTimeoutMs.
      cloudRecordingMonitor = object : Runnable {
        override fun run() {
          if (!clipRecording) return
          val elapsedMs = System.currentTimeMillis() - cloudRecordingStartedAtMs
          val isSpeaking = clipAmplitude >= startSpeechThreshold
          if (isSpeaking) {
            speechDetected = true
            silenceStartedAtMs = 0L
          } else {
            if (!speechDetected && elapsedMs >= noSpeechTimeoutMs) {
              finishCloudRecording(null)
              return
            }
            // Trailing silence counts only once at least 360 ms have passed since the clip
            // started.
            if (speechDetected && elapsedMs >= minSpeechDurationMs) {
              if (silenceStartedAtMs == 0L) silenceStartedAtMs = System.currentTimeMillis()
              if (System.currentTimeMillis() - silenceStartedAtMs >= endSilenceWindowMs) {
                finishCloudRecording(null)
                return
              }
            }
          }
          // Hard cap, which applies even while speech continues.
          if (elapsedMs >= durationMs) {
            finishCloudRecording(null)
            return
          }
          mainHandler.postDelayed(this, 80)
        }
      }
      mainHandler.postDelayed(cloudRecordingMonitor!!, 80)
    } catch (error: Exception) {
      // No recording thread runs to count the latch down, and the promise is rejected below.
      clipFinishLatch = null
      cloudRecordingPromise = null
      cleanupCloudRecorder()
      promise.reject("AUDIO_RECORD_FAILED", error.message, error)
    }
  }

  /**
   * Checks only the microphone permission, not whether a recorder can actually be built.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isRealtimeAudioStreamAvailable(): Boolean = hasRecordAudioPermission()

  /**
   * Streams raw PCM chunks as events until stopAudioStream is called or trailing silence ends the
   * speech. If a stream is already running, the promise resolves without restarting it.
   */
  @ReactMethod
  fun startAudioStream(promise: Promise) {
    if (!hasRecordAudioPermission()) {
      promise.reject("AUDIO_NO_PERMISSION", "Microphone permission has not been granted")
      return
    }
    if (streamRunning) {
      promise.resolve(null)
      return
    }

    val sampleRate = 16000
    val chunkBytes = 640
    val bufferSize = AudioRecord.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    if (bufferSize <= 0) {
      promise.reject("AUDIO_STREAM_UNAVAILABLE", "AudioRecord is not available")
      return
    }

    try {
      // Releases any recorder still held from an earlier stream before a new one is built.
      stopAudioStreamInternal()
      val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        maxOf(bufferSize, chunkBytes * 4),
      )
      streamRecorder = recorder
      streamSequence = 0
      // Set before the thread starts so its loop condition holds from the first pass.
      streamRunning = true
      recorder.startRecording()
      attachAudioEffects(recorder)
      emitState("listening")

      // For each 20 ms chunk the worker computes an RMS level, detects speech start and end
      // against an adaptive noise floor, and emits the chunk.
      streamThread = Thread({
        val buffer = ByteArray(chunkBytes)
        var speechStarted = false
        var silentChunks = 0
        val endSilenceChunks = 18
        var noiseFloor = 0.0
        var noiseSamples = 0
        var speechPeak = 0.0

        while (streamRunning) {
          val read = try {
            recorder.read(buffer, 0, buffer.size)
          } catch (e: Exception) {
            -1
          }
          if (read <= 0) continue

          val chunk = if (read == buffer.size) buffer else buffer.copyOf(read)
          var energy = 0.0
          var sampleCount = 0
          var i = 0
          while (i < read - 1) {
            val sample = (((chunk[i + 1].toInt() shl 8) or (chunk[i].toInt() and 0xFF)).toShort())
            energy += sample.toDouble() * sample.toDouble()
            sampleCount += 1
            i += 2
          }
          val rms = if (sampleCount > 0) Math.sqrt(energy / sampleCount) else 0.0

          if (!speechStarted) {
            // The noise floor learns only from quiet chunks (RMS below 1000) before speech, for at
            // most 120 chunks, about 2.4 s. The first chunk seeds it, and later chunks blend in at
            // 5%.
            if (rms < 1000.0 && noiseSamples < 120) {
              noiseFloor = if (noiseSamples == 0) rms else noiseFloor * 0.95 + rms * 0.05
              noiseSamples += 1
            }
            // Start threshold example: a floor of 300 gives max(500, 900), so speech starts when
            // RMS reaches 900.
            val thresh = maxOf(500.0, noiseFloor * 3.0)
            if (rms >= thresh) {
              speechStarted = true
              silentChunks = 0
              speechPeak = rms
              emitEvent(EVENT_AUDIO_SPEECH_START, Arguments.createMap())
            }
          } else {
            if (rms > speechPeak) speechPeak = rms
            // End threshold example: floor 300 and peak 8000 give max(400, 600, 1200), so chunks
            // below 1200 count as silent.
            val endThresh = maxOf(400.0, maxOf(noiseFloor * 2.0, speechPeak * 0.15))
            if (rms < endThresh) {
              silentChunks += 1
            } else {
              silentChunks = 0
            }
          }

          // Every chunk is sent, including the ones before speech starts, with a sequence number
          // that grows by one from 0.
          val event = Arguments.createMap().apply {
            putString("audioBase64", Base64.encodeToString(chunk, Base64.NO_WRAP))
            putInt("seq", streamSequence++)
            putInt("sampleRate", sampleRate)
            putString("mimeType", "audio/pcm")
          }
          emitEvent(EVENT_AUDIO_CHUNK, event)

          // 18 silent chunks in a row is 360 ms. After the end event the thread exits; the
          // recorder is released only by stopAudioStreamInternal.
          if (speechStarted && silentChunks >= endSilenceChunks) {
            emitEvent(EVENT_AUDIO_SPEECH_END, Arguments.createMap())
            break
          }
        }
      }, "ai-camera-audio-stream").apply { start() }

      promise.resolve(null)
    } catch (error: Exception) {
      stopAudioStreamInternal()
      promise.reject("AUDIO_STREAM_FAILED", error.message, error)
    }
  }

  /**
   * Always emits idle, even when no stream was running.
   */
  @ReactMethod
  fun stopAudioStream(promise: Promise) {
    stopAudioStreamInternal()
    emitState("idle")
    promise.resolve(null)
  }

  /**
   * On success, applies the locale and attributes, then replays the parked request through speak,
   * which now reaches speakInternal. The early return keeps idle from overwriting the "playing"
   * state. On failure, the parked promise stays until its timeout rejects it, because ttsReady is
   * still false.
   */
  override fun onInit(status: Int) {
    ttsReady = status == TextToSpeech.SUCCESS
    if (ttsReady) {
      textToSpeech?.language = Locale.forLanguageTag(localeTag)
      textToSpeech?.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANT)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      val pending = pendingSpeakText
      val pendingPromise = pendingSpeakPromise
      pendingSpeakText = null
      pendingSpeakPromise = null
      pendingSpeakTimeout?.let { mainHandler.removeCallbacks(it) }
      pendingSpeakTimeout = null
      if (!pending.isNullOrBlank() && pendingPromise != null) {
        speak(pending, pendingPromise)
        return
      }
    }
    emitTtsState(if (ttsReady) "idle" else "error")
  }

  override fun onReadyForSpeech(params: Bundle?) {
    emitState("listening")
  }

  /**
   * The user started talking, so any TTS or playback is stopped.
   */
  override fun onBeginningOfSpeech() {
    stopSpeakingInternal()
    emitState("listening")
  }

  override fun onRmsChanged(rmsdB: Float) = Unit

  override fun onBufferReceived(buffer: ByteArray?) = Unit

  override fun onEndOfSpeech() {
    emitState("processing")
  }

  /**
   * Emits idle first and then an error event with the recognizer's code and text from
   * errorMessage.
   */
  override fun onError(error: Int) {
    listening = false
    emitState("idle")
    emitEvent(EVENT_SPEECH_ERROR, Arguments.createMap().apply {
      putInt("code", error)
      putString("message", errorMessage(error))
    })
  }

  /**
   * Only the top hypothesis is sent. A blank or missing transcript sends no final event, only
   * idle.
   */
  override fun onResults(results: Bundle?) {
    listening = false
    emitState("idle")
    val transcript = results
      ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      ?.firstOrNull()
    if (!transcript.isNullOrBlank()) {
      emitEvent(EVENT_SPEECH_FINAL, Arguments.createMap().apply {
        putString("text", transcript)
      })
    }
  }

  override fun onPartialResults(partialResults: Bundle?) {
    val transcript = partialResults
      ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      ?.firstOrNull()
    if (!transcript.isNullOrBlank()) {
      emitEvent(EVENT_SPEECH_PARTIAL, Arguments.createMap().apply {
        putString("text", transcript)
      })
    }
  }

  override fun onEvent(eventType: Int, params: Bundle?) = Unit

  /**
   * Tears down all engines. A clip still recording is rejected as cancelled, and an active
   * utterance is rejected with TTS_SHUTDOWN before the engine shuts down.
   */
  override fun invalidate() {
    super.invalidate()
    speechRecognizer?.destroy()
    speechRecognizer = null
    cleanupMediaPlayer()
    cleanupCloudRecorder()
    stopAudioStreamInternal()
    activeSpeakTimeout?.let { mainHandler.removeCallbacks(it) }
    activeSpeakTimeout = null
    activeSpeakPromise?.reject("TTS_SHUTDOWN", "Text to speech was shut down")
    activeSpeakPromise = null
    activeSpeakUtteranceId = null
    textToSpeech?.stop()
    textToSpeech?.shutdown()
    textToSpeech = null
  }

  /**
   * Creation only starts initialisation; readiness arrives later through onInit. The progress
   * listener settles the active utterance's promise.
   */
  private fun ensureTextToSpeech() {
    if (textToSpeech == null) {
      textToSpeech = TextToSpeech(reactContext, this).apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
          override fun onStart(utteranceId: String?) {
            resolveActiveSpeak(utteranceId)
            emitTtsState("playing")
          }

          // The promise usually settled earlier in onStart and the id was cleared, so here
          // resolveActiveSpeak normally only finds nothing to do; focus is still released.
          override fun onDone(utteranceId: String?) {
            resolveActiveSpeak(utteranceId)
            abandonPlaybackFocus()
            emitTtsState("idle")
          }

          // The older one-argument callback, kept so engines that call only this overload still
          // reject the promise.
          @Deprecated("Deprecated in Java")
          override fun onError(utteranceId: String?) {
            rejectActiveSpeak(utteranceId, "TTS_ERROR", "Text to speech error")
            abandonPlaybackFocus()
            emitTtsState("error")
          }

          override fun onError(utteranceId: String?, errorCode: Int) {
            rejectActiveSpeak(utteranceId, "TTS_ERROR", "Text to speech error")
            abandonPlaybackFocus()
            emitTtsState("error")
          }

          // Reached when QUEUE_FLUSH or stop() interrupts an utterance; an interrupted utterance
          // resolves rather than rejects.
          override fun onStop(utteranceId: String?, interrupted: Boolean) {
            resolveActiveSpeak(utteranceId)
            abandonPlaybackFocus()
            emitTtsState("idle")
          }
        })
      }
    }
  }

  /**
   * A null id matches any utterance. A non-null id must equal the current one. Example: the
   * current id is guidance_2 and onStop arrives for guidance_1, so nothing changes.
   */
  private fun resolveActiveSpeak(utteranceId: String?) {
    if (utteranceId != null && activeSpeakUtteranceId != utteranceId) return
    activeSpeakTimeout?.let { mainHandler.removeCallbacks(it) }
    activeSpeakTimeout = null
    activeSpeakPromise?.resolve(null)
    activeSpeakPromise = null
    activeSpeakUtteranceId = null
  }

  private fun rejectActiveSpeak(utteranceId: String?, code: String, message: String) {
    if (utteranceId != null && activeSpeakUtteranceId != utteranceId) return
    activeSpeakTimeout?.let { mainHandler.removeCallbacks(it) }
    activeSpeakTimeout = null
    activeSpeakPromise?.reject(code, message)
    activeSpeakPromise = null
    activeSpeakUtteranceId = null
  }

  /**
   * With false, focus and TTS state are left unchanged for a caller that is about to play again.
   */
  private fun stopSpeakingInternal(emitState: Boolean = true) {
    cleanupMediaPlayer()
    textToSpeech?.stop()
    if (emitState) {
      abandonPlaybackFocus()
      emitTtsState("idle")
    }
  }

  /**
   * Also forces normal mode and the speakerphone on every request. Before API 26 the legacy call
   * on STREAM_MUSIC is used instead of a request object.
   */
  private fun requestPlaybackFocus() {
    val audioManager = reactContext.getSystemService(AudioManager::class.java) ?: return
    audioManager.mode = AudioManager.MODE_NORMAL
    audioManager.isSpeakerphoneOn = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
      // Transient focus with delayed gain accepted, which needs a listener (it ignores focus
      // changes); the request object is kept so abandonPlaybackFocus can release exactly this
      // request.
      audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attrs)
        .setAcceptsDelayedFocusGain(true)
        .setOnAudioFocusChangeListener { }
        .build()
      audioManager.requestAudioFocus(audioFocusRequest!!)
      return
    }

    legacyAudioFocusListener = AudioManager.OnAudioFocusChangeListener { }
    audioManager.requestAudioFocus(
      legacyAudioFocusListener,
      AudioManager.STREAM_MUSIC,
      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
    )
  }

  /**
   * Releases whichever form of focus was last requested and clears it, so a second call does
   * nothing.
   */
  private fun abandonPlaybackFocus() {
    val audioManager = reactContext.getSystemService(AudioManager::class.java) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      audioFocusRequest = null
      return
    }
    legacyAudioFocusListener?.let { audioManager.abandonAudioFocus(it) }
    legacyAudioFocusListener = null
  }

  /**
   * Returns at once if no clip promise is pending, so the later of any overlapping finish calls
   * does nothing. It stops the worker, waits up to 1200 ms for the finished file, and then
   * resolves the WAV as base64 or rejects.
   */
  private fun finishCloudRecording(error: Exception?) {
    val promise = cloudRecordingPromise ?: return
    val audioFile = cloudRecordingFile
    cloudRecordingPromise = null
    cloudRecordingFile = null
    cloudRecordingMonitor?.let { mainHandler.removeCallbacks(it) }
    cloudRecordingMonitor = null
    clipRecording = false
    clipFinishLatch?.let {
      // Blocks the calling thread, the main thread when the monitor calls it, until the worker has
      // written the header.
      try { it.await(1200, java.util.concurrent.TimeUnit.MILLISECONDS) } catch (e: Exception) {}
    }
    clipFinishLatch = null
    val recorder = clipRecorder
    // The worker has usually already stopped and released this recorder; any exception from
    // repeating that is ignored.
    try { recorder?.stop() } catch (e: Exception) {}
    try { recorder?.release() } catch (e: Exception) {}
    clipRecorder = null
    releaseAudioEffects()

    val durationMs = (System.currentTimeMillis() - cloudRecordingStartedAtMs).coerceAtLeast(0)
    try {
      emitState("processing")
      if (error != null) {
        audioFile?.delete()
        promise.reject("AUDIO_RECORD_FAILED", error.message, error)
        emitState("idle")
        return
      }

      // More than 64 bytes means the 44-byte header plus at least 21 bytes of audio; a shorter
      // file is reported as empty.
      if (audioFile != null && audioFile.exists() && audioFile.length() > 64) {
        val audioBase64 = Base64.encodeToString(audioFile.readBytes(), Base64.NO_WRAP)
        val payload = Arguments.createMap().apply {
          putString("audioBase64", audioBase64)
          putString("mimeType", "audio/wav")
          putInt("sampleRate", 16000)
          putDouble("durationMs", durationMs.toDouble())
        }
        audioFile.delete()
        promise.resolve(payload)
      } else {
        audioFile?.delete()
        promise.reject("AUDIO_RECORD_EMPTY", "Recorded audio is empty")
        emitState("idle")
      }
    } catch (stopError: Exception) {
      audioFile?.delete()
      promise.reject("AUDIO_RECORD_FAILED", stopError.message, stopError)
      return
    } finally {
      // Runs on every exit path, including after a successful resolve.
      emitState("idle")
    }
  }

  /**
   * Cancels an unfinished clip: it rejects the promise as cancelled, waits for the worker the same
   * way, and deletes the partial file.
   */
  private fun cleanupCloudRecorder() {
    cloudRecordingMonitor?.let { mainHandler.removeCallbacks(it) }
    cloudRecordingMonitor = null
    cloudRecordingPromise?.reject("AUDIO_RECORD_CANCELLED", "Voice recording was cancelled")
    cloudRecordingPromise = null
    clipRecording = false
    clipFinishLatch?.let {
      try { it.await(1200, java.util.concurrent.TimeUnit.MILLISECONDS) } catch (e: Exception) {}
    }
    clipFinishLatch = null
    try { clipRecorder?.stop() } catch (e: Exception) {}
    try { clipRecorder?.release() } catch (e: Exception) {}
    clipRecorder = null
    releaseAudioEffects()
    cloudRecordingFile?.delete()
    cloudRecordingFile = null
  }

  /**
   * Builds a canonical 44-byte PCM WAV header: format 1, one channel, 16 bits. Byte rate is
   * sampleRate × 2, so 16000 gives 32000, and block align is 2.
   */
  private fun writeWavHeader(out: RandomAccessFile, dataLength: Int, sampleRate: Int) {
    val header = ByteArray(44)
    header[0] = 'R'.code.toByte(); header[1] = 'I'.code.toByte(); header[2] = 'F'.code.toByte(); header[3] = 'F'.code.toByte()
    writeIntLittle(header, 4, 36 + dataLength)
    header[8] = 'W'.code.toByte(); header[9] = 'A'.code.toByte(); header[10] = 'V'.code.toByte(); header[11] = 'E'.code.toByte()
    header[12] = 'f'.code.toByte(); header[13] = 'm'.code.toByte(); header[14] = 't'.code.toByte(); header[15] = ' '.code.toByte()
    writeIntLittle(header, 16, 16)
    writeShortLittle(header, 20, 1)
    writeShortLittle(header, 22, 1)
    writeIntLittle(header, 24, sampleRate)
    writeIntLittle(header, 28, sampleRate * 2)
    writeShortLittle(header, 32, 2)
    writeShortLittle(header, 34, 16)
    header[36] = 'd'.code.toByte(); header[37] = 'a'.code.toByte(); header[38] = 't'.code.toByte(); header[39] = 'a'.code.toByte()
    writeIntLittle(header, 40, dataLength)
    try { out.seek(0); out.write(header) } catch (e: Exception) {}
  }

  /**
   * Little-endian: 64036 (0x0000FA24) is stored as 24 FA 00 00.
   */
  private fun writeIntLittle(buf: ByteArray, offset: Int, value: Int) {
    buf[offset] = (value and 0xFF).toByte()
    buf[offset + 1] = ((value shr 8) and 0xFF).toByte()
    buf[offset + 2] = ((value shr 16) and 0xFF).toByte()
    buf[offset + 3] = ((value shr 24) and 0xFF).toByte()
  }

  private fun writeShortLittle(buf: ByteArray, offset: Int, value: Int) {
    buf[offset] = (value and 0xFF).toByte()
    buf[offset + 1] = ((value shr 8) and 0xFF).toByte()
  }

  /**
   * Clearing the flag lets the stream loop exit. The thread is not joined; only the reference to
   * it is dropped.
   */
  private fun stopAudioStreamInternal() {
    streamRunning = false
    streamRecorder?.let { record ->
      try {
        record.stop()
      } catch (e: Exception) {}
      record.release()
    }
    streamRecorder = null
    streamThread = null
    releaseAudioEffects()
  }

  /**
   * Adds gain control and noise suppression to the recorder's session when the device supports
   * them. Any failure is ignored, so recording goes on without effects.
   */
  private fun attachAudioEffects(record: AudioRecord) {
    try {
      val sessionId = record.audioSessionId
      // -1 means the recorder has no valid audio session
      if (sessionId == -1) return
      // Effects left by an earlier recorder are released before new ones replace them.
      releaseAudioEffects()
      if (AutomaticGainControl.isAvailable()) {
        agcEffect = AutomaticGainControl.create(sessionId)
        agcEffect?.enabled = true
      }
      if (NoiseSuppressor.isAvailable()) {
        nsEffect = NoiseSuppressor.create(sessionId)
        nsEffect?.enabled = true
      }
    } catch (e: Exception) {}
  }

  private fun releaseAudioEffects() {
    agcEffect?.let { try { it.enabled = false } catch (e: Exception) {}; try { it.release() } catch (e: Exception) {} }
    agcEffect = null
    nsEffect?.let { try { it.enabled = false } catch (e: Exception) {}; try { it.release() } catch (e: Exception) {} }
    nsEffect = null
  }

  /**
   * Stopping an unprepared player can throw, so that call is guarded; reset and release then
   * follow. The temporary file is deleted too.
   */
  private fun cleanupMediaPlayer() {
    // Playback stopped before it was prepared settles its promise as an interrupted utterance does.
    pendingPlaybackPromise?.resolve(null)
    pendingPlaybackPromise = null
    mediaPlayer?.apply {
      try {
        stop()
      } catch (e: Exception) {
      }
      reset()
      release()
    }
    mediaPlayer = null
    currentAudioFile?.takeIf { it.exists() }?.delete()
    currentAudioFile = null
  }

  private fun emitState(state: String) {
    emitEvent(EVENT_AUDIO_SPEECH_STATE, Arguments.createMap().apply {
      putString("state", state)
    })
  }

  private fun emitTtsState(state: String) {
    emitEvent(EVENT_TTS_STATE, Arguments.createMap().apply {
      putString("state", state)
    })
  }

  /**
   * Sends the named event with its map to JavaScript listeners through the device event emitter.
   */
  private fun emitEvent(eventName: String, payload: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, payload)
  }

  private fun hasRecordAudioPermission(): Boolean =
    ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

  /**
   * Network and network-timeout errors share one text; unlisted codes get a generic message.
   */
  private fun errorMessage(code: Int): String = when (code) {
    SpeechRecognizer.ERROR_AUDIO -> "audio error"
    SpeechRecognizer.ERROR_CLIENT -> "client error"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "insufficient permissions"
    SpeechRecognizer.ERROR_NETWORK -> "network error"
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network error"
    SpeechRecognizer.ERROR_NO_MATCH -> "no match"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "recognizer busy"
    SpeechRecognizer.ERROR_SERVER -> "server error"
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech timeout"
    else -> "speech recognition error"
  }

  private var streamRecorder: AudioRecord? = null
  private var streamThread: Thread? = null
  @Volatile private var streamRunning = false
  private var streamSequence = 0

  /**
   * Module name and event names that JavaScript subscribes to; the payloads are built in the
   * methods above.
   */
  companion object {
    const val MODULE_NAME = "AIAudioBridge"
    const val EVENT_AUDIO_SPEECH_STATE = "audio:speech_state"
    const val EVENT_SPEECH_PARTIAL = "audio:speech_partial"
    const val EVENT_SPEECH_FINAL = "audio:speech_final"
    const val EVENT_SPEECH_ERROR = "audio:speech_error"
    const val EVENT_TTS_STATE = "audio:tts_state"
    const val EVENT_AUDIO_CHUNK = "audio:chunk"
    const val EVENT_AUDIO_SPEECH_START = "audio:speech_start"
    const val EVENT_AUDIO_SPEECH_END = "audio:speech_end"
  }
}
