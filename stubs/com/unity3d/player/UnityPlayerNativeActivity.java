// Stand-in for Unity's UnityPlayerNativeActivity, a NativeActivity that loads the engine's native
// library; the engine is not rebuilt, so this is a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
