/*
 * Holds one captured photo's id, local file URI, optional image metadata and gallery publish
 * outcome.
 */
package com.talrevia.app

data class CapturePhotoSnapshot(
  val captureId: String,
  val localUri: String,
  val width: Int? = null,
  val height: Int? = null,
  val rotationDegrees: Int? = null,
  val cameraFacing: String? = null,
  val galleryUri: String? = null,
  val savedToGallery: Boolean = false,
)
