/*
 * Asks the motion engine to re-register its sensor whenever the screen turns off; other broadcasts
 * are ignored.
 */
package cn.nordetix.lucky

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != Intent.ACTION_SCREEN_OFF) {
            return
        }

        DoorMotionEngine.refreshSensorRegistration()
    }
}
