package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game's launcher activity, which the game engine (the host) provides: a plain,
 * empty Activity.
 */
public class UnityPlayerActivity extends Activity {
}
