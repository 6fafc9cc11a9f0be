package com.elvorix.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppUtils implements DelayListener{

	private SplashController delegate;
	
	private AppUtils()
	{
		
	}
	 AppUtils(SplashController m)
	{
		delegate = m;
	}
	 
    /**
     * 获取Apk版本号
     * @param context 上下文
     * @return int
     */
    public static int getVersionCode(Context context) {
        int verCode = -1;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
                    if (pkgInfo != null) {
                        verCode = pkgInfo.versionCode;
                    }
                } catch (NameNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        }
        return verCode;
    }
    
    /**
     * Creates a copy of the intent routed directly to the component of the resolve info.
     *
     * @param intent the original intent
     * @param info   the resolve info.
     * @return an intent routed directly to the component of the resolve info
     */
    private static Intent createComponentIntent(Intent intent, ResolveInfo info) {
        String packageName;
        String className;
        if (info.activityInfo != null) {
            packageName = info.activityInfo.packageName;
            className = info.activityInfo.name;
        } else if (info.serviceInfo != null) {
            packageName = info.serviceInfo.packageName;
            className = info.serviceInfo.name;
        } else {
            packageName = info.providerInfo.packageName;
            className = info.providerInfo.name;
        }
        Intent newIntent = new Intent(intent);
        ComponentName compName = new ComponentName(packageName, className);
        newIntent.setComponent(compName);
        return newIntent;
    }
    /**
     * 获取当前应用的ApplicationInfo对象
     * @param context 上下文
     * @param flags 未使用，始终以0查询
     * @return ApplicationInfo
     */
    public static ApplicationInfo getApplicationInfo(Context context, int flags) {
        ApplicationInfo appInfo = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                } catch (NameNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        }
        return appInfo;
    }
    
    public static String getMetaDataString(Context context, String key) {
        String value = "";
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (ai != null && ai.metaData != null) {
                        value = ai.metaData.getString(key);
                    }
                } catch (NameNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        }
        return value;
    }
    private static String getMetaDataOrDefault(Context context, String key, String defaultVal) {
        String ret = defaultVal;
        if (!TextUtils.isEmpty(getMetaDataString(context, key))) {
            ret = getMetaDataString(context, key);
        }
        return ret;
    }

    /**
     * Finds all Activities in the registry that can be resolved for the given intent.
     *
     * @param intent the intent describing the activity
     * @return the list of activities
     */
    public static List queryActivities(Context context, Intent intent) {
        List result = new ArrayList();
        if (context != null && intent != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                result = pm.queryIntentActivities(intent, 0);
            }
        }
        return result;
    }
    
    /**
     * 安装apk到当前操作系统
     * @param context 上下文
     * @param uri apk的uri地址
     * @return true:成功；false:失败
     */
    public static boolean installApkFromUri(Context context, Uri uri) {
        boolean result = false;
        if (context != null && uri != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        }
        return result;
    }

    /**
     * 安装apk到当前操作系统
     * @param context 上下文
     * @param apkFile apk文件
     * @return true:成功；false:失败
     */
    private static boolean installApkFromFile(Context context, File apkFile) {
        boolean result = false;
        if (apkFile != null && apkFile.isFile() && apkFile.exists()) {
            Uri uri = Uri.fromFile(apkFile);
            if (context != null && uri != null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result = true;
            }
        }
        return result;
    }

    public static Intent resolveSingleActivityIntent(Context context, Intent intent) {
        List activities = new ArrayList();
        if (context != null && intent != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                activities = pm.queryIntentActivities(intent, 0);
            }
        }
        return activities != null && activities.size() == 1
                ? createComponentIntent(intent, (ResolveInfo) activities.get(0))
                : null;
    }

    /**
     * 获取指定Apk包的PackageInfo
     * @param context 上下文
     * @param packageName 要查询apk的package
     * @return PackageInfo
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    packageInfo = pm.getPackageInfo(packageName, 0);
                } catch (NameNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        }
        return packageInfo;
    }

    /**
     * 获取当前设备的型号名称
     * @return String
     */
    private static String getDeviceModel() {
        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            model = model.replaceAll(" |\\t|&", "");
        }
        return model;
    }

    /**
     * 获取Apk版本名称
     * @param context 上下文
     * @return String
     */
    public static String getVersionName(Context context){
        String verName = "";
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
                    if (pkgInfo != null) {
                        verName = pkgInfo.versionName;
                    }
                } catch (NameNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        }
        return verName;
    }

    public static Intent resolveFirstActivityIntent(Context context, Intent intent) {
        List activities = new ArrayList();
        if (context != null && intent != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                activities = pm.queryIntentActivities(intent, 0);
            }
        }
        return activities != null && activities.size() > 0 ?
                createComponentIntent(intent, (ResolveInfo) activities.get(0)) : null;
    }

    /**
     * 获取当前的PackageInfo
     * @param context 上下文
     * @return PackageInfo
     */
    public static PackageInfo getCurrentPackageInfo(Context context) {
        if (context == null) return null;
        return getPackageInfo(context, context.getPackageName());
    }

    /**
     * 获取当前操作系统的版本号
     * @return String
     */
    private static String getOsVersion() {
        String osRelease = Build.VERSION.RELEASE;
        if (!TextUtils.isEmpty(osRelease)) {
            osRelease = osRelease.replaceAll(" |\\t|&", "");
        }
        return osRelease;
    }

    /**
     * 判断指定的packageName的apk是否为系统应用
     * @param context     上下文
     * @param packageName 包名
     * @return boolean
     */
    private static boolean isSystemApp(Context context, String packageName) {
        boolean result = false;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    if (appInfo != null) {
                        result = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) ? true : false;
                    }
                } catch (NameNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        }
        return result;
    }

    public static List getInstalledPackages(Context context) {
        List packages = new ArrayList();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                packages = pm.getInstalledPackages(0);
            }
        }
        return packages;
    }

    /**
     * 卸载Apk
     * @param context 上下文
     * @param packageName 卸载apk的包名
     */
    private static void uninstallPackage(Context context, String packageName) {
        if (context != null && !TextUtils.isEmpty(packageName)) {
            final Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * 获取当前Apk的程序名称
     * @param context 上下文
     * @return String
     */
    private static String getAppName(Context context) {
        String appName = "";
        if (context != null) {
            ApplicationInfo appInfo = AppUtils.getApplicationInfo(context, 0);
            if (appInfo != null) {
                appName = appInfo.loadLabel(context.getPackageManager()).toString();
            } else {
                PackageInfo packageInfo = AppUtils.getCurrentPackageInfo(context);
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                }
            }
        }
        return appName;
    }

    /**
     * 判断指定包名的APK是否已安装
     * @param context     上下文
     * @param packageName 包名
     * @return boolean
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            List pkgInfos = AppUtils.getInstalledPackages(context);
            if (pkgInfos != null && !pkgInfos.isEmpty()) {
                for (Iterator it = pkgInfos.iterator(); it.hasNext(); ) {
                    PackageInfo pkgInfo = (PackageInfo) it.next();
                    if (packageName.equalsIgnoreCase(pkgInfo.packageName)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static Drawable getAppIcon(Context context) {
        Drawable icon = null;
        if (context != null) {
            ApplicationInfo appInfo = AppUtils.getApplicationInfo(context, 0);
            if (appInfo != null) {
                icon = appInfo.loadIcon(context.getPackageManager());
            } else {
                PackageInfo packageInfo = AppUtils.getCurrentPackageInfo(context);
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                }
            }
        }
        return icon;
    }

    private static List queryActivitiesByAction(Context context, String action) {
        return AppUtils.queryActivities(context, new Intent(action));
    }

    private static Intent resolveSingleActivityByAction(Context context, String action) {
        return AppUtils.resolveSingleActivityIntent(context, new Intent(action));
    }

    private static Intent resolveFirstActivityByAction(Context context, String action) {
        return AppUtils.resolveFirstActivityIntent(context, new Intent(action));
    }
	@Override
	public final void onProgress() {
		delegate.showSplash();
	}
}
