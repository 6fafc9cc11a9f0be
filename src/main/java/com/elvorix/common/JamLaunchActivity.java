package com.elvorix.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvorix.download.AppLog;
import com.elvorix.download.AppUtils;
import com.elvorix.download.DelayTask;
import com.elvorix.download.Executable;
import com.elvorix.download.ResourceInjector;
import com.elvorix.download.SplashConfig;
import com.elvorix.download.SplashController;
import com.elvorix.resinject.reflect.ResourceHelper;
import com.elvorix.resinject.reflect.ThemedContextWrapper;

/**
 * Launcher screen that loads its UI from injected resources, shows a splash, and then hands
 * control to an AppLauncher for the update sequence. showTip and showError turn AppLauncher step
 * and error codes into localized text. onCreate builds the ResourceHelper and themed context
 * first; if that fails, an exit dialog appears and nothing else is set up. perform(), the
 * Executable hook handed to the splash controller, inflates the layout and creates the updater, so
 * updater, contentView and the view fields stay null until it runs. When the exit code is 0,
 * launchGame starts the game activity by an action built from the APPID meta-data and closes this
 * screen.
 */
public class JamLaunchActivity extends Activity implements Executable{

    private SplashController splashController;
    /**
     * Created in perform(). ErrorCallback and onRequestPermissionsResult both use it, so both
     * assume perform has already succeeded.
     */
    AppLauncher updater;
    /**
     * Looked up and configured lazily by startDownload. ProgressCallback writes to it.
     */
    ProgressBar progressBar;
    /**
     * Resolved lazily from contentView by showTip, showProgressText and showError.
     * setTextFromResource assumes one of those has already run.
     */
    TextView progressText;
    ResourceHelper resourceHelper;
    private SplashConfig splashConfig;
    private ThemedContextWrapper themedContext;
    /**
     * Root of the inflated jam_main layout. It stays null until perform succeeds, and every lazy
     * view lookup searches under it.
     */
    View contentView = null;

    /**
     * Only exit code 0 starts the game; any other value is just logged and this screen stays open.
     * For example, APPID meta-data "abc" gives the action "com.android.main.abc".
     */
    void launchGame(int exitCode) {
        if (exitCode == 0) {
            AppLog.logDebug( "start game activity with action...");
            String action = "com.android.main." + AppUtils.getMetaDataString(getApplicationContext(), "APPID");
            Intent intent = new Intent(action);
            // Restricting the implicit intent to this package keeps it from resolving to another
            // app's activity.
            intent.setPackage(getPackageName());
            startActivity(intent);
            // Finishing removes the launcher from the back stack, so Back from the game does not
            // return here.
            finish();
        } else {
            AppLog.logError("Launch game failed !!!");
        }
    }

    /**
     * Maps an AppLauncher step code to a localized tip, formats it with args, logs it and shows it
     * in lblProgress. A code matching no case leaves tmp empty, so an empty message is shown.
     */
    void showTip(int code, Object... args) {
        String tmp = "";
        switch (code) {
            case AppLauncher.stepReadConfig:
                tmp = resourceHelper.getString("TIP_LOAD_LOCAL_CFG");
                break;
            case AppLauncher.stepVersion:
                tmp = resourceHelper.getString("TIP_DL_VERS");
                break;

            case AppLauncher.stepLaunch:
                tmp = resourceHelper.getString("TIP_CMP_VERS");
                break;

            case AppLauncher.stepDownloadLogic:
                tmp = resourceHelper.getString("TIP_DL_LVL");
                break;

            case AppLauncher.stepCheckLogic:
                tmp = resourceHelper.getString("TIP_DIFF_LVL");
                break;

            case AppLauncher.stepDownloading:
                tmp = resourceHelper.getString("TIP_DL_PATCH");
                break;

            case AppLauncher.stepFinish:
                tmp = resourceHelper.getString("TIP_APPLY_PATCH");
                break;

            case AppLauncher.stepDone:
                tmp = resourceHelper.getString("TIP_GAMEING");
                break;

            case AppLauncher.stepSystem:
                tmp = resourceHelper.getString("TIP_INIT_LAUNCHER");
                break;
            case AppLauncher.stepUpgradeDone:
                tmp = resourceHelper.getString("TIP_PATCH_AT");
                break;
        }

        // args fill the tip's format specifiers. Extra args are ignored, and too few throw
        // MissingFormatArgumentException.
        String message = String.format(tmp, args);
        AppLog.logDebug( message);
        if (progressText == null) {
            progressText = (TextView) resourceHelper.findViewByName(contentView, "lblProgress");
        }
        progressText.setText(message);
    }



    /**
     * Uses the same lazy lblProgress lookup as showTip, but shows a ready-made string with no
     * formatting.
     */
    private void showProgressText(String progressText) {
        AppLog.logDebug( progressText);
        if (this.progressText == null) {
            this.progressText = (TextView) resourceHelper.findViewByName(contentView, "lblProgress");
        }
        this.progressText.setText(progressText);
    }

