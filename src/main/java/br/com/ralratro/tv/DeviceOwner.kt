package br.com.ralratro.tv

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName

/** Modo kiosk: só quando o app é device owner (admin: AdminReceiver). */
object DeviceOwner {
    fun applyKiosk(activity: Activity) {
        val dpm = activity.getSystemService(DevicePolicyManager::class.java) ?: return
        if (!dpm.isDeviceOwnerApp(activity.packageName)) return
        dpm.setLockTaskPackages(ComponentName(activity, AdminReceiver::class.java), arrayOf(activity.packageName))
        activity.startLockTask()
    }
}
