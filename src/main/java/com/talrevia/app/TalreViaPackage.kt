/*
 * Creates the app's native modules, AIAudioBridge and TalreViaPreviewBridge, and the
 * TalreViaPreviewView view manager.
 */
package com.talrevia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class TalreViaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AIAudioBridgeModule(reactContext), TalreViaPreviewBridgeModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) =
    listOf(TalreViaPreviewViewManager())
}
