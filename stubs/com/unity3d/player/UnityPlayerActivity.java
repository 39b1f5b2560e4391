// Stand-in for Unity's UnityPlayerActivity, which the Unity engine supplies to the game's build:
// a plain Activity, so that UtilityPlugin can run as the game's activity without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
