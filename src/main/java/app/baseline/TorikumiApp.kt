/*
 * Application subclass that installs CrashLog before any activity starts.
 */
package app.baseline

import android.app.Application

import app.baseline.util.CrashLog

class TorikumiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
    }
}
