/*
 * Runs one CameraX session for one lifecycle owner and an attachable PreviewView, with all of its
 * state held in a single process-wide object. startPreview waits for the camera provider, then
 * binds Preview plus ImageCapture. Once the PreviewView reports STREAMING, the stream observer
 * rebinds with ImageAnalysis added. A bind waits until a view is attached and has a non-zero size,
 * and a generation-tagged watchdog on the main handler tries one soft rebind of a stalled preview
 * before it marks analysis-only fallback or an error. Analysis frames on one worker thread update
 * luma scores, a throttled JPEG snapshot and a pose summary, and capturePhoto falls back to that
 * snapshot when no ImageCapture is bound.
 */
package com.talrevia.app

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Every field below is shared by all callers of this object. Most changes run on the main thread
 * through runOnMainThread, view posts or the provider's main-executor listener. analyzeImage and
 * the capture callbacks run on analysisExecutor instead.
 */
object TalreViaPreviewController {
    private const val TAG = "TalreViaPreview"
    /**
     * Sets the lower bound on the gap between writes of latest_preview.jpg. At 30 fps, 1000/30
     * gives 33 ms, so 200 ms is used; at 2 fps the interval is 500 ms.
     */
    private const val MIN_PREVIEW_SNAPSHOT_INTERVAL_MS = 200L

    /**
     * Carries blocks posted by runOnMainThread from other threads, as well as every watchdog tick.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Because there is a single thread, analyzeImage calls never overlap each other or the
     * takePicture callbacks. The ensureReady task queued in startPreview runs before any analysis
     * frame that is queued after it.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    private var appContext: Context? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var previewView: PreviewView? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var previewUseCase: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var boundCamera: Camera? = null
    /**
     * The callbacks from startPreview are held until the first bind succeeds or fails for good. A
     * non-null pendingOnReady while previewRunning is false marks a start that is still waiting;
     * attachPreviewView and the layout retry both test for this.
     */
    private var pendingOnReady: (() -> Unit)? = null
    private var pendingOnError: ((Throwable) -> Unit)? = null
    private var previewConfig = PreviewSessionConfig()
    /**
     * stopPreview does not reset this field, so the chosen lens carries over into the next
     * startPreview.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * Becomes true only at the end of a successful bindCameraPipelines. It goes back to false when
     * the provider becomes ready and in stopPreview.
     */
    private var previewRunning = false
    private var previewViewAttached = false

    /**
     * A value of 0 makes the next analysis frame write a snapshot. stopPreview and provider-ready
     * both set it back to 0.
     */
    private var lastPreviewSnapshotAtMs = 0L
    /**
     * Holds the previous frame's mean luma, which motionScore compares against.
     * resetAnalysisTelemetry does not clear it, so the first frame after a reset is compared with
     * the last frame that came before it.
     */
    private var lastAverageLuma = 0.0

    /**
     * Written on the analysis thread and by resets on the main thread, read by the watchdog.
     */
    @Volatile var lastFrameAtMs: Long = 0L
        private set

    /**
     * Goes up once per analysis frame and is set back to 0 by resetAnalysisTelemetry. The watchdog
     * reads 0 as "no frames yet".
     */
    @Volatile var analyzedFrameCount: Long = 0L
        private set

    /**
     * Holds the latest human-readable failure: a bind or analysis exception message, or one of the
     * watchdog's texts. It is cleared on STREAMING, on a healthy watchdog tick, on provider-ready
     * and on stop.
     */
    var lastPreviewError: String? = null
        private set

    /**
     * A snapshot of the owner's lifecycle state, taken at provider-ready, at each real bind
     * attempt and at stop.
     */
    var lastLifecycleState: String = "unknown"
        private set

    /**
     * The values set here are "idle", "initializing", "preview-capture", "full" and "stopped".
     */
    var lastBindMode: String = "idle"
        private set

    /**
     * Counts only the bind attempts that passed the attach and size checks. It is zeroed at
     * provider-ready and at stop.
     */
    var bindAttemptCount: Long = 0L
        private set

    /**
     * Holds either a PreviewView.StreamState name from the observer or a local label such as
     * INITIALIZING, BINDING, DETACHED or STOPPED. The watchdog treats only "STREAMING" as a
     * healthy preview.
     */
    var previewStreamState: String = "IDLE"
        private set

    /**
     * PREVIEW_CAPTURE binds Preview and ImageCapture; FULL also binds ImageAnalysis. A successful
     * bind sets this field, and switchCamera and setAspectRatio set it before they rebind.
     */
    private var bindStage: BindStage = BindStage.IDLE
    /**
     * The rotation of the last analysis frame. It is used as the rotation of a photo taken from
     * the preview snapshot.
     */
    private var lastAnalysisRotationDegrees: Int = 0
    var latestPoseSummary: PoseSummarySnapshot? = null
        private set
    /**
     * The throttled JPEG snapshot written by analyzeImage. Every call to resetAnalysisTelemetry in
     * this object passes false, so once set, this field is only ever replaced by a newer snapshot.
     */
    var latestPreviewFrame: PreviewFrameSnapshot? = null
        private set

