/*
 * The application: a ReactApplication whose host lists the app's one package.
 */
package com.talrevia.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val host: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(TalreViaPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
