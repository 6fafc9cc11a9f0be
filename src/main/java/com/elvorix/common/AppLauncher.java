/*
 * Drives the app's startup update sequence. It checks connectivity, prepares local folders and
 * bundled files, reads the packaged config and asks a server for the current logic version. When
 * the server's version is newer, it fetches that version's asset manifest and downloads only the
 * assets whose local copy differs. Each stage is asynchronous: listener objects hold this launcher
 * and call the next stage when their reply arrives. Progress goes out through ui.forwardEvent with
 * the step constants, and outcomes end in callbacks.dispatch with 0 for success or a negative err
 * code, so attach must set ui and callbacks before any stage runs.
 */
package com.elvorix.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.elvorix.download.AppLog;
import com.elvorix.download.AppUtils;
import com.elvorix.download.AssetEntry;
import com.elvorix.download.AssetManifest;
import com.elvorix.download.DownloadItem;
import com.elvorix.download.FileUtils;
import com.elvorix.download.HttpTask;
import com.elvorix.download.NetworkType;
import com.elvorix.download.PatchTask;
import com.elvorix.download.ResourceInjector;
import com.elvorix.download.UpdateStatus;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AppLauncher {


	private static int status;

	/**
	 * Negative codes passed to callbacks.dispatch on failure; LaunchCallbacks treats 0 as success
	 * and any other value as an error, and onRetry clears cached files only for errDefault and
	 * errUpgrade.
	 */
	static final int errIo = -1;
	static final int errReadConfig = -2;
	static final int errVersionRequest = -3;
	static final int errVersionJson = -4;
	static final int errLogicRequest = -5;
	static final int errLogicParse = -6;
	static final int errLocalLogic = -7;

	static final int errFinish = -10;
	static final int errPatchFailed = -11;
	static final int errUpgrade = -12;
	static final int errPatchMissing = -13;
	static final int errDefault = -14;
	static final int errNetwork = -15;
	static final int errCleanup = -16;

	/**
	 * Step ids sent to ui.forwardEvent, which LaunchUi hands to the activity's showTip; the
	 * numbers label stages and do not follow firing order, since stepSystem fires before
	 * stepReadConfig and stepVersion.
	 */
	static final int stepReadConfig = 1;
	static final int stepVersion = 2;
	static final int stepLaunch = 3;
	static final int stepDownloadLogic = 4;
	static final int stepCheckLogic = 5;
	static final int stepDownloading = 6;
	static final int stepFinish = 7;
	static final int stepDone = 8;
	static final int stepSystem = 9;
	static final int stepUpgradeDone = 10;



	/**
	 * Filled by parseVersionConfig from the server reply; its resUrl and resQueryUrl build every
	 * later download url, so the download stages must run after it.
	 */
	VersionInfo versionInfo;

	/**
	 * Manifest parsed from logicFile, describing the assets currently on disk; stays null when
	 * logicFile does not exist, and checkLogicUpgrades then treats every asset as new.
	 */
	AssetManifest localLogic;

	/**
	 * Manifest fetched for versionInfo.lvlVersion by LogicDownloadListener; written over logicFile
	 * once all patches succeed.
	 */
	AssetManifest remoteLogic;
	PackageConfig packageConfig;
	/**
	 * Set by startLoad under the config dir before prepareSystem, which copies the bundled
	 * logic.lvl into it.
	 */
	File logicFile;
	/**
	 * Maps each requested permission name to 0 while pending, 1 when granted and -1 when denied.
	 */
	private HashMap permissionResults;
	private int pendingPermissions;

	Activity activity;

	LaunchCallbacks callbacks;
	LaunchUi ui;

	public AppLauncher()
	{

	}
	public AppLauncher(Activity activity)
	{
		logicFile = null;
		permissionResults = new HashMap();
		this.activity = activity;
	}




	/**
	 * Returns the local file an asset should be downloaded to, or null when no download is needed.
	 * Dex entries go to the assets dir; native libraries go to the lib dir, but only when the name
	 * contains the device CPU ABI; other types are skipped with a warning. The file is returned
	 * when it is missing, unreadable for MD5, or its MD5 differs from entry.md5; an existing file
	 * whose MD5 matches returns null.
	 */
	private static File findUpgradeFile(AssetEntry entry) {
		String libDirActual = null;
		File path = null;
		String expectedMd5=entry.md5;
        switch(entry.type) {
            case Dex:
                path = new File(FileUtils.getAssetsDir(), entry.name);
                // Only the last path element of entry.name is kept, so a name with folders still
                // lands directly in the assets dir.
                libDirActual = new File(FileUtils.getAssetsDir(), path.getName()).getAbsolutePath();
                break;
            case NativeLibrary:
                // Libraries built for another ABI are skipped, so only the device's own ABI is
                // downloaded.
                if(!entry.name.contains(ResourceInjector.getCpuAbi())) {
                    return null;
                }

                path = new File(FileUtils.getLibDir().getAbsolutePath(), entry.name);
                libDirActual = new File(FileUtils.getLibDir().getAbsolutePath(), path.getName()).getAbsolutePath();
                break;
            default:
                AppLog.logWarning("check need upgrade: get unknow type of diffrent logic node " + entry.toString());
                return null;
        }
		//checkVersionMd5
		File file = new File(libDirActual);
		// Stays -1 when the file is absent, which, like any nonzero value, means the asset must be
		// downloaded.
		int status=-1;
		if(file.exists() && file.isFile())
		{
			String currentMd5 = FileUtils.fileMd5(file);
			if(currentMd5 == null) {
				status= errReadConfig;
			} else {
				status= currentMd5.equals(expectedMd5) ? 0 : errVersionRequest;
			}
		}
		if(status == 0)
		{
			AppLog.logDebug("check need upgrade:" + entry.toString() + " no");
			return null;
		}
		else
		{
			AppLog.logDebug("check need upgrade:" + entry.toString() + " yes");
		}

		return file;
	}

	/**
	 * Classifies the active connection: LTE without roaming as 4G, UMTS, HSDPA or non-roaming
	 * EVDO_0 as 3G, any other mobile subtype as 2G, and Wi-Fi as WIFI. No active network, or a
	 * type that is neither mobile nor Wi-Fi, leaves NO. In that case a dialog offers Quit or Retry
	 * through NetworkDialogListener and nothing is dispatched; any other result continues loading.
	 */
	void checkNetwork(){
		Context context=activity.getBaseContext();
		NetworkType networkType=NetworkType.NO;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			int network = networkInfo.getType();
			switch (network) {
				case ConnectivityManager.TYPE_MOBILE:
					int mobile = networkInfo.getSubtype();
					TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (mobile == TelephonyManager.NETWORK_TYPE_LTE && !manager.isNetworkRoaming()) {
						networkType =  NetworkType.M4G;
					} else if (mobile == TelephonyManager.NETWORK_TYPE_UMTS
							|| mobile == TelephonyManager.NETWORK_TYPE_HSDPA
							|| (mobile == TelephonyManager.NETWORK_TYPE_EVDO_0 && !manager.isNetworkRoaming())) {
						networkType = NetworkType.M3G;
					} else if (mobile == TelephonyManager.NETWORK_TYPE_GPRS
							|| mobile == TelephonyManager.NETWORK_TYPE_EDGE
							|| (mobile == TelephonyManager.NETWORK_TYPE_CDMA && manager.isNetworkRoaming())) {
						networkType = NetworkType.M2G;
					} else{
						networkType = NetworkType.M2G;
					}
					break;
				case ConnectivityManager.TYPE_WIFI:
					networkType =  NetworkType.WIFI;
					break;
			}
		}
		if(networkType==NetworkType.NO){
			AppLog.showDialog(activity, "Error", "Invalid Network, Check system setting please !", "Quit", "Retry", new NetworkDialogListener(this));
			return;
		}
		// Code 0 tells startLoad the network check passed.
		startLoad(0, "success");

	}

	/**
	 * Entry to the loading pipeline; a nonzero code is reported as errNetwork with desc. When
	 * ResourceInjector has not injected, the update stages are skipped and launch finishes at
	 * once. Otherwise prepareSystem and loadConfiguration run in order, stopping at the first
	 * failure because each has already dispatched its own error, and then the async version
	 * request starts.
	 */
	private void startLoad(int code, String desc)
	{

		if (code != 0) {
			callbacks.dispatch(errNetwork, desc);
			return;
		}
		if(!ResourceInjector.injected) {
			finishLaunch();
			return;
		}
		logicFile = new File(FileUtils.getConfigDir().getAbsolutePath(), "logic.lvl");
		if(!prepareSystem()){
			return;
		}
		if(!loadConfiguration()){
			return;
		}
		fetchVersionConfig();
	}

	/**
	 * Completion of the patch task, also called with no params by startDownload when nothing
	 * needed downloading; params is read only on failure, where params[1] is the message. Rename,
	 * MD5 and apply errors become errUpgrade, download errors errPatchFailed, query errors
	 * errPatchMissing, and any other code errDefault with the code prefixed to the message.
	 */
	void onPatchResult(int code, Object... params){
		if (code != 0) {
			String msg = (String) params[1];
			AppLog.logError(msg);
			PatchTask.canSkip(params);

			int errCode = errDefault;
			switch (code) {
				case UpdateStatus.ERR_RENAME:
				case UpdateStatus.ERR_MD5:
				case UpdateStatus.ERR_APPLY:
					errCode = errUpgrade;
					break;
				case UpdateStatus.ERR_DOWNLOAD:
					errCode = errPatchFailed;
					break;
				case UpdateStatus.ERR_QUERY:
					errCode = errPatchMissing;
					break;
				default:
					msg = "Patch Error(" + code + "):" + msg;
					break;
			}
			callbacks.dispatch(errCode, msg);
			return;
		}
		// On success the remote manifest replaces logicFile, so the next start compares against
		// the versions just installed; a write failure is dispatched as errIo instead of
		// launching.
		try {
			if (remoteLogic != null) {
				remoteLogic.saveXml(logicFile);
			}
		} catch (IOException e) {
			AppLog.logException(e);
			callbacks.dispatch(errIo, e.toString());
			return;
		}
		finishLaunch();
	}

	/**
	 * Reruns a download list taken from the third element of a result array; TaskDoneListener
	 * calls it when the user picks button 0.
	 */
	static void runDownloadTasks(Object[] param)
	{
		List downloadItems =(List)param[2];
		PatchTask task=PatchTask.empty();
		task.execute(downloadItems);
	}
	/**
	 * A null or empty list means every changed asset already matches, so success is reported
	 * directly. Otherwise one PatchTask downloads all items, sending per-item progress to
	 * DownloadProgressListener with the item count and the outcome to onPatchResult.
	 */
	void startDownload(List downloadItems){
		if (downloadItems == null || downloadItems.size() == 0) {

			onPatchResult(0);
			return;
		}
		PatchTask task=new PatchTask(versionInfo.resQueryUrl,versionInfo.resUrl,new PatchResultListener(this),new DownloadProgressListener(this,downloadItems.size()));
		task.execute(downloadItems);

	}

	/**
	 * Reads lvlVersion, resUrl and resQueryUrl from the server JSON, with the package name
	 * appended to resQueryUrl. Remote logic is fetched only when the server's lvlVersion exceeds
	 * both the packaged lvl and the version in logicFile. For example, with packaged lvl 3 and a
	 * local file at 5, a server version of 5 finishes at once, while 6 triggers downloadLogic.
	 */
	void parseVersionConfig(JSONObject json) {

		ui.forwardEvent(AppLauncher.stepLaunch);

		try {
			versionInfo = new VersionInfo();
			// The value is read as text and parsed, so non-integer text fails here and is reported
			// as errVersionJson.
			versionInfo.lvlVersion = Integer.parseInt(json.getString("lvlVersion"));
			versionInfo.resUrl = (String) json.get("resUrl");
			versionInfo.resQueryUrl = (String) json.get("resQueryUrl") + "/" + activity.getApplication().getPackageName();
		} catch (Exception e) {
			AppLog.logException(e);
			callbacks.dispatch(errVersionJson,e.toString());
			return;
		}

		boolean noRemoteLogic = packageConfig.lvl >= versionInfo.lvlVersion;
		if(noRemoteLogic){
			finishLaunch();
			return;
		}

		StringWriter logicJson = null;

		// Without a local manifest the download always proceeds.
		if (logicFile.exists()) {
			try {
				localLogic = new AssetManifest();
				FileUtils.readFileLines(logicFile, logicJson = new StringWriter(1024));
				localLogic.parseXml(logicJson.toString());
			}catch (Exception e)
			{
				AppLog.logException(e);
				callbacks.dispatch(errLocalLogic,e.toString());
				return;
			}
			if (localLogic.getVersion() >= versionInfo.lvlVersion) {
				finishLaunch();
				return;
			}
		}

		downloadLogic();
	}



	/**
	 * When write storage is already granted, loading starts. Otherwise read and write are marked
	 * pending (0) and requested with code 100, the code onPermissionResult checks. An exception
	 * goes to startLoad as code -1, which it reports as errNetwork.
	 */
	private void requestStoragePermission() {
			try {

				int checkSelfPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if(checkSelfPermission== PackageManager.PERMISSION_GRANTED){
					startLoad(0,"check permission success");
				}else{
					String[] PERMISSIONS ={ Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
					permissionResults.put(Manifest.permission.READ_EXTERNAL_STORAGE,0);
					permissionResults.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,0);
					ActivityCompat.requestPermissions(activity, PERMISSIONS,100);
				}
			} catch (Exception e) {
				AppLog.logException(e);
				startLoad(-1,e.toString());
			}

	}
	/**
	 * Finishes the activity when present and then ends the process, so nothing runs after this
	 * call.
	 */
	void exitApp(){

		if(activity!=null){
			activity.finish();
		}
		System.exit(0);
	}

	/**
	 * Creates the lib and config dirs when missing and always returns true.
	 */
	private static boolean prepareDirectories() {
		AppLog.logDebug("readyPermissionAndDirectors ");
		if (!FileUtils.getLibDir().exists()) {
			FileUtils.getLibDir().mkdirs();
		}
		if (!FileUtils.getConfigDir().exists()) {
			FileUtils.getConfigDir().mkdirs();
		}
		return true;
	}

	/**
	 * Compares the remote and local manifests and builds a DownloadItem for each changed asset
	 * whose target file needs replacing. Each url is resUrl/logic/<asset version>/<name>. The old
	 * version is the local entry's version, or -1 when the asset is new or there is no local
	 * manifest.
	 */
	void checkLogicUpgrades() {

		ui.forwardEvent(AppLauncher.stepCheckLogic);
		List items = new ArrayList();
		List changes = new ArrayList();
		remoteLogic.collectChangedAssets(localLogic, changes);
		for(int i = 0; i < changes.size(); ++i) {
			AssetEntry asset = (AssetEntry)changes.get(i);
			File file = findUpgradeFile(asset);
			if(file == null) {
				// Drops the entry and steps i back, so the element shifted into slot i is not
				// skipped.
				changes.remove(i--);
			} else {
				String url = this.versionInfo.resUrl + "/logic/" + asset.version + "/" + asset.name;
				AssetEntry existsAsset = null;
				if(this.localLogic != null) {
					existsAsset = this.localLogic.getAsset(asset.name);
				}

				DownloadItem item = new DownloadItem(asset.name, url, file, asset.size, asset.md5, existsAsset == null?-1:existsAsset.version, asset.version);
				items.add(item);
			}
		}
		startDownload(items);
	}

	/**
	 * Creates the lib and config dirs, then copies the three named native libraries into the lib
	 * dir, extracts jam resources into the getJamresApk file, and copies the bundled logic.lvl
	 * into logicFile. An IOException is dispatched as errIo and returns false, so startLoad stops.
	 */
	private boolean prepareSystem() {
		AppLog.logDebug("readySystem ");
		ui.forwardEvent(AppLauncher.stepSystem);
		AppLog.logDebug("readyPermissionAndDirectors ");
		if (!FileUtils.getLibDir().exists()) {
			FileUtils.getLibDir().mkdirs();
		}
		if (!FileUtils.getConfigDir().exists()) {
			FileUtils.getConfigDir().mkdirs();
		}


		try {
			String[] libNames = new String[]{"libil2cpp.so", "libunity.so", "libmain.so"};
			ResourceInjector.copyNativeLibs(activity, FileUtils.getLibDir(),false, libNames);
			ResourceInjector.extractJamResources(ResourceInjector.getAppResources(), FileUtils.getJamresApk());
			FileUtils.copyAsset(ResourceInjector.getAppResources(), "logic.lvl", logicFile, false);
		} catch (IOException e) {
			AppLog.logException(e);
			AppLog.logError("can not write 2 native libs dir, :" + e.toString());
			callbacks.dispatch(errIo, e.toString());
			return false;
		}
		AppLog.logDebug("readySystem ok");
		return true;
	}

	/**
	 * Builds packageConfig from two bundled assets: versionCode and lvl from package.json, and
	 * bdm, the base of the version request url, from platform.json. Numbers are stored as strings
	 * and parsed. A missing key, bad number or bad JSON dispatches errReadConfig and returns
	 * false.
	 */
	private boolean loadConfiguration() {
		AppLog.logDebug("loadConfiguration ");
		ui.forwardEvent(AppLauncher.stepReadConfig);
		packageConfig = new PackageConfig();
		StringWriter writer = new StringWriter();

		try {
			FileUtils.readAssetLines(ResourceInjector.getAppResources(), "platform.json", writer);
			JSONObject platformJson = new JSONObject(writer.toString());
			writer.close();
			writer = new StringWriter();
			FileUtils.readAssetLines(ResourceInjector.getAppResources(), "package.json", writer);
			JSONObject packageJson = new JSONObject(writer.toString());
			packageConfig.versionCode = Integer.parseInt(packageJson.getString("versionCode"));
			packageConfig.lvl = Integer.parseInt(packageJson.getString("lvl"));
			packageConfig.bdm = platformJson.getString("bdm");
			AppUtils.getMetaDataString(activity.getApplicationContext(), "APPID");
		} catch (Exception e) {
			AppLog.logException(e);
			callbacks.dispatch(errReadConfig, e.toString());
			return false;
		}
		AppLog.logDebug("loadConfiguration ok");
		return true;
	}

	/**
	 * Requests bdm/<package>?v=<versionCode>&x=<current millis>; the millisecond value differs on
	 * every call, so no two requests share a url. The reply goes to VersionConfigListener, which
	 * calls parseVersionConfig.
	 */
	private void fetchVersionConfig() {
		AppLog.logDebug("loadVersionConfig ");
		ui.forwardEvent(AppLauncher.stepVersion);
		String url = packageConfig.bdm + "/" + activity.getApplication().getPackageName() + "?v=" + packageConfig.versionCode + "&x=" + System.currentTimeMillis();
		HttpTask task = new HttpTask(url, new VersionConfigListener(this));
		task.execute();
	}

	/**
	 * Fetches the manifest for the server version, e.g. lvlVersion 6 gives
	 * resUrl/logic/6.lvl?x=<millis>; LogicDownloadListener parses the reply into remoteLogic and
	 * calls checkLogicUpgrades.
	 */
	private void downloadLogic() {
		ui.forwardEvent(AppLauncher.stepDownloadLogic);
		String url = versionInfo.resUrl + "/logic/" + versionInfo.lvlVersion + ".lvl?x=" + System.currentTimeMillis();
		HttpTask task = new HttpTask(url, new LogicDownloadListener(this));
		task.execute();
	}

	/**
	 * Reports stepFinish and stepDone and dispatches 0, which LaunchCallbacks turns into
	 * launchGame; an exception thrown by the UI or the launch is dispatched as errFinish.
	 */
	final void finishLaunch() {
		ui.forwardEvent(AppLauncher.stepFinish);
		try {
			ui.forwardEvent(AppLauncher.stepDone);
			callbacks.dispatch(0);
		} catch (Exception e) {
			AppLog.logException(e);
			callbacks.dispatch(errFinish,e.toString());
		}
	}
	/**
	 * Retry after the error msgId was shown. For errDefault and errUpgrade, the lib dir, jam
	 * resource file and logicFile are deleted first, so the next run starts from the bundled
	 * copies; a cleanup failure is dispatched as errCleanup. Every other code restarts directly
	 * from the network check.
	 */
	public final void onRetry(int msgId) {

		switch(msgId) {
			case errDefault:
			case errUpgrade:
				try {
					FileUtils.deleteRecursive(FileUtils.getLibDir());
					FileUtils.deleteRecursive(FileUtils.getJamresApk());
					FileUtils.deleteRecursive(logicFile);
				} catch (Exception e) {
					AppLog.logException(e);
					AppLog.logError(e.toString());
					callbacks.dispatch(errCleanup,e.toString());
					return;
				}
		}
		checkNetwork();
	}

	/**
	 * For request code 100, marks each permission that was marked pending as 1 when granted or -1
	 * when denied. Each denied entry sends code -2 to startLoad, which reports it as errNetwork.
	 */
	public final void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == 100) {
			for (int i = 0; i < permissions.length; i++) {
				if (permissionResults.containsKey(permissions[i])) {
					permissionResults.put(permissions[i],grantResults[i]==PackageManager.PERMISSION_GRANTED ? 1 : -1);
				}
			}
		}
        boolean ok=true;
		for (Object permission : permissionResults.keySet()) {
			Integer results = (Integer) permissionResults.get(permission);
			if(results!=0)
			{
				ok=false;
			}
			if(results<0){
				startLoad(-2,"request permission failed:"+permission);
			}
		}
		if(ok){
			startLoad(0,"request permission success");
		}
	}

	/**
	 * Stores ui and callbacks, which every stage uses, before starting the pipeline with the
	 * network check.
	 */
	public final void attach(LaunchUi ui, LaunchCallbacks callbacks) {

		this.callbacks=callbacks;
		this.ui=ui;
		checkNetwork();
	}
}