    /**
     * On first use, sets the bar's range to 0..100 and gives it the jam_pg drawable. It then
     * starts a DelayTask whose listener raises the bar in steps of 20.
     */
    private void startDownload() {
        if (progressBar == null) {
            progressBar = (ProgressBar) resourceHelper.findViewByName(contentView, "my_progress");
            progressBar.setMax(100);
            progressBar.setProgressDrawable(resourceHelper.getDrawable("jam_pg"));
        }
        // A one-element array lets ProgressCallback increment a counter that starts at 0 here.
        final int[] progress = {0};
        ProgressCallback listener = new ProgressCallback(this, progress);
        new DelayTask(listener).execute(100, 5);
    }

    private void setTextFromResource(int id) {
        progressText.setText(getString(id));
    }


    /**
     * Maps an AppLauncher error code to a localized message, shows it in lblProgress and opens an
     * error dialog with a QUIT button. Only errUpgrade and errDefault also get a REPAIR button. A
     * code outside these cases is shown as plain text that contains the number.
     */
    void showError(int code, Object... args) {
        String tmp = "";
        boolean repair = false;
        switch (code) {
            case AppLauncher.errIo:
                tmp = resourceHelper.getString("ERR_FS_WRITE");
                break;
            case AppLauncher.errReadConfig:
                tmp = resourceHelper.getString("ERR_LOCAL_CFG");
                break;
            case AppLauncher.errVersionRequest:
                tmp = resourceHelper.getString("ERR_DL_VERS_CFG");
                break;
            case AppLauncher.errVersionJson:
                tmp = resourceHelper.getString("ERR_PARSE_REMOUTE_VERS_CFG");
                break;
            case AppLauncher.errLogicRequest:
                tmp = resourceHelper.getString("ERR_DL_LVL");
                break;
            case AppLauncher.errLogicParse:
                tmp = resourceHelper.getString("ERR_PARSE_REMOTE_LVL");
                break;
            case AppLauncher.errLocalLogic:
                tmp = resourceHelper.getString("ERR_PARSE_LOCAL_LVL");
                break;
            case AppLauncher.errFinish:
                tmp = resourceHelper.getString("ERR_LIBPATH_WRITE");
                break;
            case AppLauncher.errPatchFailed:
                tmp = resourceHelper.getString("ERR_DL_PATCH");
                break;
            case AppLauncher.errUpgrade:
                tmp = resourceHelper.getString("ERR_APPLY_PATCH");
                repair = true;
                break;
            case AppLauncher.errPatchMissing:
                tmp = resourceHelper.getString("ERR_QUERY_PATCH");
                break;
            case AppLauncher.errDefault:
                tmp = resourceHelper.getString("ERR_PATCH");
                repair = true;
                break;
            case AppLauncher.errCleanup:
                tmp = resourceHelper.getString("ERR_REPAIR");
                break;
            default:
                tmp = "Launcher Error ( " + code + " )";
        }

        AppLog.logDebug( tmp);
        if (progressText == null) {
            progressText = (TextView) resourceHelper.findViewByName(contentView, "lblProgress");
        }
        progressText.setText(tmp);

        String msg = "";
        // Only the first arg is used, and only for the error log; it is never shown to the user.
        // It must be a String, or the cast throws ClassCastException.
        if (args != null && args.length > 0) {

            msg = (String) args[0];
            AppLog.logError(msg);

        }

        // ErrorCallback receives the pressed button index together with this code, so it can exit
        // with the code or retry it.
        AppLog.showDialog(this, resourceHelper.getString("ERROR"),
                tmp, resourceHelper.getString("QUIT"),
                repair ? resourceHelper.getString("REPAIR") : null, new ErrorCallback(this
                , code));
    }

    /**
     * Starts the game activity exactly as launchGame does for exit code 0, but without checking a
     * code.
     */
    private void startMainActivity() {
        AppLog.logDebug( "start game activity with action...");
        String action = "com.android.main." + AppUtils.getMetaDataString(getApplicationContext(), "APPID");
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        startActivity(intent);
        finish();
    }

    /**
     * Inflates jam_main through the themed context, so the layout resolves against the injected
     * resources. It then creates the AppLauncher and attaches the UI and callback adapters. If
     * inflation throws, the method returns early and updater stays null.
     */
    @Override
    public final void perform() {
        try {
            contentView = resourceHelper.inflateLayout(themedContext, "jam_main");
            setContentView(contentView);
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.logError("launch res broken");
            return;
        }

        updater = new AppLauncher(this);
        updater.attach(new LaunchUi(this), new LaunchCallbacks(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper and themed context must exist before the splash and the layout, because both
        // read resources through them. On failure, a dialog that exits the process is shown and
        // onCreate stops here.
        try{
            resourceHelper = ResourceInjector.setupLaunchResources(this, getClassLoader());
            themedContext = new ThemedContextWrapper(this, resourceHelper);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.showDialog(this, "Error", "Launch error, launcher resources broken (0x10000001)", "OK", null, new ExitCallback(this));
            return;
        }


        getMainLooper();
        new SplashConfig();


        // Action 1: JamService sends the kept crash logs.
        startService(new Intent(this, JamService.class).putExtra("action", JamService.ACTION_START));


        // This activity is passed both as the host activity and as the Executable whose perform()
        // continues the launch.
        splashController = new SplashController(this, themedContext, this);
        splashController.showSplash();
    }

    /**
     * Forwards the result to the updater, so it assumes perform has already created it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        updater.onPermissionResult(requestCode, permissions, grantResults);
    }
}
