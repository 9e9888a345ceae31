/*
 * Lets a developer try the activity's Unity-facing methods from the command line under
 * Robolectric, with no Unity engine, printing each call and its result.
 */
package com.belvovo.frgem;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Plays Unity's part: launches MainActivity as Android does, then calls the methods named in the
 * "calls" property by name on UnityPlayer.currentActivity and prints what each returns.
 * Calls are separated by ';', a name and its arguments by '|'.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        MainActivityTest.launch(new Signature("3082010a0282010100c0ffee"));
        Object target = UnityPlayer.currentActivity;
        // With no "calls" property set, it runs GetKeyHash and getNetwork.
        for (String call : System.getProperty("calls", "GetKeyHash;getNetwork").split(";")) {
            // The -1 limit keeps trailing empty strings, so "SetClipboard|" passes one empty
            // argument instead of none.
            String[] parts = call.split("\\|", -1);
            // The copy is typed Object[] so that ints can later be stored in place of strings.
            Object[] args = Arrays.copyOfRange(parts, 1, parts.length, Object[].class);
            String result = "no public method of that name and argument count";
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(parts[0]) || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    // Only int and String parameters are handled; any other parameter type
                    // receives the raw string and fails at invoke.
                    args[i] = types[i] == int.class ? Integer.valueOf(parts[i + 1]) : parts[i + 1];
                }
                // Every public method with this name and argument count is invoked, and the
                // printed result is that of the last one.
                result = String.valueOf(method.invoke(target, args));
                // Idling runs work the method posted to the UI thread, such as HideSoftKey's
                // flags, before the next call.
                shadowOf(getMainLooper()).idle();
            }
            System.out.println(call + " -> " + result);
        }
    }
}
