package shared

import com.miriza.aero_client.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The handler of the channel com.velochron.client/core: each call of the Flutter UI goes to the
 * activity.
 */
class CoreMethodCallHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        MainActivity.handleMethodCall(activity, call, result)
    }
}
