package com.example.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.example.store.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

// The start: does Unity's and Android's part around one UnityBinder call and prints what Unity gets.
//   mvn -q test -Dtest=UnityHostExample -Dcall=<UnityBinder method>
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        String call = System.getProperty("call", "InitPlugin");
        StoreServer store = new StoreServer(Map.of("com.example.mylibrary", "1.0.1"));
        UnityBinder.mStoreUrl = store.detailsUrl();
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        // Unity's part: the game's activity, InitPlugin, then the named call as CallStatic makes it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityBinder.InitPlugin(game);
        startActivities(game);
        if (!call.equals("InitPlugin")) {
            Object result = UnityBinder.class.getMethod(call).invoke(null);
            System.out.println("UnityBinder." + call + "() returned " + result);
            startActivities(game);
        }
        store.stop();
    }

    // Android's part: starts each activity that the plug-in starts and answers the screens it opens.
    private static void startActivities(Activity game) {
        MainActivity main = null;
        Intent intent;
        while ((intent = shadowOf(game).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
                continue;
            }
            Intent answer = new Intent();
            if (Intent.ACTION_PICK.equals(intent.getAction())) {
                answer.setData(Uri.withAppendedPath(intent.getData(), "1"));
            }
            System.out.println("Answering " + intent.getAction() + " with RESULT_OK " + answer.getData());
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, answer);
        }
        if (main != null) {
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("MainActivity (" + main.getIntent().getStringExtra("Func") + ") "
                    + (main.isFinishing() ? "finished" : "stays open"));
        }
    }
}
