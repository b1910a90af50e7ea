/*
 * The quick-settings tile: active while the VPN is connected. A tap opens MainActivity with
 * EXTRA_CONNECT, and the activity connects to the last chosen server.
 */
package com.gallerio.mobile

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class ParallaxTileService : TileService() {
    companion object {
        const val EXTRA_CONNECT = "com.gallerio.mobile.CONNECT_FROM_TILE"
    }

    override fun onStartListening() {
        // Without a bound tile there is nothing to update.
        val tile = qsTile ?: return
        tile.icon = Icon.createWithResource(this, R.drawable.ic_vpn_tile)
        // Only the exact "connected" state lights the tile; preparing, starting_core and error all
        // show it inactive.
        tile.state = if (ParallaxVpnService.status.state == "connected") Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        // A service starts the activity outside any task, so it needs a new one.
        val intent = Intent(this, MainActivity::class.java)
            .putExtra(EXTRA_CONNECT, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From API 34 the call takes a PendingIntent; FLAG_UPDATE_CURRENT puts the current extras
        // on an existing one with request code 0.
        if (Build.VERSION.SDK_INT >= 34) {
            startActivityAndCollapse(
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
