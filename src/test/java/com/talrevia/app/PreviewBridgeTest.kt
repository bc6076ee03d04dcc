/*
 * Drives TalreViaPreviewBridgeModule and TalreViaPreviewController through Host, with a small grey
 * picture as the camera scene and MediaPipe poses placed by hand. The controller is one object
 * shared across tests. Each test therefore starts with no poses and ends on the back lens with the
 * preview stopped. start grants the camera, begins a small preview and waits for the first pose
 * summary. Results are read through the bridge or straight from the controller. Timings are pumped
 * or sampled in wall-clock time.
 */
package com.talrevia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.Surface
import android.view.View
import androidx.camera.core.SceneCamera
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.util.Optional
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class PreviewBridgeTest {
  private lateinit var host: Host
  private lateinit var bridge: TalreViaPreviewBridgeModule
  private val controller = TalreViaPreviewController

  @Before
  fun launch() {
    // Two pixels of grey 96 and 160 give a known luma edge for the sharpness check.
    host = Host(scene = picture(2, 1, Color.rgb(96, 96, 96), Color.rgb(160, 160, 160)))
    bridge = host.module(TalreViaPreviewBridgeModule.MODULE_NAME)
    // Poses placed by an earlier test stay on PoseLandmarker until replaced, so each test begins
    // with none.
    PoseLandmarker.placePoses(emptyList())
  }

  @After
  fun stop() {
    // If the front lens was left on, one more switch restores the back lens before the preview
    // stops.
    controller.switchCamera { front -> if (front) controller.switchCamera {} }
    controller.stopPreview()
    host.tearDown()
  }

  /**
   * Colours repeat across pixels in index order, so picture(1, 1, RED) is one red pixel.
   */
  private fun picture(width: Int, height: Int, vararg colors: Int): Bitmap =
    Bitmap.createBitmap(IntArray(width * height) { colors[it % colors.size] }, width, height, Bitmap.Config.ARGB_8888)

  private fun start(vararg config: Pair<String, Any?>): RecordingPromise {
    host.grant("CAMERA")
    val small = arrayOf("width" to 96, "height" to 128, "frameUploadWidth" to 48, "frameUploadHeight" to 64)
    return host.call(400) { bridge.startPreview(jsMap(*small, *config), it) }.also {
      // Returns at once if the stream is not STREAMING, so tests of a failing preview do not hang.
      // Otherwise it waits for the first pose summary.
      host.pumpUntil { controller.previewStreamState != "STREAMING" || controller.latestPoseSummary != null }
    }
  }

  private fun diagnostics() = host.call { bridge.getPreviewDiagnostics(it) }.map

  private fun capture() = host.await { bridge.capturePhoto(it) }

  /** The pose summary once two more frames have been analyzed. */
  private fun awaitFrames(): PoseSummarySnapshot {
    // Two more frames, not one, so a frame already under analysis when the scene changed cannot
    // supply the summary.
    val count = controller.analyzedFrameCount
    host.pumpUntil { controller.analyzedFrameCount >= count + 2 }
    return controller.latestPoseSummary!!
  }

  /** The values a reading takes over a while, sampled faster than frames arrive. */
  private fun <T> seen(ms: Long, read: () -> T): Set<T> {
    // A set keeps each distinct value once, so a value seen in a single frame still shows up.
    val values = mutableSetOf<T>()
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
      values += read()
      Thread.sleep(3)
    }
    return values
  }

  private fun previewView() = (host.mounted as ForceLayoutPreviewHost).previewView

  @Test
  fun bridgesAreAvailable() {
    assertTrue(bridge.isPreviewBridgeAvailable())
    assertTrue(bridge.isPoseBridgeAvailable())
  }

  @Test
  fun startBindsPreviewAndCaptureThenAnalysisOnceStreaming() {
    assertEquals("PREVIEW_NO_PERMISSION", host.call { bridge.startPreview(jsMap(), it) }.code)
    host.grant("CAMERA")
    val started = RecordingPromise()
    bridge.startPreview(jsMap(), started)
    // Tasks run one at a time until the promise settles, so the bind mode is read before later
    // frames can rebind.
    while (!started.settled) shadowOf(Looper.getMainLooper()).runOneTask()
    assertNull(started.code)
    // The first bind is preview and capture only. Once streaming, a second bind adds analysis,
    // making two attempts.
    assertEquals("preview-capture", controller.lastBindMode)
    host.pump(300)
    assertEquals("full", controller.lastBindMode)
    assertEquals(2L, controller.bindAttemptCount)
    assertTrue(controller.analyzedFrameCount > 0)
  }

  @Test
  fun startRejectsWithoutAnActivity() {
    host.grant("CAMERA")
    host.context.onHostDestroy(host.activity)
    assertEquals("PREVIEW_NO_ACTIVITY", host.call { bridge.startPreview(jsMap(), it) }.code)
  }

  @Test
  fun startWaitsForThePreviewViewToMountAndLayOut() {
    host.unmount()
    val started = start()
    // With no preview view mounted, the start waits in DETACHED. Mounting and laying out the view
    // settles it.
    assertFalse(started.settled)
    assertEquals("DETACHED", diagnostics()["previewStreamState"])
    host.mount()
    assertTrue(started.settled)
  }

  @Test
  fun missingAndNullConfigFieldsTakeTheDefaults() {
    host.grant("CAMERA")
    // A null field counts as missing. The defaults give 480×640 analysis frames, 960×1280 photos
    // and 4:3.
    host.call(600) { bridge.startPreview(jsMap("width" to null, "fps" to null, "aspectRatio" to null), it) }
    assertEquals(480, controller.latestPreviewFrame!!.width)
    assertEquals(640, controller.latestPreviewFrame!!.height)
    val photo = capture().map
    assertEquals(960, photo["width"])
    assertEquals(1280, photo["height"])
    assertEquals("4:3", controller.getAspectRatio())
  }

  @Test
  fun stopUnbindsAndClearsThePoseSummary() {
    start()
    assertTrue(host.call { bridge.getLatestPoseSummary(it) }.value != null)
    // Stop settles, clears the summary and marks the bind mode stopped. The analysed-frame count
    // resets and stays 0 through 200 ms more of pumping.
    assertTrue(host.call { bridge.stopPreview(it) }.settled)
    assertNull(host.call { bridge.getLatestPoseSummary(it) }.value)
    val diagnostics = diagnostics()
    assertEquals(false, diagnostics["previewRunning"])
    assertEquals("stopped", diagnostics["lastBindMode"])
    host.pump(200)
    assertEquals(0L, controller.analyzedFrameCount)
  }

  @Test
  fun latestFrameIsAJpegOfTheSceneAtTheAnalysisSize() {
    SceneCamera.setScene(picture(1, 1, Color.RED))
    start()
    val frame = host.call { bridge.getLatestPreviewFrame(it) }.map
    assertEquals("image/jpeg", frame["mimeType"])
    val jpeg = BitmapFactory.decodeFile(Uri.parse(frame["uri"] as String).path)
    assertEquals(48, jpeg.width)
    assertEquals(64, jpeg.height)
    // JPEG is lossy, so the centre pixel of the red scene is only checked to be near red.
    val pixel = jpeg.getPixel(24, 32)
    assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60)
  }

  @Test
  fun latestFrameIsRefreshedNoFasterThanTheSnapshotInterval() {
    // Distinct frame timestamps must be at least 500 ms apart at 2 fps and at least 200 ms apart
    // at 30 fps.
    for ((fps, interval) in listOf(2 to 500.0, 30 to 200.0)) {
      start("fps" to fps)
      val times = seen(1300) { controller.latestPreviewFrame?.timestampMs }.filterNotNull().sorted()
      assertTrue(times.size >= 2)
      times.zipWithNext { earlier, later -> assertTrue("fps $fps", later - earlier >= interval) }
      controller.stopPreview()
    }
  }

  @Test
  fun diagnosticsReportTheRunningSession() {
    start()
    val diagnostics = diagnostics()
    assertEquals(true, diagnostics["previewRunning"])
    assertNull(diagnostics["lastPreviewError"])
    // Numbers cross the bridge as Double. The last frame must be under a second old.
    assertTrue(System.currentTimeMillis() - (diagnostics["lastFrameAtMs"] as Double) < 1000)
    assertEquals(false, diagnostics["analysisOnlyFallbackActive"])
    assertEquals("RESUMED", diagnostics["lastLifecycleState"])
    assertEquals(true, diagnostics["previewViewAttached"])
    assertEquals("STREAMING", diagnostics["previewStreamState"])
  }

  @Test
  fun watchdogRebindsOnceThenReportsAPreviewThatNeverStreams() {
    // An invisible preview never streams, so only the first bind happens. After 2.6 s the watchdog
    // rebinds once. It does not rebind again during 4.5 s more, and it records the error.
    previewView().visibility = View.INVISIBLE
    start()
    assertEquals(1L, controller.bindAttemptCount)
    host.pump(2600)
    assertEquals(2L, controller.bindAttemptCount)
    host.pump(4500)
    assertEquals(2L, controller.bindAttemptCount)
    assertEquals("Live preview surface failed to start", diagnostics()["lastPreviewError"])
  }

  @Test
  fun watchdogFallsBackToAnalysisWhenThePreviewLosesItsSurface() {
    start()
    // Laying the view out at zero size takes away its surface. Within 2.5 s the watchdog falls
    // back to analysis only, having bound twice.
    previewView().layout(0, 0, 0, 0)
    host.pump(2500)
    val diagnostics = diagnostics()
    assertEquals(true, diagnostics["analysisOnlyFallbackActive"])
    assertEquals("Live preview unavailable, using degraded preview", diagnostics["lastPreviewError"])
    assertEquals(2.0, diagnostics["bindAttemptCount"])
  }

  @Test
  fun poseSummaryMeasuresSharpnessAndMotionFromLuma() {
    start()
    val summary = host.call { bridge.getLatestPoseSummary(it) }.map
    // The 96/160 edge scores 0.25. With no pose placed there are no subjects, the role is unknown
    // and poseScore is 0.12.
    assertEquals(0.25, summary["sharpnessScore"] as Double, 1e-9)
    assertEquals(0, summary["subjectCount"])
    assertEquals("unknown", summary["subjectRole"])
    assertEquals(0.12, summary["poseScore"])
    SceneCamera.setScene(picture(1, 1, Color.rgb(100, 100, 100)))
    assertEquals(0.0, awaitFrames().sharpnessScore!!, 1e-9)
    SceneCamera.setScene(picture(1, 1, Color.rgb(108, 108, 108)))
    // Moving a uniform grey from 100 to 108 must show motionLevel 0.25 at some sample within 600
    // ms, even if later frames show none.
    assertTrue(0.25 in seen(600) { controller.latestPoseSummary?.motionLevel })
  }

  /**
   * 33 landmarks, as in MediaPipe's pose model. Only the nose (0), eyes (2, 5), shoulders (11, 12)
   * and hips (23, 24) are placed; the rest sit at the centre.
   */
  private fun person(visibility: Float, nose: Pair<Float, Float>, hipY: Float) = List(33) { index ->
    val (x, y) = when (index) {
      0 -> nose
      2 -> 0.45f to 0.35f
      5 -> 0.55f to 0.35f
      11 -> 0.4f to 0.5f
      12 -> 0.6f to 0.5f
      23 -> 0.42f to hipY
      24 -> 0.58f to hipY
      else -> 0.5f to 0.5f
    }
    NormalizedLandmark.create(x, y, 0f, Optional.of(visibility), Optional.empty())
  }

  private fun summaryWith(vararg people: List<NormalizedLandmark>): PoseSummarySnapshot {
    PoseLandmarker.placePoses(people.toList())
    return awaitFrames()
  }

  @Test
  fun poseLandmarkerScoresTheBestPoseAndCountsSubjects() {
    start()
    // The subject is clearly visible, with the nose centred and the hips well below the shoulders.
    // The bystander is half visible, with the nose in a corner and the hips at shoulder height.
    val subject = person(0.9f, 0.5f to 0.38f, hipY = 0.75f)
    val bystander = person(0.5f, 0.9f to 0.9f, hipY = 0.5f)
    summaryWith(subject).run {
      assertEquals(0.915, poseScore!!, 1e-6)
      assertEquals(0.965, expressionScore!!, 1e-6)
      assertEquals(0.9, poseConfidence!!, 1e-6)
      assertEquals("real_subject", subjectRole)
      assertEquals("人像", sceneType)
    }
    summaryWith(bystander).run {
      assertEquals(0.4175, poseScore!!, 1e-6)
      assertEquals("background_person", subjectRole)
      assertEquals(1, subjectCount)
    }
    // With both placed, both are counted and the subject's pose decides the role.
    summaryWith(bystander, subject).run {
      assertEquals(2, subjectCount)
      assertEquals("real_subject", subjectRole)
    }
    // At visibility 0.3 a person is not counted.
    summaryWith(person(0.3f, 0.5f to 0.38f, hipY = 0.75f)).run {
      assertEquals(0, subjectCount)
      assertEquals("unknown", subjectRole)
      assertEquals("取景中", sceneType)
    }
  }

  @Test
  fun captureWritesAJpegAndPublishesItToTheGallery() {
    // A display rotation of 90 is reported as the photo's rotationDegrees.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
    start()
    val photo = capture().map
    assertEquals(96, photo["width"])
    assertEquals(128, photo["height"])
    assertEquals(90, photo["rotationDegrees"])
    assertEquals("back", photo["cameraFacing"])
    assertEquals(true, photo["savedToGallery"])
    host.activity.contentResolver.query(
      Uri.parse(photo["galleryUri"] as String), arrayOf(MediaStore.Images.Media.RELATIVE_PATH), null, null, null,
    )!!.use { row ->
      assertTrue(row.moveToFirst())
      assertEquals("Pictures/TalreVia", row.getString(0))
    }
  }

  @Test
  fun captureCopiesTheLatestFrameWhenNoImageCaptureIsBound() {
    start()
    (host.activity.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.DESTROYED
    host.call { bridge.switchCamera(it) }
    assertEquals("Trying to bind use cases to a destroyed lifecycle", controller.lastPreviewError)
    // With no image capture bound, capture copies the latest 48×64 frame, labelled front, and
    // still saves it.
    val photo = capture().map
    assertEquals(48, photo["width"])
    assertEquals(64, photo["height"])
    assertEquals("front", photo["cameraFacing"])
    assertEquals(true, photo["savedToGallery"])
  }

  @Test
  fun captureIsRefusedBeforeAStart() {
    assertEquals("CAPTURE_FAILED", capture().code)
  }

  @Test
  fun switchCameraMirrorsTheFrontLensAndLabelsItsCaptures() {
    start()
    // The torch is on when the lens switches. The front preview is mirrored with scaleX -1, and
    // the torch turns off.
    bridge.setTorchEnabled(true, RecordingPromise())
    assertEquals(true, host.call { bridge.switchCamera(it) }.map["usingFrontCamera"])
    assertEquals(-1f, previewView().scaleX)
    assertFalse(bridge.isTorchEnabled())
    host.pump(300)
    assertEquals("front", capture().map["cameraFacing"])
    assertEquals(false, host.call { bridge.switchCamera(it) }.map["usingFrontCamera"])
    assertEquals(1f, previewView().scaleX)
  }

  @Test
  fun aspectRatioRebindsOnlyWhenItChangesWhileRunning() {
    start()
    val same = jsMap("aspectRatio" to "4:3", "width" to 96, "height" to 128, "frameUploadWidth" to 48, "frameUploadHeight" to 64)
    // The same ratio while running causes no rebind, so the count stays 2.
    host.call { bridge.setAspectRatio(same, it) }
    assertEquals(2L, controller.bindAttemptCount)
    val wide = jsMap("aspectRatio" to "16:9", "width" to 72, "height" to 128, "frameUploadWidth" to 36, "frameUploadHeight" to 64)
    // A new ratio rebinds in the same two steps as a start, 2 + 2 = 4, giving 36-wide frames and
    // 72-wide photos.
    host.call(400) { bridge.setAspectRatio(wide, it) }
    assertEquals(4L, controller.bindAttemptCount)
    assertEquals(36, controller.latestPreviewFrame!!.width)
    assertEquals(72, capture().map["width"])
    // After a stop the ratio is only stored. No bind happens, and the count stays 0.
    controller.stopPreview()
    host.call { bridge.setAspectRatio(same, it) }
    assertEquals("4:3", controller.getAspectRatio())
    assertEquals(0L, controller.bindAttemptCount)
  }

  @Test
  fun flashIsEnabledOnTheBackLensAndRefusedOnTheFront() {
    // Before a start there is no flash unit. The back lens has one; the front lens does not.
    assertFalse(bridge.hasFlashUnit())
    start()
    assertEquals(mapOf("enabled" to true, "hasFlashUnit" to true), host.call { bridge.setTorchEnabled(true, it) }.map)
    assertTrue(bridge.isTorchEnabled())
    host.call(300) { bridge.switchCamera(it) }
    assertEquals(mapOf("enabled" to false, "hasFlashUnit" to false), host.call { bridge.setTorchEnabled(true, it) }.map)
  }

  @Test
  fun uxPrefsRoundTripAndCheckKeysAndValues() {
    // Keys may mix letters, digits, dots, dashes and underscores. An unset key reads as null.
    assertEquals(true, host.call { bridge.setUxPref("grid.lines-on_1", "yes", it) }.value)
    assertEquals("yes", host.call { bridge.getUxPref("grid.lines-on_1", it) }.value)
    assertNull(host.call { bridge.getUxPref("never.set", it) }.value)
    // Empty keys, keys with spaces and keys over 64 characters are refused. Values may be up to
    // 256 characters.
    for (key in listOf("", "a b", "x".repeat(65))) {
      assertEquals("UX_PREF_INVALID_KEY", host.call { bridge.getUxPref(key, it) }.code)
    }
    assertEquals(true, host.call { bridge.setUxPref("k", "v".repeat(256), it) }.value)
    assertEquals("UX_PREF_VALUE_TOO_LARGE", host.call { bridge.setUxPref("k", "v".repeat(257), it) }.code)
  }

  @Test
  fun mountingAttachesThePreviewAndUnmountingOrDroppingDetachesIt() {
    val preview = previewView()
    val previewHost = preview.parent as ForceLayoutPreviewHost
    assertEquals(true, diagnostics()["previewViewAttached"])
    assertTrue(preview.width > 0 && preview.width == previewHost.width && preview.height == previewHost.height)
    host.unmount()
    assertEquals(false, diagnostics()["previewViewAttached"])
    assertEquals("DETACHED", diagnostics()["previewStreamState"])
    val remounted = host.mount() as ForceLayoutPreviewHost
    assertEquals(true, diagnostics()["previewViewAttached"])
    // A fresh view manager dropping the view still detaches it, so attachment does not depend on
    // the manager that created it.
    TalreViaPreviewViewManager().onDropViewInstance(remounted)
    assertEquals(false, diagnostics()["previewViewAttached"])
  }
}