    /**
     * A frame older than 1800 ms counts as stalled, and 1800 ms is also the spacing between later
     * watchdog ticks. The first tick of a chain comes after 2500 ms.
     */
    private const val HEALTH_STALL_THRESHOLD_MS = 1800L
    private const val HEALTH_WATCHDOG_DELAY_MS = 2500L
    private enum class BindStage { IDLE, PREVIEW_CAPTURE, FULL }
    /**
     * Set by the watchdog when the preview never streams but analysis frames are still arriving.
     * It is cleared on STREAMING, on a camera switch, on an aspect change, at provider-ready and
     * at stop.
     */
    private var analysisOnlyFallbackActive = false
    /**
     * scheduleHealthWatchdog and stopPreview each increase this value. A queued tick that carries
     * an older value returns without rescheduling, so at most one tick chain stays alive.
     */
    private var frameWatchdogGeneration = 0L
    /**
     * This flag and previewRecoveryAttempted make sure the watchdog reports a failure once and
     * tries at most one soft rebind. Each start, camera switch or aspect change clears both flags.
     */
    private var previewFailedReported = false
    private var previewRecoveryAttempted = false
    /**
     * Holds at most one deferred-bind listener. Its identity also tells the posted retry in
     * deferBindUntilLaidOut whether that retry is still current.
     */
    private var pendingLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Drives ImageCapture's flash mode, not the torch. It is forced to false when the front lens
     * is chosen, when the camera has no flash unit, and at stop.
     */
    private var captureFlashEnabledByUser = false

    /**
     * Stores the view, applies mirroring and observes the view's stream state. If a provider and
     * owner exist, it either rebinds a running session at its current stage or finishes a start
     * that was waiting for a surface.
     */
    fun attachPreviewView(view: PreviewView) {
        runOnMainThread {
            previewView = view
            previewViewAttached = true
            applyFrontPreviewMirror()
            bindPreviewStreamObserver(view)
            if (cameraProvider != null && lifecycleOwner != null) {
                if (previewRunning) {
                    // The rebind is posted to the view's queue, so it runs after this block
                    // returns. If the view still has zero size at that point, bindCameraPipelines
                    // defers again until layout.
                    view.post { bindCameraPipelinesSafely(resetTelemetry = false, stage = bindStage) }
                } else if (pendingOnReady != null) {
                    view.post { bindPipelinesForStart() }
                }
            }
        }
    }

    fun detachPreviewView(view: PreviewView) {
        runOnMainThread {
            if (previewView === view) {
                // The listener has to be removed through this view's observer before the reference
                // is dropped, because clearPendingLayoutListener needs the view to find that
                // observer.
                clearPendingLayoutListener(view)
                unbindPreviewStreamObserver(view)
                previewView = null
                // Only the surface reference is dropped; bound pipelines stay as they are. A view
                // that is no longer the attached one leaves the state alone.
                previewViewAttached = false
                previewStreamState = "DETACHED"
            }
        }
    }

    /**
     * This method does not hop to the main thread: the fields are written on the caller's thread,
     * and the provider listener runs on the main executor. onReady or onError fires once, through
     * bindPipelinesForStart or the catch below, and then both callbacks are cleared.
     */
    fun startPreview(
        context: Context,
        owner: LifecycleOwner,
        config: PreviewSessionConfig,
        onReady: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        appContext = context.applicationContext
        lifecycleOwner = owner
        previewConfig = config
        pendingOnReady = onReady
        pendingOnError = onError
        // The pose helper is warmed up on the analysis thread, so it is queued ahead of any
        // analyzeImage call.
        analysisExecutor.execute {
            appContext?.let { PoseLandmarkerHelper.ensureReady(it) }
        }

        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            try {
                cameraProvider = providerFuture.get()
                // With previewRunning false, the attach and layout paths see a pending start and
                // call bindPipelinesForStart, which fires onReady, rather than doing a plain
                // rebind.
                previewRunning = false
                lastPreviewError = null
                analysisOnlyFallbackActive = false
                bindAttemptCount = 0L
                lastBindMode = "initializing"
                lastLifecycleState = owner.lifecycle.currentState.toString()
                previewStreamState = "INITIALIZING"
                lastPreviewSnapshotAtMs = 0L
                bindStage = BindStage.IDLE
                previewFailedReported = false
                previewRecoveryAttempted = false
                resetAnalysisTelemetry(clearLatestPreviewFrame = false)
                log("camera provider ready; lifecycle=$lastLifecycleState previewViewAttached=$previewViewAttached")
                schedulePipelineBind()
            } catch (error: Exception) {
                log("failed to obtain camera provider", error)
                // A provider failure is reported only once, because the callbacks are cleared
                // right after.
                pendingOnError?.invoke(error)
                clearPendingCallbacks()
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Tears the session down in this order: the deferred bind is dropped, the use cases are
     * cleared and everything is unbound, the watchdog generation moves on, and the counters and
     * flags are reset. lensFacing and previewConfig are kept.
     */
    fun stopPreview(onStopped: (() -> Unit)? = null) {
        runOnMainThread {
            previewRunning = false
            // Nulling pendingLayoutListener also cancels the posted retry in
            // deferBindUntilLaidOut, because that retry checks the listener's identity.
            clearPendingLayoutListener(previewView)
            clearBoundUseCases()
            cameraProvider?.unbindAll()
            boundCamera = null
            latestPoseSummary = null
            lastPreviewError = null
            analysisOnlyFallbackActive = false
            // Any tick already queued now carries a stale generation and stops its chain.
            frameWatchdogGeneration += 1
            bindAttemptCount = 0L
            lastBindMode = "stopped"
            lastLifecycleState = lifecycleOwner?.lifecycle?.currentState?.toString() ?: "unknown"
            previewStreamState = if (previewViewAttached) "STOPPED" else "DETACHED"
            lastPreviewSnapshotAtMs = 0L
            bindStage = BindStage.IDLE
            previewFailedReported = false
            previewRecoveryAttempted = false
            captureFlashEnabledByUser = false
            resetAnalysisTelemetry(clearLatestPreviewFrame = false)
            // After this, a start that was deferred is no longer treated as pending, so neither
            // onReady nor onError will fire for it.
            clearPendingCallbacks()
            onStopped?.invoke()
        }
    }

    fun isPreviewRunning(): Boolean = previewRunning
    fun isAnalysisOnlyFallbackActive(): Boolean = analysisOnlyFallbackActive
    fun isPreviewViewAttached(): Boolean = previewViewAttached

    /**
     * Toggles between back and front. When a provider and owner exist, it rebinds at
     * PREVIEW_CAPTURE so that the next STREAMING state promotes the bind to FULL again. onSwitched
     * receives true for the front lens, whether or not the bind succeeded.
     */
    fun switchCamera(onSwitched: (Boolean) -> Unit) {
        runOnMainThread {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                CameraSelector.LENS_FACING_FRONT
            } else {
                CameraSelector.LENS_FACING_BACK
            }
            // The front lens always starts with capture flash off.
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                captureFlashEnabledByUser = false
            }
            applyFrontPreviewMirror()
            if (cameraProvider != null && lifecycleOwner != null) {
                analysisOnlyFallbackActive = false
                previewFailedReported = false
                previewRecoveryAttempted = false
                bindStage = BindStage.PREVIEW_CAPTURE
                resetAnalysisTelemetry(clearLatestPreviewFrame = false)
                log("switching camera; lensFacing=$lensFacing")
                bindCameraPipelinesSafely(resetTelemetry = false, stage = bindStage)
            }
            onSwitched(lensFacing == CameraSelector.LENS_FACING_FRONT)
        }
    }

