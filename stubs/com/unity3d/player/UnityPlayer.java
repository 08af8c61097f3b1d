// Stand-in for Unity's engine class, which the Unity app brings: only the field that the plug-in
// reads. It is compiled for the build and the tests and left out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
