package com.teltevan.plugin.nim

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.util.Log
import io.flutter.plugin.common.PluginRegistry

/**
 * Telephony listener that exposes the current call state through idle.
 */
class NimRtcPhoneObserver private constructor(private val registrar: PluginRegistry.Registrar):PhoneStateListener() {
    private val tag = "NimRtc PhoneObserver"
    // True while the phone reports no active or ringing call.
    var idle: Boolean = true
        private set
    init {
        Log.i(tag, "init")
    }

    companion object {
        private var instance: NimRtcPhoneObserver? = null

        // One observer a registrar, so every caller shares its idle flag and it listens once.
        fun getInstance(registrar: PluginRegistry.Registrar): NimRtcPhoneObserver {
            if (instance?.registrar !== registrar) instance = NimRtcPhoneObserver(registrar)
            return instance!!
        }
    }

    fun setListening(enable: Boolean){
        val telephonyManager = this.registrar.context().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Only call-state events are requested, and passing false changes nothing.
        if (enable){
            telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE)
        }

    }

    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        super.onCallStateChanged(state, incomingNumber)
        Log.i(tag, "onCallStateChanged $state")
        // A ringing or off-hook call sets idle to false.
        idle = state == TelephonyManager.CALL_STATE_IDLE

    }

    override fun onServiceStateChanged(state: ServiceState?) {
        super.onServiceStateChanged(state)
        Log.i(tag, "onServiceStateChanged $state")
    }

}
