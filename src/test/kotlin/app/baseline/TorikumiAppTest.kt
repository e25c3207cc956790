package app.baseline

import androidx.test.core.app.ApplicationProvider
import app.baseline.util.CrashLog
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TorikumiAppTest {
    @Test
    fun theApplicationInstallsCrashLogWhichSavesAnUncaughtException() {
        val app = ApplicationProvider.getApplicationContext<TorikumiApp>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom at start")) }
        val report = CrashLog.takeReport(app)!!
        assertTrue(report.contains("IllegalStateException: boom at start"))
        // Reading clears it.
        assertNull(CrashLog.takeReport(app))
    }
}
