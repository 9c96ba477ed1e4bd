/*
 * Home screen that loads the catalog through MusicLibrary and shows at most the first four albums
 * in a two-column grid, with a link to AlbumListActivity for the full list. A failed load turns
 * the status text into a tap-to-retry control, using the same flow as the album list screen. Each
 * time the activity starts it asks UpdateManager for a newer version and shows a dialog at most
 * once per version code, remembered in SharedPreferences. onActivityResult hands the
 * install-permission result back to UpdateManager.
 */
package com.telvilix.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvilix.app.adapter.AlbumCardAdapter
import com.telvilix.app.adapter.GridSpacingItemDecoration
import com.telvilix.app.data.MusicLibrary
import com.telvilix.app.update.UpdateManager

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // 沉浸式：状态栏用主色，白色图标
        window.statusBarColor = getColor(R.color.primary)
        window.decorView.systemUiVisibility = 0 // 清除 light status bar 标志，图标保持白色

        val recycler = findViewById<RecyclerView>(R.id.recyclerRecommended)
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.addItemDecoration(GridSpacingItemDecoration(
            resources.getDimensionPixelSize(R.dimen.grid_spacing)
        ))

        val tvStatus = findViewById<TextView>(R.id.tvCatalogStatus)
        val btnViewAll = findViewById<TextView>(R.id.btnViewAll)

        // Only the load callbacks make this link VISIBLE, once albums exist. Its click opens the
        // full album grid.
        btnViewAll.setOnClickListener {
            startActivity(Intent(this, AlbumListActivity::class.java))
        }

        // 目录加载（与 AlbumListActivity 对称，支持失败重试）
        MusicLibrary.load(this) { _, _ ->
            runOnUiThread {
                // Success is judged only by the non-empty check, and the callback's flags are
                // ignored. All view work goes through runOnUiThread because the callback thread is
                // not assumed.
                val all = MusicLibrary.albums()
                if (all.isNotEmpty()) {
                    tvStatus.visibility = View.GONE
                    btnViewAll.visibility = View.VISIBLE
                    // 首页只展示前 4 张专辑
                    val recommended = all.take(4)
                    recycler.adapter = AlbumCardAdapter(recommended) { album -> openAlbum(album.id) }
                } else {
                    tvStatus.visibility = View.VISIBLE
                    tvStatus.text = getString(R.string.load_failed)
                    tvStatus.setOnClickListener {
                        // 点击重试
                        tvStatus.text = getString(R.string.loading_catalog)
                        MusicLibrary.load(this, true) { success, _ ->
                            runOnUiThread {
                                val retryAll = MusicLibrary.albums()
                                // The retry needs both a true success flag and albums. Otherwise
                                // the failure text returns and the listener stays for another tap.
                                if (success && retryAll.isNotEmpty()) {
                                    tvStatus.visibility = View.GONE
                                    btnViewAll.visibility = View.VISIBLE
                                    recycler.adapter = AlbumCardAdapter(retryAll.take(4)) { album -> openAlbum(album.id) }
                                } else {
                                    tvStatus.text = getString(R.string.load_failed)
                                }
                            }
                        }
                    }
                }
            }
        }

        // 应用版本号（从 PackageInfo 读取，随 build 自动更新）
        displayAppVersion()
    }

    /**
     * Running the check in onStart repeats it whenever the activity becomes visible again, not
     * only when it is created.
     */
    override fun onStart() {
        super.onStart()
        checkAppUpdate()
    }

    fun openAlbum(albumId: String) {
        startActivity(Intent(this, MusicListActivity::class.java).apply {
            putExtra("album_id", albumId)
        })
    }

    private fun displayAppVersion() {
        val tvVersion = findViewById<TextView>(R.id.tvAppVersion)
        try {
            // API 33 and later take PackageInfoFlags, while older releases use the deprecated
            // int-flag overload.
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            val versionName = pInfo.versionName ?: "Unknown"
            // longVersionCode exists from API 28. Earlier devices widen the int versionCode, so
            // both branches give a Long for the format string.
            val versionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            tvVersion.text = getString(R.string.version_format, versionName, versionCode)
        } catch (e: Exception) {
            // Any lookup failure shows the version_loading text instead of crashing.
            tvVersion.text = getString(R.string.version_loading)
        }
    }

    private fun checkAppUpdate() {
        val preferences = getSharedPreferences("app_update", Context.MODE_PRIVATE)

        UpdateManager.checkForUpdate(this) { updateInfo ->
            if (updateInfo != null) {
                // Because the default is 0, the first positive update code is always prompted. For
                // example, if 12 is stored and the server reports 13, the dialog shows and 13 is
                // stored; a later check that still reports 13 shows nothing.
                val lastPromptedVersionCode = preferences.getInt("last_prompted_code", 0)
                if (updateInfo.versionCode > lastPromptedVersionCode) {
                    runOnUiThread {
                        // The code is saved before the dialog opens, so the same version is not
                        // prompted again even if the user dismisses the dialog.
                        preferences.edit()
                            .putInt("last_prompted_code", updateInfo.versionCode)
                            .apply()
                        UpdateManager.showUpdateDialog(this, updateInfo)
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the install-permission request is handled; its result is passed to UpdateManager.
        if (requestCode == UpdateManager.REQUEST_INSTALL_PERMISSION) {
            UpdateManager.onInstallPermissionResult(this, resultCode)
        }
    }
}
