package shared

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.miriza.aero_client.MainActivity

/**
 * Hands the service's control binder to the activity while the service runs.
 */
class VpnServiceConnection(private val activity: MainActivity) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        activity.vpnControl = service as? VpnControl
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        activity.vpnControl = null
    }
}
