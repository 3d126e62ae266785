// Stand-in for the system's HDMI-CEC control service ("hdmi_control", an
// android.hardware.hdmi.IHdmiControlService), which this host lacks, with the one device on its
// bus: a TV. Registered by the start and by tests (ShadowServiceManager.addBinderService), never
// by the app's manifest or main code.
package com.android.server.hdmi

import android.hardware.hdmi.HdmiControlManager
import android.hardware.hdmi.HdmiDeviceInfo
import android.hardware.hdmi.IHdmiControlCallback
import android.hardware.hdmi.IHdmiControlService
import android.os.Handler
import android.os.Looper
import com.android.server.serviceProxy

/**
 * This box is a playback device (getSupportedTypes answers [4]); the TV keeps its power state.
 * - oneTouchPlay turns the TV on, then answers the callback with RESULT_SUCCESS; with the TV
 *   unplugged it answers RESULT_TARGET_NOT_AVAILABLE. The answer is posted to the main looper,
 *   so it comes after the call returns, as the system's does.
 * - sendStandby puts the TV in standby.
 * Only a test's own call unplugs the TV ([tvConnected]).
 */
class LocalHdmiControlService {
    var tvConnected = true
    var tvOn = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    val service: IHdmiControlService = serviceProxy(IHdmiControlService::class.java,
        "getSupportedTypes" to { _ -> intArrayOf(HdmiDeviceInfo.DEVICE_PLAYBACK) },
        "oneTouchPlay" to { args ->
            val callback = args[0] as IHdmiControlCallback
            mainHandler.post {
                if (tvConnected) tvOn = true
                callback.onComplete(
                    if (tvConnected) HdmiControlManager.RESULT_SUCCESS else HdmiControlManager.RESULT_TARGET_NOT_AVAILABLE
                )
            }
        },
        "sendStandby" to { _ -> if (tvConnected) tvOn = false },
    )
}