    /**
     * Replaces only the five size and aspect fields, using copy, so the other config fields such
     * as fps stay as they are. A running session is rebound at PREVIEW_CAPTURE, and onDone runs
     * whether or not that rebind succeeds.
     */
    fun setAspectRatio(
        aspectRatio: String,
        width: Int,
        height: Int,
        frameUploadWidth: Int,
        frameUploadHeight: Int,
        onDone: (() -> Unit)? = null
    ) {
        runOnMainThread {
            // Only these five fields are compared, so an identical request skips the rebind
            // entirely.
            val unchanged = previewConfig.aspectRatio == aspectRatio &&
                previewConfig.width == width &&
                previewConfig.height == height &&
                previewConfig.frameUploadWidth == frameUploadWidth &&
                previewConfig.frameUploadHeight == frameUploadHeight
            if (unchanged) {
                log("aspect unchanged ($aspectRatio ${width}x${height}); skip rebind")
                onDone?.invoke()
                return@runOnMainThread
            }

            previewConfig = previewConfig.copy(
                width = width,
                height = height,
                frameUploadWidth = frameUploadWidth,
                frameUploadHeight = frameUploadHeight,
                aspectRatio = aspectRatio
            )
            log("aspect set to $aspectRatio target=${width}x${height} upload=${frameUploadWidth}x${frameUploadHeight}")
            if (previewRunning && cameraProvider != null && lifecycleOwner != null) {
                analysisOnlyFallbackActive = false
                previewFailedReported = false
                previewRecoveryAttempted = false
                bindStage = BindStage.PREVIEW_CAPTURE
                resetAnalysisTelemetry(clearLatestPreviewFrame = false)
                bindCameraPipelinesSafely(resetTelemetry = false, stage = bindStage)
            }
            onDone?.invoke()
        }
    }

    fun getAspectRatio(): String = previewConfig.aspectRatio

    /**
     * Sets the capture flash preference and reports the state that actually took effect. Asking
     * for true on a camera without a flash unit, or before any camera is bound, makes
     * applyCaptureFlashPreference return false, and onDone then receives false.
     */
    fun setTorchEnabled(enabled: Boolean, onDone: ((Boolean) -> Unit)? = null) {
        runOnMainThread {
            captureFlashEnabledByUser = enabled
            val applied = applyCaptureFlashPreference()
            if (enabled && !applied) {
                captureFlashEnabledByUser = false
            }
            onDone?.invoke(captureFlashEnabledByUser)
        }
    }

    fun isTorchEnabled(): Boolean = captureFlashEnabledByUser

    /**
     * Returns false until a bind has produced a Camera.
     */
    fun hasFlashUnit(): Boolean {
        val camera = boundCamera ?: return false
        return camera.cameraInfo.hasFlashUnit()
    }

