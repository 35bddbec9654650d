package tr.com.jalreza.puantaj;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugins must be registered before super.onCreate, or the bridge starts without them.
    registerPlugin(KurulusNativeTrackingPlugin.class);
    registerPlugin(KurulusTrackingSchedulerPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
