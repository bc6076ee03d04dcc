/*
 * Turns CameraX frames into heuristic pose signals using MediaPipe Pose Landmarker on the CPU.
 * analyze lazily builds one shared landmarker through ensureReady, then copies the YUV_420_888
 * ImageProxy into an NV21 buffer. It JPEG-compresses and decodes that buffer into a rotated
 * Bitmap, runs detect, and score reduces the landmarks to weighted scores clamped to 0..1. The
 * landmarker, a sticky init-failure flag and the last error message live in volatile fields that
 * close resets. analyze returns null when init, bitmap conversion or detection fails.
 */
package com.talrevia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageProxy
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * On-device MediaPipe Pose Landmarker (Lite).
 * Role: pose / expression / framing signals.
 */
object PoseLandmarkerHelper {
    private const val TAG = "PoseLandmarker"
    private const val MODEL_ASSET = "pose_landmarker_lite.task"
    /**
     * Serves as all three MediaPipe confidence thresholds and as the average-confidence cut-off
     * for counting a pose as a subject.
     */
    private const val MIN_PRESENCE = 0.45f

    /**
     * Scores are clamped to 0..1 by normalize, except the fixed fallback values that score uses
     * when no pose or no face landmarks are found.
     */
    data class PoseSignals(
        val poseScore: Double,
        val expressionScore: Double,
        val poseConfidence: Double,
        /** Number of detected poses whose average landmark confidence reaches [MIN_PRESENCE]. */
        val subjectCount: Int,
        /** Role of the best-scored pose. */
        val subjectRole: String,
    )

    /**
     * Null means the landmarker has not been built yet or has been closed; only ensureReady and
     * close assign it.
     */
    @Volatile
    private var landmarker: PoseLandmarker? = null

    /**
     * Once true, ensureReady returns false without retrying until close clears it.
     */
    @Volatile
    private var initFailed: Boolean = false

    /**
     * Set by init and detect failures; close does not clear it, so it keeps the most recent
     * message.
     */
    @Volatile
    private var lastError: String? = null

    /**
     * Returns true immediately once a landmarker exists, so building happens at most once per
     * successful init.
     */
    fun ensureReady(context: Context): Boolean {
        if (landmarker != null) {
            return true
        }
        if (initFailed) {
            return false
        }
        return try {
            val base = BaseOptions
                .builder()
                .setModelAssetPath(MODEL_ASSET)
                .setDelegate(Delegate.CPU)
                .build()
            // IMAGE mode treats each frame independently, and up to two poses are reported per
            // frame.
            val options = PoseLandmarker.PoseLandmarkerOptions
                .builder()
                .setBaseOptions(base)
                .setRunningMode(RunningMode.IMAGE)
                .setNumPoses(2)
                .setMinPoseDetectionConfidence(MIN_PRESENCE)
                .setMinPosePresenceConfidence(MIN_PRESENCE)
                .setMinTrackingConfidence(MIN_PRESENCE)
                .build()
            // Uses the application context so the singleton does not keep the caller's Context
            // alive.
            landmarker = PoseLandmarker.createFromOptions(context.applicationContext, options)
            Log.i(TAG, "PoseLandmarker Lite ready")
            true
        } catch (error: Exception) {
            initFailed = true
            lastError = error.message ?: error.javaClass.simpleName
            Log.e(TAG, "PoseLandmarker init failed: $lastError", error)
            false
        }
    }

    fun lastError(): String? = lastError

    /**
     * Clearing initFailed lets the next ensureReady attempt a fresh build.
     */
    fun close() {
        try {
            landmarker?.close()
        } catch (_: Exception) {
        }
        landmarker = null
        initFailed = false
    }

