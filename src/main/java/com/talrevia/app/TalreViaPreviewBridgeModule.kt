/*
 * Exposes a CameraX preview session to React Native JavaScript by turning bridge calls into calls
 * on TalreViaPreviewController and its results into promise outcomes or WritableMaps. The
 * session's state lives in that controller, and this module holds none of its own. startPreview
 * has to succeed before pose summaries are returned, because getLatestPoseSummary resolves null
 * while no preview is running. The module also stores small string UX preferences in private
 * SharedPreferences, after checking each key and value.
 */
package com.talrevia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class TalreViaPreviewBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up by this name, so changing MODULE_NAME breaks every caller on
     * the JS side.
     */
    override fun getName(): String = MODULE_NAME

    /**
     * Synchronous bridge methods return straight to the JS thread, and this one and the next
     * always return true, so JS can check that the module exists without awaiting a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isPreviewBridgeAvailable(): Boolean = true

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isPoseBridgeAvailable(): Boolean = true

    @ReactMethod
    fun startPreview(config: ReadableMap, promise: Promise) {
        // A missing or null key falls back to its default. For example, {fps: 30} gives 960x1280
        // at 30 fps with 480x640 upload frames and "4:3".
        val normalized =
            PreviewSessionConfig(
                width = takeInt(config, "width", 960),
                height = takeInt(config, "height", 1280),
                fps = takeInt(config, "fps", 12),
                frameUploadWidth = takeInt(config, "frameUploadWidth", 480),
                frameUploadHeight = takeInt(config, "frameUploadHeight", 640),
                aspectRatio = takeString(config, "aspectRatio", "4:3"),
            )

        val activity = currentActivity
        // CameraX binding needs a LifecycleOwner, so an activity that is not one is rejected with
        // the same code as having no activity at all.
        val lifecycleOwner = activity as? LifecycleOwner
        if (activity == null || lifecycleOwner == null) {
            promise.reject("PREVIEW_NO_ACTIVITY", "No active lifecycle owner for CameraX preview")
            return
        }

        // Permission is only checked here, never requested, so the caller must obtain CAMERA
        // before starting.
        if (!hasCameraPermission()) {
            promise.reject("PREVIEW_NO_PERMISSION", "Camera permission has not been granted")
            return
        }

        // The controller settles the promise through one of these callbacks, and the reject
        // message comes from throwable.message, which can be null.
        TalreViaPreviewController.startPreview(
            context = reactApplicationContext,
            owner = lifecycleOwner,
            config = normalized,
            onReady = { promise.resolve(null) },
            onError = { throwable ->
                promise.reject(
                    "PREVIEW_START_FAILED",
                    throwable.message,
                    throwable,
                )
            },
        )
    }

    @ReactMethod
    fun stopPreview(promise: Promise) {
        // The promise resolves null only when the controller calls onStopped.
        TalreViaPreviewController.stopPreview(
            onStopped = { promise.resolve(null) },
        )
    }

    @ReactMethod
    fun getLatestPreviewFrame(promise: Promise) {
        // The value stays null until the controller has produced a frame, and JS then receives
        // null rather than an error.
        val latest = TalreViaPreviewController.latestPreviewFrame
        if (latest == null) {
            promise.resolve(null)
            return
        }

        promise.resolve(
            Arguments.createMap().apply {
                putString("fileName", latest.fileName)
                putString("uri", latest.uri)
                putString("mimeType", latest.mimeType)
                putDouble("timestampMs", latest.timestampMs)
                // Width and height are left out of the map when unknown, so JS reads them as
                // undefined rather than null.
                latest.width?.let { putInt("width", it) }
                latest.height?.let { putInt("height", it) }
            },
        )
    }

    @ReactMethod
    fun getPreviewDiagnostics(promise: Promise) {
        promise.resolve(
            Arguments.createMap().apply {
                putBoolean("previewRunning", TalreViaPreviewController.isPreviewRunning())
                putString("lastPreviewError", TalreViaPreviewController.lastPreviewError)
                // Counts and timestamps are sent as doubles because bridge maps offer putInt and
                // putDouble but no long type.
                putDouble("analyzedFrameCount", TalreViaPreviewController.analyzedFrameCount.toDouble())
                putDouble("lastFrameAtMs", TalreViaPreviewController.lastFrameAtMs.toDouble())
                putBoolean("analysisOnlyFallbackActive", TalreViaPreviewController.isAnalysisOnlyFallbackActive())
                putDouble("bindAttemptCount", TalreViaPreviewController.bindAttemptCount.toDouble())
                putString("lastBindMode", TalreViaPreviewController.lastBindMode)
                putString("lastLifecycleState", TalreViaPreviewController.lastLifecycleState)
                putBoolean("previewViewAttached", TalreViaPreviewController.isPreviewViewAttached())
                putString("previewStreamState", TalreViaPreviewController.previewStreamState)
            },
        )
    }

    @ReactMethod
    fun getLatestPoseSummary(promise: Promise) {
        // The running check comes first, so a summary kept from a stopped session is not handed
        // back.
        if (!TalreViaPreviewController.isPreviewRunning()) {
            promise.resolve(null)
            return
        }

        val latest = TalreViaPreviewController.latestPoseSummary
        if (latest == null) {
            promise.resolve(null)
            return
        }

        promise.resolve(
            Arguments.createMap().apply {
                // Each field is written only when the controller has a value for it, so JS must
                // treat every key as optional.
                latest.poseScore?.let { putDouble("poseScore", it) }
                latest.expressionScore?.let { putDouble("expressionScore", it) }
                latest.sharpnessScore?.let { putDouble("sharpnessScore", it) }
                latest.poseConfidence?.let { putDouble("poseConfidence", it) }
                latest.subjectCount?.let { putInt("subjectCount", it) }
                latest.motionLevel?.let { putDouble("motionLevel", it) }
                latest.subjectRole?.let { putString("subjectRole", it) }
                latest.sceneType?.let { putString("sceneType", it) }
                latest.sceneConfidence?.let { putDouble("sceneConfidence", it) }
            },
        )
    }

    @ReactMethod
    fun capturePhoto(promise: Promise) {
        // The resolved map always carries captureId, localUri and savedToGallery, while the
        // remaining keys appear only when the capture supplies them.
        TalreViaPreviewController.capturePhoto(
            onSuccess = { capture ->
                promise.resolve(
                    Arguments.createMap().apply {
                        putString("captureId", capture.captureId)
                        putString("localUri", capture.localUri)
                        capture.width?.let { putInt("width", it) }
                        capture.height?.let { putInt("height", it) }
                        capture.rotationDegrees?.let { putInt("rotationDegrees", it) }
                        capture.cameraFacing?.let { putString("cameraFacing", it) }
                        capture.galleryUri?.let { putString("galleryUri", it) }
                        putBoolean("savedToGallery", capture.savedToGallery)
                    },
                )
            },
            onError = { throwable ->
                promise.reject("CAPTURE_FAILED", throwable.message, throwable)
            },
        )
    }

    @ReactMethod
    fun switchCamera(promise: Promise) {
        // The promise resolves with the facing the controller reports after the switch, not with a
        // value computed here.
        TalreViaPreviewController.switchCamera(
            onSwitched = { usingFrontCamera ->
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("usingFrontCamera", usingFrontCamera)
                    },
                )
            },
        )
    }

    @ReactMethod
    fun setAspectRatio(config: ReadableMap, promise: Promise) {
        // These are the same defaults as startPreview, so an empty map passes "4:3", 960x1280 and
        // 480x640 to the controller.
        val aspectRatio = takeString(config, "aspectRatio", "4:3")
        TalreViaPreviewController.setAspectRatio(
            aspectRatio = aspectRatio,
            width = takeInt(config, "width", 960),
            height = takeInt(config, "height", 1280),
            frameUploadWidth = takeInt(config, "frameUploadWidth", 480),
            frameUploadHeight = takeInt(config, "frameUploadHeight", 640),
            onDone = { promise.resolve(null) },
        )
    }

    @ReactMethod
    fun setTorchEnabled(enabled: Boolean, promise: Promise) {
        // The promise resolves with the state the controller reports as applied, which can differ
        // from the requested enabled. hasFlashUnit is read at the moment of resolving.
        TalreViaPreviewController.setTorchEnabled(
            enabled = enabled,
            onDone = { appliedEnabled ->
                promise.resolve(
                    Arguments.createMap().apply {
                        putBoolean("enabled", appliedEnabled)
                        putBoolean("hasFlashUnit", TalreViaPreviewController.hasFlashUnit())
                    },
                )
            },
        )
    }

    /**
     * Reads the current torch state from the controller synchronously, with no promise involved.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isTorchEnabled(): Boolean = TalreViaPreviewController.isTorchEnabled()

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun hasFlashUnit(): Boolean = TalreViaPreviewController.hasFlashUnit()

    @ReactMethod
    fun getUxPref(key: String, promise: Promise) {
        // The key is checked before any storage access, so a bad key rejects without touching
        // preferences.
        if (!isSafeUxPrefKey(key)) {
            promise.reject("UX_PREF_INVALID_KEY", "UX pref key is not allowed")
            return
        }
        val prefs = reactApplicationContext.getSharedPreferences(UX_PREFS_NAME, Context.MODE_PRIVATE)
        // A key that was never stored resolves null.
        promise.resolve(prefs.getString(key, null))
    }

    @ReactMethod
    fun setUxPref(key: String, value: String, promise: Promise) {
        if (!isSafeUxPrefKey(key)) {
            promise.reject("UX_PREF_INVALID_KEY", "UX pref key is not allowed")
            return
        }
        // The length is counted in UTF-16 chars, so 256 is accepted and 257 is rejected.
        if (value.length > UX_PREF_VALUE_MAX) {
            promise.reject("UX_PREF_VALUE_TOO_LARGE", "UX pref value exceeds size limit")
            return
        }
        val prefs = reactApplicationContext.getSharedPreferences(UX_PREFS_NAME, Context.MODE_PRIVATE)
        // apply() queues the write asynchronously, so the promise resolves true before the value
        // reaches disk.
        prefs.edit().putString(key, value).apply()
        promise.resolve(true)
    }

    private fun isSafeUxPrefKey(key: String): Boolean {
        // Empty keys and keys over 64 chars are rejected before the regex runs. For example,
        // "onboarding.seen_v2" passes, while "a/b" fails on the slash.
        if (key.isEmpty() || key.length > UX_PREF_KEY_MAX) return false
        return UX_PREF_KEY_PATTERN.matches(key)
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            reactApplicationContext,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * The hasKey and isNull guards send both a missing key and an explicit null to the fallback
     * instead of reading them.
     */
    private fun takeInt(config: ReadableMap, key: String, fallback: Int): Int =
        if (config.hasKey(key) && !config.isNull(key)) config.getInt(key) else fallback

    /**
     * getString can still return null, so the elvis operator gives the fallback in that case as
     * well.
     */
    private fun takeString(config: ReadableMap, key: String, fallback: String): String =
        if (config.hasKey(key) && !config.isNull(key)) config.getString(key) ?: fallback else fallback

    /**
     * These limits and the preferences file name are shared by getUxPref, setUxPref and
     * isSafeUxPrefKey.
     */
    companion object {
        const val MODULE_NAME = "TalreViaPreviewBridge"
        private const val UX_PREFS_NAME = "ai_camera_ux_prefs"
        private const val UX_PREF_KEY_MAX = 64
        private const val UX_PREF_VALUE_MAX = 256

        /** UX pref keys may only contain letters, digits, '.', '_' and '-'. */
        private val UX_PREF_KEY_PATTERN = Regex("^[A-Za-z0-9._-]+$")
    }
}
