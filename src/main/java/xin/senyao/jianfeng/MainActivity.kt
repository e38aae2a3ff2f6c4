/*
 * Registers the app's native channels when the Flutter engine is configured: the documents method
 * channel and the VideoCapture pigeon channels.
 */
package xin.senyao.jianfeng

import app.pigeon.MultiCallbackHandler
import app.pigeon.PigeonRegistrar
import app.pigeon.VideoCaptureApi
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    // A MultiCallbackHandler of kind 0 wrapping the activity answers the documents methods.
    MethodChannel(messenger, CHANNEL).setMethodCallHandler(MultiCallbackHandler(0, this))
    VideoCaptureApi(PigeonRegistrar(messenger)).setUp()
  }

  companion object {
    /**
     * Host looks up the documents handler by this name.
     */
    const val CHANNEL = "xin.senyao.jianfeng/documents"
  }
}
