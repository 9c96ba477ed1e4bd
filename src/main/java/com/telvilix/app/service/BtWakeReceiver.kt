package com.telvilix.app.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Registered by MusicService for ACL_CONNECTED and the headset and A2DP connection-state
 * broadcasts: a device connecting resumes the saved song at its position and plays.
 */
class BtWakeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The two state broadcasts count only when the new state is connected.
        val connected = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED ||
            intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED
        if (connected) MusicService.start(context, MusicService.ACTION_RESUME_BT)
    }
}
