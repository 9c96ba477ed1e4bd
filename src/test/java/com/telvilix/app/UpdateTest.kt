/*
 * Checks the app-update flow against the stub media server, which offers version 1.1.0 with code
 * 200. freshLibrary empties the catalog and brings the stub up before each test. The update check
 * and the download run off the main thread, so waitFor pumps the looper until their results land.
 */
package com.telvilix.app

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.telvilix.app.data.MusicLibrary
import com.telvilix.app.update.UpdateInfo
import com.telvilix.app.update.UpdateManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @Before
    fun setUp() = freshLibrary()

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The start-up check does network work off the main thread, so the test waits for the dialog
     * instead of expecting it right after setup.
     */
    private fun homeWithDialog(): Pair<MainActivity, AlertDialog> {
        val home = home()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return home to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun text(dialog: AlertDialog, id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun aNewerVersionIsOfferedOnStartOnce() {
        val (_, dialog) = homeWithDialog()
        assertEquals("Version 1.1.0", text(dialog, R.id.tvUpdateTitle))
        assertEquals("Larger lyrics and a steadier Bluetooth resume.", text(dialog, R.id.tvUpdateMessage))
        dialog.dismiss()
        home()
        // A second home screen gets about half a second of looping, and the shown-dialog count
        // stays at one, so the offer is not repeated.
        repeat(50) { Thread.sleep(10); idle() }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun onlyAVersionAboveTheInstalledOneIsOffered() {
        // Runs one check and blocks until its callback fires. A null result means there is nothing
        // to offer.
        fun check(): UpdateInfo? {
            var result: UpdateInfo? = null
            var done = false
            UpdateManager.checkForUpdate(app) { result = it; done = true }
            waitFor { done }
            return result
        }
        assertEquals(UpdateInfo(200, "1.1.0", "Larger lyrics and a steadier Bluetooth resume.",
            MusicLibrary.fullUrl("telvilix-1.1.0.apk")), check())
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // An installed code equal to the offered 200 yields no offer, so only a strictly higher
        // code counts.
        installed.longVersionCode = 200
        assertNull(check())
        // The lower code is restored first, so the null below comes from the server being down,
        // not from the version comparison.
        installed.longVersionCode = 100
        Stub.down()
        try {
            assertNull(check())
        } finally {
            // Stub keeps its port, so bringing it back up leaves the same base URL valid.
            Stub.up()
        }
    }

    @Test
    fun updateNowDownloadsAsksForInstallPermissionThenInstalls() {
        // Install requests are not allowed, so the app has to open the unknown-sources settings
        // before it can install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val (home, dialog) = homeWithDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(home).peekNextStartedActivityForResult() != null }
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.action)
        assertEquals("package:com.telvilix.app" to 1001, request.intent.dataString to request.requestCode)
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.progressUpdate)!!.progress)
        assertEquals("100%", text(dialog, R.id.tvUpdateProgress))
        // Drains the started-activity record, so the checks after each result see only the starts
        // made in answer to it.
        shadowOf(home).nextStartedActivity

        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(home).nextStartedActivity)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The result is canceled again, yet the install now starts, so the app decides by the
        // permission and not by the result code.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        val install = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("content://com.telvilix.app.fileprovider/update/update.apk", install.dataString)
        assertArrayEquals(File("stubs/media/telvilix-1.1.0.apk").readBytes(), File(app.cacheDir, "update/update.apk").readBytes())
    }

    @Test
    fun aFailedDownloadSaysSoAndInstallsNothing() {
        // Marks code 200 as already prompted, so the start-up offer of that code does not add its
        // own dialog.
        app.getSharedPreferences("app_update", 0).edit().putInt("last_prompted_code", 200).commit()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val home = home()
        // The stub has no such file and answers 404, so this download fails.
        UpdateManager.showUpdateDialog(home, UpdateInfo(300, "3.0.0", "", MusicLibrary.fullUrl("no-such.apk")))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.performClick()
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        assertEquals("Download failed", text(dialog, R.id.tvUpdateProgress))
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(home).nextStartedActivity)
        assertFalse(File(app.cacheDir, "update/update.apk").exists())
    }
}
