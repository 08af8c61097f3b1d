// Stand-in for the Unity app's main activity: like Unity's player, it makes itself the current
// activity when it is created, and does nothing more. Left out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