    /**
     * The ImageProxy is only read here and is not closed. The converted bitmap is recycled in
     * finally on every path after conversion.
     */
    fun analyze(context: Context, image: ImageProxy): PoseSignals? {
        if (!ensureReady(context)) {
            return null
        }
        val marker = landmarker ?: return null
        val bitmap = imageProxyToBitmap(image) ?: return null
        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            val result = marker.detect(mpImage)
            return score(result)
        } catch (error: Exception) {
            lastError = error.message ?: error.javaClass.simpleName
            Log.w(TAG, "pose detect failed: $lastError")
            return null
        } finally {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    private fun score(result: PoseLandmarkerResult): PoseSignals {
        val poses = result.landmarks()
        if (poses.isNullOrEmpty()) {
            // Returned when MediaPipe finds no person, with neutral-low scores and zero subjects.
            return PoseSignals(
                poseScore = 0.12,
                expressionScore = 0.20,
                poseConfidence = 0.0,
                subjectCount = 0,
                subjectRole = "unknown",
            )
        }

        // MediaPipe may return several poses in one frame: the subject plus background people.
        // Pick the best-scored pose as the primary subject and report how many we saw.
        val scored = poses.map { person ->
            val confidence = person.map { landmark ->
                try {
                    // Per-landmark confidence is visibility, else presence, else 0; a throwing
                    // accessor falls back to presence or 0.5.
                    landmark.visibility().orElse(landmark.presence().orElse(0f))
                } catch (_: Exception) {
                    try {
                        landmark.presence().orElse(0.5f)
                    } catch (_: Exception) {
                        0.5f
                    }
                }
            }.let { values -> if (values.isNotEmpty()) values.average().toFloat() else 0f }
            person to confidence
        }.sortedByDescending { it.second }

        // The list is non-empty because poses was checked, and the descending sort puts the most
        // confident pose first.
        val (best, maxConfidence) = scored.first()
        val countedSubjects = scored.count { it.second >= MIN_PRESENCE }

        // MediaPipe: 0=nose, 2/5=left/right eye, 11/12=shoulder, 23/24=hip
        val nose = visibilityOf(best, 0)
        val leftShoulder = visibilityOf(best, 11)
        val rightShoulder = visibilityOf(best, 12)
        val leftHip = visibilityOf(best, 23)
        val rightHip = visibilityOf(best, 24)
        // Averages the four visibilities, so a missing landmark counts as 0 and pulls the torso
        // value down.
        val torso = listOf(leftShoulder, rightShoulder, leftHip, rightHip).average().toFloat()
        // Penalises distance of the nose from (0.5, 0.38). For example, a nose at (0.6, 0.5) gives
        // 0.16 + 0.144 = 0.304, so framing is 0.696.
        val framing = positionOf(best, 0)?.let { (x, y) ->
            (1.0 - min(1.0, abs(x - 0.5f) * 1.6 + abs(y - 0.38f) * 1.2)).toFloat()
        } ?: 0.35f
        val upright = run {
            val ls = positionOf(best, 11)
            val rs = positionOf(best, 12)
            val lh = positionOf(best, 23)
            val rh = positionOf(best, 24)
            if (ls == null || rs == null || lh == null || rh == null) {
                0.5f
            } else {
                val shoulderY = (ls.second + rs.second) / 2f
                val hipY = (lh.second + rh.second) / 2f
                // Normalized y grows downward, so hips more than 0.05 below the shoulders read as
                // upright.
                if (hipY > shoulderY + 0.05f) 0.9f else 0.45f
            }
        }
        // The weights sum to 1.0. For example, with all inputs at 0.8, poseScore is 0.8.
        val poseScore = normalize(
            maxConfidence * 0.25 +
                torso * 0.25 +
                nose * 0.2 +
                framing * 0.15 +
                upright * 0.15,
        )

        val nosePosition = positionOf(best, 0)
        val leftEye = positionOf(best, 2) // MediaPipe left eye at (2,5) in BlazePose
        val rightEye = positionOf(best, 5)
        // faceFacing compares the nose x to the midpoint between the eyes. For example, eyes at
        // 0.45 and 0.55 with the nose at 0.52 give 1 − 0.02/0.085 ≈ 0.765.
        val expressionScore = if (nosePosition != null && leftEye != null && rightEye != null) {
            val eyeCenter = (leftEye.first + rightEye.first) / 2f
            val eyeSpan = abs(leftEye.first - rightEye.first)
            // A near-zero eye span would make the divisor tiny, so a fixed 0.40 is used instead.
            val faceFacing = if (eyeSpan < 0.01f) 0.40f else {
                1f - min(1f, abs(nosePosition.first - eyeCenter) / (eyeSpan * 0.85f))
            }
            normalize(nose * 0.35 + faceFacing * 0.65)
        } else {
            0.45
        }
        // Uses the same 0.55 poseScore threshold whether one or two poses were seen.
        val role = when {
            countedSubjects <= 0 -> "unknown"
            poseScore >= 0.55 -> "real_subject"
            else -> "background_person"
        }

        return PoseSignals(
            poseScore = poseScore,
            expressionScore = expressionScore,
            poseConfidence = normalize(maxConfidence.toDouble()),
            subjectCount = maxOf(countedSubjects, if (maxConfidence >= MIN_PRESENCE) 1 else 0),
            subjectRole = role,
        )
    }

    /**
     * An index past the landmark list yields 0, the same as an invisible landmark.
     */
    private fun visibilityOf(best: List<NormalizedLandmark>, index: Int): Float {
        if (index !in best.indices) {
            return 0f
        }
        val landmark = best[index]
        return try {
            landmark.visibility().orElse(landmark.presence().orElse(0f))
        } catch (_: Exception) {
            try {
                landmark.presence().orElse(0f)
            } catch (_: Exception) {
                0f
            }
        }
    }

    /**
     * Coordinates are MediaPipe's normalized x and y, roughly 0..1 across the rotated bitmap.
     */
    private fun positionOf(best: List<NormalizedLandmark>, index: Int): Pair<Float, Float>? {
        if (index !in best.indices) {
            return null
        }
        val landmark = best[index]
        return Pair(landmark.x(), landmark.y())
    }

    private fun normalize(value: Double): Double = min(1.0, max(0.0, value))

    /**
     * Goes through a quality-70 JPEG round trip, then applies the frame's rotationDegrees so
     * landmarks are measured on an upright image.
     */
    private fun imageProxyToBitmap(image: ImageProxy): Bitmap? {
        return try {
            val nv21 = yuv420888ToNv21(image)
            val yuv = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
            val out = ByteArrayOutputStream()
            yuv.compressToJpeg(Rect(0, 0, image.width, image.height), 70, out)
            val bytes = out.toByteArray()
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val rotation = image.imageInfo.rotationDegrees
            if (rotation == 0) {
                decoded
            } else {
                val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                    .also {
                        // createBitmap can return the source instance itself, so the decoded
                        // bitmap is recycled only when a new one was made.
                        if (it !== decoded && !decoded.isRecycled) {
                            decoded.recycle()
                        }
                    }
            }
        } catch (error: Exception) {
            Log.w(TAG, "yuv->bitmap failed: ${error.message}")
            null
        }
    }

    /**
     * Builds the NV21 layout of a full Y plane followed by interleaved V/U at quarter size. For
     * example, a 4x2 frame needs 8 + 2×2 = 12 bytes.
     */
    private fun yuv420888ToNv21(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        val ySize = width * height
        val uvSize = width * height / 4
        val nv21 = ByteArray(ySize + uvSize * 2)

        val yPlane = image.planes[0]
        val yBuffer = yPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        var offset = 0
        // Reads through rowStride and pixelStride so row padding in the source planes is skipped.
        for (row in 0 until height) {
            val rowOffset = row * yRowStride
            for (col in 0 until width) {
                nv21[offset++] = yBuffer.get(rowOffset + col * yPixelStride)
            }
        }

        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer
        val uRowStride = image.planes[1].rowStride
        val vRowStride = image.planes[2].rowStride
        val uPixelStride = image.planes[1].pixelStride
        val vPixelStride = image.planes[2].pixelStride

        // NV21 expects interleaved V/U after Y plane
        var uvOffset = ySize
        // Chroma is subsampled 2x2, so there is one U and one V sample per 2x2 block of luma.
        for (row in 0 until height / 2) {
            val uRow = row * uRowStride
            val vRow = row * vRowStride
            for (col in 0 until width / 2) {
                val u = uBuffer.get(uRow + col * uPixelStride)
                val v = vBuffer.get(vRow + col * vPixelStride)
                // NV21 stores V before U in each pair.
                nv21[uvOffset++] = v
                nv21[uvOffset++] = u
            }
        }
        return nv21
    }
}
