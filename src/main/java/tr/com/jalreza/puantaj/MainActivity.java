package tr.com.jalreza.puantaj;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugin must be registered before super.onCreate, or the bridge starts without it.
    registerPlugin(KurulusNativeTrackingPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
