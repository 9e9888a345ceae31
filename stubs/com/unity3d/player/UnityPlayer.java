// Stand-in for the Unity engine's UnityPlayer, which the Unity project brings; not part of the plug-in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Only this field is imitated; the real UnityPlayer also has engine members such as
     * UnitySendMessage.
     */
    public static Activity currentActivity;
}
