/*
 * Carries pose, expression, sharpness, subject and scene readings together as one value.
 */
package com.talrevia.app

/**
 * Every field defaults to null, so any subset may be given.
 */
data class PoseSummarySnapshot(
    val poseScore: Double? = null,
    val expressionScore: Double? = null,
    val sharpnessScore: Double? = null,
    val poseConfidence: Double? = null,
    val subjectCount: Int? = null,
    val motionLevel: Double? = null,
    val subjectRole: String? = null,
    val sceneType: String? = null,
    val sceneConfidence: Double? = null
)