    /**
     * Requires appContext and previewRunning. When an ImageCapture is bound, it writes a JPEG to
     * the cache directory; otherwise it copies the latest analysis snapshot. The early errors fire
     * on the caller's thread, while takePicture's results arrive on analysisExecutor.
     */
    fun capturePhoto(
        onSuccess: (CapturePhotoSnapshot) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val context = appContext ?: run {
            onError(IllegalStateException("Preview is not ready for capture"))
            return
        }
        if (!previewRunning) {
            onError(IllegalStateException("Preview is not ready for capture"))
            return
        }

        // The millisecond timestamp, formatted with Locale.US, names both the cache file and the
        // gallery entry.
        val captureId = "cap_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(System.currentTimeMillis())
        val capture = imageCapture
        // imageCapture can be null while previewRunning is true, for example after a rebind
        // cleared the use cases and then threw; the latest preview snapshot is used in that case.
        if (capture == null) {
            captureLatestPreviewFrame(captureId, context, onSuccess, onError)
            return
        }

        val outputFile = File(context.cacheDir, "$captureId.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile).build()
        capture.takePicture(
            outputOptions,
            analysisExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // When savedUri is null, the Uri of the output file is used instead.
                    val localUri = outputFileResults.savedUri?.toString() ?: Uri.fromFile(outputFile).toString()
                    onSuccess(
                        finalizeCaptureSnapshot(
                            context = context,
                            captureId = captureId,
                            outputFile = outputFile,
                            localUri = localUri,
                            width = readImageWidth(outputFile),
                            height = readImageHeight(outputFile),
                            rotationDegrees = readImageRotationDegrees(outputFile)
                        )
                    )
                }

                override fun onError(exception: ImageCaptureException) {
                    onError(exception)
                }
            }
        )
    }

    /**
     * Detaches the analyzer so that the old use case stops calling analyzeImage, then drops every
     * reference. It does not unbind anything; its callers call unbindAll themselves.
     */
    private fun clearBoundUseCases() {
        imageAnalysis?.clearAnalyzer()
        previewUseCase = null
        imageCapture = null
        imageAnalysis = null
        boundCamera = null
    }

    /**
     * A bind exception, such as a missing lens or a bindToLifecycle failure, becomes
     * lastPreviewError and a false result. A deferred bind also returns false but leaves no error.
     */
    private fun bindCameraPipelinesSafely(resetTelemetry: Boolean, stage: BindStage): Boolean {
        return try {
            bindCameraPipelines(resetTelemetry, stage)
        } catch (error: Exception) {
            lastPreviewError = error.message ?: error.javaClass.simpleName
            log("bind camera pipelines failed", error)
            false
        }
    }

    /**
     * Returns false without binding when the provider, owner or view is missing, or when the view
     * has zero size. The zero-size case installs a layout retry. Any exception after unbindAll
     * leaves nothing bound and does not change previewRunning.
     */
    private fun bindCameraPipelines(resetTelemetry: Boolean, stage: BindStage): Boolean {
        val provider = cameraProvider ?: return false
        val owner = lifecycleOwner ?: return false
        val activePreviewView = previewView
        if (activePreviewView == null) {
            previewStreamState = "DETACHED"
            log("preview surface is not attached; deferring camera bind")
            return false
        }
        // A view with zero width or height cannot host the surface yet, so binding waits for the
        // next layout that gives it a size.
        if (activePreviewView.width <= 0 || activePreviewView.height <= 0) {
            log("previewView size is 0x0 (isLaidOut=${activePreviewView.isLaidOut}); deferring bind until layout")
            deferBindUntilLaidOut(activePreviewView, resetTelemetry, stage)
            return false
        }
        logPreviewSurfaceDiagnostics(activePreviewView)

        // Only attempts that reach this point are counted, so deferred binds do not inflate the
        // count.
        bindAttemptCount += 1
        lastBindMode = when (stage) {
            BindStage.PREVIEW_CAPTURE -> "preview-capture"
            BindStage.FULL -> "full"
            else -> "idle"
        }
        lastLifecycleState = owner.lifecycle.currentState.toString()
        previewStreamState = "BINDING"

        log("binding attempt=$bindAttemptCount mode=$lastBindMode stage=$stage lifecycle=$lastLifecycleState previewView=${activePreviewView.width}x${activePreviewView.height} isLaidOut=${activePreviewView.isLaidOut} childCount=${activePreviewView.childCount}")

        if (resetTelemetry) {
            resetAnalysisTelemetry(clearLatestPreviewFrame = false)
        }

        // The old use cases are cleared and everything is unbound before the new selector is
        // built, so a failure further down leaves no camera bound.
        clearBoundUseCases()
        provider.unbindAll()

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        if (!provider.hasCamera(cameraSelector)) {
            throw IllegalStateException("Requested camera lens is not available")
        }

        // The preview and the capture ask for the same target size.
        val targetSize = Size(previewConfig.width, previewConfig.height)

        val preview = Preview.Builder()
            .setTargetResolution(targetSize)
            .build()

        preview.setSurfaceProvider(activePreviewView.surfaceProvider)
        // The flash mode is set here and checked again after the bind by
        // applyCaptureFlashPreference, which turns it off when the camera has no flash unit.
        val flashMode = if (captureFlashEnabledByUser) {
            ImageCapture.FLASH_MODE_ON
        } else {
            ImageCapture.FLASH_MODE_OFF
        }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetRotation(activePreviewView.display?.rotation ?: Surface.ROTATION_0)
            .setTargetResolution(targetSize)
            .setFlashMode(flashMode)
            .build()
        applyFrontPreviewMirror()

        // KEEP_ONLY_LATEST drops frames while analyzeImage is busy instead of queueing them.
        if (stage == BindStage.FULL) {
            // Analysis frames use the frame upload resolution, not the preview resolution.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(Size(previewConfig.frameUploadWidth, previewConfig.frameUploadHeight))
                .build()
            analysis.setAnalyzer(analysisExecutor, ::analyzeImage)
            // The fields are assigned only after bindToLifecycle returns, so a throwing bind
            // leaves them null.
            val camera = provider.bindToLifecycle(owner, cameraSelector, preview, capture, analysis)
            previewUseCase = preview
            imageCapture = capture
            imageAnalysis = analysis
            boundCamera = camera
        } else {
            val camera = provider.bindToLifecycle(owner, cameraSelector, preview, capture)
            previewUseCase = preview
            imageCapture = capture
            imageAnalysis = null
            boundCamera = camera
        }

        // On success, the stage is recorded, previewRunning becomes true and the stream observer
        // is registered again. Re-observing delivers the LiveData's current value to the observer
        // once the owner is active.
        bindStage = stage
        previewRunning = true
        bindPreviewStreamObserver(activePreviewView)
        applyCaptureFlashPreference()

        log("camera pipelines bind completed; mode=$lastBindMode stage=$bindStage")
        return true
    }

    /**
     * Returns true only when a camera is bound, it has a flash unit and the mode was applied. No
     * flash unit forces the preference and the mode off; an exception only logs and returns false.
     */
    private fun applyCaptureFlashPreference(): Boolean {
        val camera = boundCamera ?: return false
        val capture = imageCapture
        val hasFlash = camera.cameraInfo.hasFlashUnit()
        if (!hasFlash) {
            if (captureFlashEnabledByUser) {
                log("capture flash requested but camera has no flash unit; leaving off")
                captureFlashEnabledByUser = false
            }
            capture?.flashMode = ImageCapture.FLASH_MODE_OFF
            return false
        }
        return try {
            // The torch is switched off on every call, so the preference affects only
            // ImageCapture's flash mode.
            camera.cameraControl.enableTorch(false)
            capture?.flashMode = if (captureFlashEnabledByUser) {
                ImageCapture.FLASH_MODE_ON
            } else {
                ImageCapture.FLASH_MODE_OFF
            }
            true
        } catch (error: Exception) {
            log("apply capture flash preference failed", error)
            false
        }
    }

    /**
     * Only writes a debug line with the view's size and each child's class, size and layout
     * status.
     */
    private fun logPreviewSurfaceDiagnostics(view: PreviewView) {
        val childDiagnostics = buildString {
            append("childCount=${view.childCount}")
            for (index in 0 until view.childCount) {
                val child = view.getChildAt(index) ?: continue
                append(" child[$index]=${child.javaClass.simpleName} ${child.width}x${child.height} isLaidOut=${child.isLaidOut}")
            }
        }
        log("preview surface diagnostics: ${view.width}x${view.height} isLaidOut=${view.isLaidOut} $childDiagnostics")
    }

    /**
     * Installs one global-layout listener and one post, and the first of them to see a non-zero
     * size clears the listener and retries. A pending start goes through bindPipelinesForStart so
     * the start callbacks fire; otherwise a plain rebind runs. A post that finds the size still
     * zero does nothing and leaves the listener in place.
     */
    private fun deferBindUntilLaidOut(view: PreviewView, resetTelemetry: Boolean, stage: BindStage) {
        clearPendingLayoutListener(view)
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes that still give zero size are ignored, and the listener stays
                // registered.
                if (view.width <= 0 || view.height <= 0) return
                clearPendingLayoutListener(view)
                log("previewView laid out ${view.width}x${view.height}; retrying bind stage=$stage")
                if (pendingOnReady != null && !previewRunning) {
                    bindPipelinesForStart()
                } else if (previewRunning || cameraProvider != null) {
                    bindCameraPipelinesSafely(resetTelemetry, stage)
                }
            }
        }
        pendingLayoutListener = listener
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        view.post {
            // The identity check stops the post from binding a second time after the listener has
            // already retried, or after stop or a newer deferral replaced it.
            if (view.width > 0 && view.height > 0 && pendingLayoutListener === listener) {
                clearPendingLayoutListener(view)
                log("previewView post-layout ${view.width}x${view.height}; retrying bind stage=$stage")
                if (pendingOnReady != null && !previewRunning) {
                    bindPipelinesForStart()
                } else if (previewRunning || cameraProvider != null) {
                    bindCameraPipelinesSafely(resetTelemetry, stage)
                }
            }
        }
    }

    /**
     * Always clears the field. The listener is removed from the observer only when a view is given
     * and its observer is alive, because removing from a dead ViewTreeObserver throws.
     */
    private fun clearPendingLayoutListener(view: PreviewView?) {
        val listener = pendingLayoutListener ?: return
        pendingLayoutListener = null
        val target = view ?: return
        if (target.viewTreeObserver.isAlive) {
            target.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    /**
     * With a view present, the start bind is posted to that view. Without one,
     * bindPipelinesForStart runs at once, logs that the start is deferred and keeps the callbacks,
     * so attachPreviewView can finish the start later.
     */
    private fun schedulePipelineBind() {
        val activePreviewView = previewView
        if (activePreviewView != null) {
            activePreviewView.post {
                bindPipelinesForStart()
            }
            return
        }
        runOnMainThread {
            bindPipelinesForStart()
        }
    }

    /**
     * A start always binds PREVIEW_CAPTURE with the telemetry reset. A false result caused by a
     * missing or zero-size view keeps the callbacks waiting; any other false result reports
     * "Failed to bind camera pipelines". On success, the watchdog is armed before onReady runs.
     */
    private fun bindPipelinesForStart() {
        val bound = bindCameraPipelinesSafely(resetTelemetry = true, stage = BindStage.PREVIEW_CAPTURE)
        if (!bound) {
            val activePreviewView = previewView
            if (activePreviewView == null || activePreviewView.width <= 0 || activePreviewView.height <= 0) {
                log("start deferred until PreviewView attaches and has non-zero size")
                return
            }
            pendingOnError?.invoke(IllegalStateException("Failed to bind camera pipelines"))
            clearPendingCallbacks()
            return
        }
        scheduleHealthWatchdog()
        pendingOnReady?.invoke()
        clearPendingCallbacks()
    }

    /**
     * Starting a new generation makes any chain still queued stop at its next tick.
     */
    private fun scheduleHealthWatchdog() {
        frameWatchdogGeneration += 1L
        val generation = frameWatchdogGeneration
        scheduleHealthWatchdogTick(generation, HEALTH_WATCHDOG_DELAY_MS)
    }

    /**
     * Each tick judges the preview and the analysis, then schedules the next tick in the same
     * generation. For example, a laid-out view still in IDLE at 2500 ms gets one rebind, and
     * another tick comes 2500 ms later. If the preview is still not streaming then, the watchdog
     * enters analysis-only fallback when frames arrived within the last 1800 ms, or otherwise
     * records "Live preview surface failed to start".
     */
    private fun scheduleHealthWatchdogTick(generation: Long, delayMs: Long) {
        mainHandler.postDelayed({
            if (!previewRunning || generation != frameWatchdogGeneration) return@postDelayed
            val now = System.currentTimeMillis()
            // With no frame yet, the age is Long.MAX_VALUE, so analysis counts as unhealthy.
            val frameAgeMs = if (lastFrameAtMs > 0L) now - lastFrameAtMs else Long.MAX_VALUE
            val previewSurfaceActive = previewViewAttached && previewView != null
            // A preview that has no attached surface is counted as healthy, so a detached view
            // never starts a recovery.
            val previewHealthy = !previewSurfaceActive || previewStreamState == "STREAMING"
            val analysisHealthy = analyzedFrameCount > 0L && frameAgeMs <= HEALTH_STALL_THRESHOLD_MS

            if (previewSurfaceActive && !previewHealthy) {
                if (!previewRecoveryAttempted) {
                    previewRecoveryAttempted = true
                    // The soft rebind runs only when the view has a size. Otherwise the same tick
                    // goes straight on to the failure report.
                    val sizeOk = previewView?.let { it.width > 0 && it.height > 0 } == true
                    if (sizeOk) {
                        log("preview watchdog: stream still $previewStreamState; attempting one soft recovery rebind (stage=PREVIEW_CAPTURE)")
                        bindCameraPipelinesSafely(resetTelemetry = false, stage = BindStage.PREVIEW_CAPTURE)
                        scheduleHealthWatchdogTick(generation, HEALTH_WATCHDOG_DELAY_MS)
                        return@postDelayed
                    }
                }
                if (!previewFailedReported) {
                    previewFailedReported = true
                    if (analysisHealthy) {
                        activateAnalysisOnlyFallback("Live preview unavailable, using degraded preview")
                    } else {
                        lastPreviewError = "Live preview surface failed to start"
                    }
                    log("preview watchdog: stream still $previewStreamState after recovery window; not rebinding again. bindAttempts=$bindAttemptCount stage=$bindStage")
                }
                // No further rebinds after the single soft recovery attempt.
            } else if (previewHealthy && !analysisOnlyFallbackActive) {
                lastPreviewError = null
                previewFailedReported = false
            }

            // Stalled analysis frames are only logged, never rebound.
            if (bindStage == BindStage.FULL && imageAnalysis != null) {
                val analysisStalled = analyzedFrameCount == 0L || frameAgeMs > HEALTH_STALL_THRESHOLD_MS
                if (analysisStalled) {
                    log("analysis watchdog: frames stalled (count=$analyzedFrameCount ageMs=$frameAgeMs); NOT rebinding")
                }
            }

            // After the first tick, ticks come every 1800 ms until stop, a new generation, or
            // previewRunning turning false.
            scheduleHealthWatchdogTick(generation, HEALTH_STALL_THRESHOLD_MS)
        }, delayMs)
    }

    /**
     * Copies latest_preview.jpg into a capture file and finalizes it like a real capture. Any
     * exception goes to onError.
     */
    private fun captureLatestPreviewFrame(
        captureId: String,
        context: Context,
        onSuccess: (CapturePhotoSnapshot) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val previewFrame = latestPreviewFrame ?: run {
            onError(IllegalStateException("Preview frame is not ready for capture"))
            return
        }
        try {
            // When the Uri has no path, File("") is used, which fails the exists check and is
            // reported as a missing file.
            val sourceFile = File(Uri.parse(previewFrame.uri).path.orEmpty())
            if (!sourceFile.exists()) {
                onError(IllegalStateException("Preview frame file is missing"))
                return
            }
            val outputFile = File(context.cacheDir, "$captureId.jpg")
            sourceFile.copyTo(outputFile, overwrite = true)
            onSuccess(
                finalizeCaptureSnapshot(
                    context = context,
                    captureId = captureId,
                    outputFile = outputFile,
                    localUri = Uri.fromFile(outputFile).toString(),
                    width = readImageWidth(outputFile) ?: previewFrame.width,
                    height = readImageHeight(outputFile) ?: previewFrame.height,
                    rotationDegrees = lastAnalysisRotationDegrees
                )
            )
        } catch (error: Exception) {
            onError(error)
        }
    }

    /**
     * Publishes the JPEG to the gallery and builds the result either way. A non-null publish
     * result means the file was saved to the gallery, and only then is a toast posted on the main
     * thread.
     */
    private fun finalizeCaptureSnapshot(
        context: Context,
        captureId: String,
        outputFile: File,
        localUri: String,
        width: Int?,
        height: Int?,
        rotationDegrees: Int?
    ): CapturePhotoSnapshot {
        val publishResult = GalleryMediaStore.publishJpeg(
            context = context,
            sourceFile = outputFile,
            displayName = "$captureId.jpg"
        )
        if (publishResult != null) {
            runOnMainThread {
                Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show()
            }
        } else {
            log("capture saved locally but not published to gallery: $captureId")
        }
        return CapturePhotoSnapshot(
            captureId = captureId,
            localUri = localUri,
            width = width,
            height = height,
            rotationDegrees = rotationDegrees,
            cameraFacing = currentCameraFacingLabel(),
            galleryUri = publishResult?.galleryUri,
            savedToGallery = publishResult != null
        )
    }

    /**
     * Runs on analysisExecutor for each frame in FULL mode. use closes the frame even when a step
     * throws, so CameraX can deliver the next one. In order, it updates the counters, the luma
     * mean and variance, the scores, the throttled snapshot and the pose summary; any exception is
     * only stored and logged.
     */
    private fun analyzeImage(image: ImageProxy) {
        image.use { frame ->
            try {
                val nowMs = System.currentTimeMillis()
                analyzedFrameCount += 1
                lastFrameAtMs = nowMs
                lastAnalysisRotationDegrees = frame.imageInfo.rotationDegrees

                val yPlane = frame.planes.firstOrNull()?.buffer
                val lumaBytes = yPlane?.let {
                    // get(out) moves the buffer's position, but yuv420888ToNv21 reads with
                    // absolute indexes, so the JPEG conversion below is not affected.
                    ByteArray(it.remaining()).also { out -> it.get(out) }
                } ?: ByteArray(0)

                var averageLuma = 0.0
                var variance = 0.0
                if (lumaBytes.isNotEmpty()) {
                    var sum = 0
                    for (value in lumaBytes) {
                        sum += value.toInt() and 0xFF
                    }
                    averageLuma = sum.toDouble() / lumaBytes.size.toDouble()
                    variance = lumaBytes.map { value ->
                        val pixel = (value.toInt() and 0xFF).toDouble()
                        val delta = pixel - averageLuma
                        delta * delta
                    }.average()
                }

                // Variance is scaled so that 1024 gives 0.25 and 4096 or more gives 1.0. Motion is
                // the change in mean luma divided by 32: a change of 8 gives 0.25, and 32 or more
                // gives 1.0.
                val sharpnessScore = normalize(variance / 4096.0)
                val motionScore = normalize(kotlin.math.abs(averageLuma - lastAverageLuma) / 32.0)
                lastAverageLuma = averageLuma

                val context = appContext
                // A snapshot is written when the interval has passed or when none exists yet.
                val shouldRefreshPreviewSnapshot = context != null && (
                    nowMs - lastPreviewSnapshotAtMs >= previewSnapshotIntervalMs() || latestPreviewFrame == null
                )
                if (context != null && shouldRefreshPreviewSnapshot) {
                    val jpegBytes = yuv420ToJpegBytes(frame)
                    // The same cache file is overwritten each time, and captureLatestPreviewFrame
                    // copies it.
                    val snapshotFile = File(context.cacheDir, "latest_preview.jpg")
                    snapshotFile.outputStream().use { output ->
                        output.write(jpegBytes)
                    }
                    latestPreviewFrame = PreviewFrameSnapshot(
                        fileName = snapshotFile.name,
                        uri = Uri.fromFile(snapshotFile).toString(),
                        mimeType = "image/jpeg",
                        timestampMs = nowMs.toDouble(),
                        width = frame.width,
                        height = frame.height
                    )
                    lastPreviewSnapshotAtMs = nowMs
                }

                if (analyzedFrameCount == 1L) {
                    log("received first analysis frame ${frame.width}x${frame.height}")
                }

                // With no appContext, every pose field in the summary is null and subjectCount is
                // 0.
                val poseSignals = appContext?.let { PoseLandmarkerHelper.analyze(it, frame) }
                val summary = PoseSummarySnapshot(
                    poseSignals?.poseScore,
                    poseSignals?.expressionScore,
                    sharpnessScore,
                    poseSignals?.poseConfidence,
                    poseSignals?.subjectCount ?: 0,
                    motionScore,
                    poseSignals?.subjectRole,
                    if ((poseSignals?.subjectCount ?: 0) > 0) "人像" else "取景中",
                    poseSignals?.poseConfidence
                )
                latestPoseSummary = summary

                // Logs the first frame and then every 45th one.
                if (analyzedFrameCount == 1L || analyzedFrameCount % 45L == 0L) {
                    log("pose subject=${summary.subjectCount} score=${summary.poseScore} conf=${summary.poseConfidence} err=${PoseLandmarkerHelper.lastError()}")
                }
            } catch (error: Exception) {
                lastPreviewError = error.message ?: error.javaClass.simpleName
                log("analyze image failed", error)
            }
        }
    }

    /**
     * Encodes the whole frame at JPEG quality 72.
     */
    private fun yuv420ToJpegBytes(image: ImageProxy): ByteArray {
        val nv21 = yuv420888ToNv21(image)
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val output = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 72, output)
        return output.toByteArray()
    }

    /**
     * Builds an NV21 buffer of width*height luma bytes followed by width*height/2 chroma bytes;
     * for 640x480 that is 307200 + 153600 = 460800 bytes. Reading through each plane's row and
     * pixel stride copies only real samples, whether the planes are padded or interleaved.
     */
    private fun yuv420888ToNv21(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        val ySize = width * height
        val uvSize = width * height / 4
        val nv21 = ByteArray(ySize + uvSize * 2)

        val yBuffer = image.planes[0].buffer
        val yRowStride = image.planes[0].rowStride
        val yPixelStride = image.planes[0].pixelStride
        var outputOffset = 0
        for (row in 0 until height) {
            val rowOffset = row * yRowStride
            for (col in 0 until width) {
                nv21[outputOffset++] = yBuffer.get(rowOffset + col * yPixelStride)
            }
        }

        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer
        val uRowStride = image.planes[1].rowStride
        val vRowStride = image.planes[2].rowStride
        val uPixelStride = image.planes[1].pixelStride
        val vPixelStride = image.planes[2].pixelStride
        outputOffset = ySize

        // NV21 stores chroma as interleaved V/U pairs after the luma plane.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                val uIndex = row * uRowStride + col * uPixelStride
                val vIndex = row * vRowStride + col * vPixelStride
                // NV21 puts the V sample before the U sample in each pair.
                nv21[outputOffset++] = vBuffer.get(vIndex)
                nv21[outputOffset++] = uBuffer.get(uIndex)
            }
        }
        return nv21
    }

    private fun normalize(value: Double): Double = value.coerceIn(0.0, 1.0)

    /**
     * Snapshots are spaced at one frame period, but never less than 200 ms. An fps of 30 gives 33,
     * so 200 is used; an fps of 0 is raised to 1 and gives 1000 ms.
     */
    private fun previewSnapshotIntervalMs(): Long {
        val fps = previewConfig.fps.coerceAtLeast(1)
        return maxOf(MIN_PREVIEW_SNAPSHOT_INTERVAL_MS, 1_000L / fps)
    }

    /**
     * inJustDecodeBounds reads only the header. A file that cannot be decoded leaves a
     * non-positive width, which becomes null.
     */
    private fun readImageWidth(file: File): Int? {
        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(file.absolutePath, options)
        return options.outWidth.takeIf { it > 0 }
    }

    private fun readImageHeight(file: File): Int? {
        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(file.absolutePath, options)
        return options.outHeight.takeIf { it > 0 }
    }

    /**
     * Only the three pure rotations are mapped. Other orientation values, including the flipped
     * ones, give 0, and an unreadable file gives null.
     */
    private fun readImageRotationDegrees(file: File): Int? {
        return try {
            val exif = ExifInterface(file.absolutePath)
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (error: Exception) {
            null
        }
    }

    private fun currentCameraFacingLabel(): String {
        return if (lensFacing == CameraSelector.LENS_FACING_FRONT) "front" else "back"
    }

    /**
     * A front-lens preview is flipped horizontally through scaleX, and the back lens resets it to
     * 1.
     */
    private fun applyFrontPreviewMirror() {
        val view = previewView ?: return
        val shouldMirror = lensFacing == CameraSelector.LENS_FACING_FRONT
        view.scaleX = if (shouldMirror) -1f else 1f
    }

    private fun clearPendingCallbacks() {
        pendingOnReady = null
        pendingOnError = null
    }

    private fun activateAnalysisOnlyFallback(reason: String) {
        analysisOnlyFallbackActive = true
        lastPreviewError = reason
    }

    /**
     * Resets the frame count and age so the watchdog sees a fresh stream. lastAverageLuma and
     * lastPreviewSnapshotAtMs are left unchanged.
     */
    private fun resetAnalysisTelemetry(clearLatestPreviewFrame: Boolean) {
        analyzedFrameCount = 0L
        lastFrameAtMs = 0L
        lastAnalysisRotationDegrees = 0
        latestPoseSummary = null
        if (clearLatestPreviewFrame) {
            latestPreviewFrame = null
        }
    }

    /**
     * When called off the main thread, the block is posted and runs later, so its callbacks then
     * fire after this call has returned.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * removeObservers drops every observer tied to this owner on the view's LiveData before the
     * shared observer is added again, so repeated binds do not stack registrations.
     */
    private fun bindPreviewStreamObserver(view: PreviewView) {
        val owner = lifecycleOwner ?: return
        view.previewStreamState.removeObservers(owner)
        view.previewStreamState.observe(owner, previewStreamObserver)
    }

    private fun unbindPreviewStreamObserver(view: PreviewView) {
        val owner = lifecycleOwner ?: return
        view.previewStreamState.removeObservers(owner)
    }

    /**
     * Mirrors the stream state into previewStreamState. STREAMING clears the fallback and error
     * flags, and while running at PREVIEW_CAPTURE it triggers a single promotion to FULL. After
     * that the stage is FULL, so later STREAMING events do not rebind.
     */
    private val previewStreamObserver = Observer<PreviewView.StreamState> { state ->
        previewStreamState = state.name
        if (state == PreviewView.StreamState.STREAMING) {
            analysisOnlyFallbackActive = false
            lastPreviewError = null
            previewFailedReported = false
            if (previewRunning && bindStage == BindStage.PREVIEW_CAPTURE) {
                log("stream STREAMING; promoting bind to Preview+Capture+Analysis")
                bindCameraPipelinesSafely(resetTelemetry = false, stage = BindStage.FULL)
            }
        }
        log("preview stream state=$previewStreamState")
    }

    /**
     * Messages without an error are logged at debug level, and messages with one at error level
     * with the stack trace.
     */
    private fun log(message: String, error: Throwable? = null) {
        if (error == null) {
            android.util.Log.d(TAG, message)
        } else {
            android.util.Log.e(TAG, message, error)
        }
    }
}
