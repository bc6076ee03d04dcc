/*
 * Describes one preview frame by file name, URI, MIME type, timestamp and optional size.
 */
package com.talrevia.app

data class PreviewFrameSnapshot(
    val fileName: String,
    val uri: String,
    val mimeType: String,
    val timestampMs: Double,
    val width: Int? = null,
    val height: Int? = null
)
