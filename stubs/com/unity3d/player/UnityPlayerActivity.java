// Stand-in for the Unity engine's UnityPlayerActivity, which the Unity project brings; not part of the plug-in.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets currentActivity directly, whereas the real activity creates a UnityPlayer view,
        // whose constructor records the activity.
        UnityPlayer.currentActivity = this;
    }
}
