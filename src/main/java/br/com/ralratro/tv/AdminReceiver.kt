package br.com.ralratro.tv

import android.app.admin.DeviceAdminReceiver

/**
 * Receptor de administrador do dispositivo.
 */
class AdminReceiver : DeviceAdminReceiver()
