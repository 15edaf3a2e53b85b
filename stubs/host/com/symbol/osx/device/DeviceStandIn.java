// Stand-in for the device's part of the start: registers the platform stand-ins with the host (Robolectric)
// before it creates and binds the framework's services.
package com.symbol.osx.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.storage.IMountService;
import android.os.storage.MountService;

import com.android.inputmethod.latin.IRemoteSettingsService;
import com.android.inputmethod.latin.RemoteSettingsService;
import com.symbol.osx.applist.AppListService;
import com.symbol.osx.applist.IAppListManager;
import com.symbol.osx.lockservice.LockPatternManager;
import com.symbol.osx.multiuser.MultiUserManager;
import com.symbol.osx.mxaddonservice.MxAddonServiceManager;
import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.osx.proxyframework.PrivilegedCommandRunner;
import com.symbol.osx.proxyframework.settingshelper.ISettingsServiceHelper;
import com.symbol.osx.proxyframework.settingshelper.SettingsServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceStandIn {

    /** Registers every device stand-in with the host; call once per Robolectric environment. */
    public static void register() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("multiuser", new MultiUserManager(app));
        context.setSystemService("mxaddonservice", new MxAddonServiceManager(app));
        context.setSystemService("lock_pattern", new LockPatternManager());

        ShadowServiceManager.addBinderService("app_list", IAppListManager.class, new AppListService());
        ShadowServiceManager.addBinderService("mount", IMountService.class, new MountService("/storage/sdcard0", "/storage/sdcard1"));

        ShadowApplication shadowApp = shadowOf(app);
        answerBind(shadowApp, ISettingsServiceHelper.class.getName(), "com.symbol.osx.proxyframework.settingshelper",
                new SettingsServiceHelper(app).asBinder());
        answerBind(shadowApp, IRemoteSettingsService.class.getName(), "com.android.inputmethod.latin",
                new RemoteSettingsService().asBinder());
        Intent runner = new Intent(IPrivilegedCommandRunner.class.getName()).setPackage(app.getPackageName());
        answerBind(shadowApp, runner.getAction(), app.getPackageName(),
                Robolectric.buildService(PrivilegedCommandRunner.class, runner).create().get().onBind(runner));
    }

    private static void answerBind(ShadowApplication shadowApp, String action, String pkg, android.os.IBinder binder) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg),
                new ComponentName(pkg, action), binder);
    }
}
