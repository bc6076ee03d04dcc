/*
 * Holds preview session defaults: capture size, frame rate, upload frame size and aspect ratio.
 */
package com.talrevia.app

data class PreviewSessionConfig(
    val width: Int = 960,
    val height: Int = 1280,
    val fps: Int = 12,
    val frameUploadWidth: Int = 480,
    val frameUploadHeight: Int = 640,
    val aspectRatio: String = "4:3"
)
