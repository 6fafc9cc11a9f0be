/*
 * Helpers that bring the test app to a running game activity. metaData hands out the application
 * meta-data so tests can change it before launch. startUpdateServer serves a single logic asset.
 * launchGame calls LauncherHost to get the launcher to emit its game intent, then builds the
 * activity from that intent. Before setup, the activity's base context is swapped so that
 * getClassLoader returns a PathClassLoader whose parent is the app's own loader.
 */
package com.sydatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.elvorix.common.JamLaunchActivity;
import com.elvorix.common.LauncherHost;
import com.elvorix.resinject.reflect.FieldAccess;
import com.unity3d.player.UnityPlayer;

import dalvik.system.PathClassLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.UpdateServer;

/** The host's part in starting the game: the launcher up to date, then the game activity as Android creates it. */
final class GameHost {

    /**
     * Returns the Bundle inside Robolectric's internal package info rather than a copy, so a
     * putString on it, as in UnityMainActivityTest's setUp, is seen by code that reads the
     * application meta-data later.
     */
    static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    static UpdateServer startUpdateServer() throws Exception {
        File root = LauncherHost.tempDir("update");
        // The server root holds one file, logic/1.lvl, whose XML declares version 1, written as
        // UTF-8 bytes.
        LauncherHost.write(new File(root, "logic/1.lvl"), "<LogicAssets version=\"1\"/>".getBytes("UTF-8"));
        return new UpdateServer(root, LauncherHost.UPDATE_PORT);
    }

    static UnityMainActivity launchGame() throws Exception {
        LauncherHost.giveNativeLibraries();
        JamLaunchActivity launcher = LauncherHost.launchPastSplash();
        return launchGame(LauncherHost.waitForGameStart(launcher));
    }

    /** Creates the game activity the launcher's intent names. */
    static UnityMainActivity launchGame(Intent game) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // UnityPlayer.messages is static, so earlier launches' messages are cleared here and tests
        // that scan it see only this activity's.
        UnityPlayer.messages.clear();
        ActivityController<UnityMainActivity> controller = Robolectric.buildActivity(UnityMainActivity.class, game);
        // Android's app class loader is a PathClassLoader; hand the activity one as Android does
        PathClassLoader loader = new PathClassLoader("", app.getClassLoader());
        // mBase must be replaced before setup, so that onCreate and every later lifecycle call
        // already see the PathClassLoader. Writing it after setup would come too late for
        // onCreate.
        FieldAccess.writeField(controller.get(), "mBase", new ContextWrapper(controller.get().getBaseContext()) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        });
        // setup runs create, start, postCreate, resume and visible in order, and get returns that
        // same activity instance.
        return controller.setup().get();
    }
}
