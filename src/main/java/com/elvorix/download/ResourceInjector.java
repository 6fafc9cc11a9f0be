/*
 * Patches an Android app at run time so it reads assets, classes and native libraries from files
 * it ships or extracts, not only from its installed APK. init records the app's Resources and sets
 * injected only when both the logic.lvl and jamres.apk assets exist. injectAssets and
 * injectResourcesOnly act only when injected is true, and each path through them invokes the
 * InjectCallback once. Asset injection reaches live Resources objects through framework singletons
 * by reflection, relying on private field names that differ between Android versions. init must
 * run first, because the launchres.apk copies read appResources.
 */
package com.elvorix.download;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.ArrayMap;

import com.elvorix.resinject.reflect.ActivityThreadHolder;
import com.elvorix.common.JamUnityActivity;
import com.elvorix.resinject.reflect.FieldAccess;
import com.elvorix.resinject.reflect.ResourceHelper;
import com.unity3d.player.UnityPlayerActivity;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 用于资源注入
 */
public final class ResourceInjector {
	/**
	 * The app's own Resources, set by init; source of the launchres.apk copies and what
	 * injectResourcesOnly puts back into the base context.
	 */
	private static Resources appResources;
	/**
	 * Set only by injectResourcesOnly, to what the activity returned while its base context held
	 * the jamres.apk Resources.
	 */
	private static Resources activityResources;
	/** 是否已经注入 */
	public static boolean    injected = false;
	/**
	 * loadLaunchResources builds this once and retries while it stays null; setupLaunchResources
	 * rebuilds it on every call.
	 */
	private static Resources launchResources;
	/**
	 * Adds the APK through AssetManager's addAssetPath, found by reflection because it is not in
	 * the public SDK; the int it returns is dropped and the same manager is returned.
	 */
	@SuppressLint("NewApi")
	private static AssetManager addAssetPath(AssetManager assetManager, File apkPath)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Method addAssetPath = assetManager.getClass().getMethod("addAssetPath",
				String.class);
		addAssetPath.invoke(assetManager, apkPath.getAbsolutePath());
		return assetManager;
	}
	/**
	 * Any failure while copying or building is logged and null is returned, which leaves the cache
	 * empty for a retry.
	 */
	private static Resources loadLaunchResources(Context ctx) {
		if (launchResources == null) {
			try {
				FileUtils.copyAsset(appResources, "launchres.apk", FileUtils.getLaunchresApk(),
						false);
				launchResources = createResources(ctx, FileUtils.getLaunchresApk());
			} catch (Exception e) {
				AppLog.logException(e);
				AppLog.logError(e.toString());
			}
		}
		return launchResources;
	}
	@SuppressLint("NewApi")
	public static ResourceHelper setupLaunchResources(Context ctx,ClassLoader classLoader) throws IOException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		// Unlike loadLaunchResources, errors propagate here, and the copy and the Resources are
		// redone on each call.
		File launchresApk = FileUtils.getLaunchresApk();
		FileUtils.copyAsset(appResources, "launchres.apk", launchresApk, false);
		launchResources = createResources(ctx, launchresApk);

		// When no loader is given, one is built over the same launchres.apk, so classes and
		// resources come from one file.
		if(classLoader == null)
			classLoader = createDexClassLoader(ctx, launchresApk) ;

		return new ResourceHelper(launchResources, classLoader,
				"com.elvorix.jamlaunch.res");
	}
	/**
	 * The context's loader is the parent, so under standard parent-first delegation a class the
	 * app already has is taken from the app, not from the APK; no native library path is set.
	 */
	@SuppressLint("InlinedApi")
	private static ClassLoader createDexClassLoader(Context ctx,File apk) {
		// Optimized dex output goes to the app-private "tmp" dir.
		final File tmp=ctx.getDir("tmp", Context.MODE_PRIVATE);
		return new DexClassLoader(apk.getAbsolutePath(), tmp.getAbsolutePath(), null,ctx.getClassLoader());
	}
	/**
	 * 返回CPU的结构
	 * 
	 * @return
	 */
	public static String getCpuAbi() {
		// Slot 0 of the cached CPU array; it is null when no processor line or matching model name
		// line was seen.
		return (String) readCpuInfo()[0];
	}

	/**
	 * 获取游戏的包文件
	 * @param ctx
	 * @return
	 */
	public static String getCodePath(JamUnityActivity ctx){
		// After injection the game's files come from the extracted jamres.apk; otherwise they come
		// from the installed APK.
		if (injected) {
			return FileUtils.getJamresApk().toString();
		}else{
			return ctx.getApplication().getPackageCodePath();
		}
	}
	/**
	 * 初始化资源注入器
	 */
	public static void init(Application app) {
		appResources = app.getResources();
		// Both assets must exist; if either is missing, every inject method only runs its
		// callback.
		injected = (FileUtils.hasAsset(appResources, "logic.lvl") && FileUtils
				.hasAsset(appResources, "jamres.apk"));
		// This also fills the CPU cache, so later getCpuAbi calls don't read the file again.
		AppLog.logDebug("CPU Type:" + readCpuInfo()[0]);
	}

	/**
	 * hook Resource的mAssets
	 * @param context
	 * @param assets
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */

	@SuppressLint("NewApi")
	private static void updateResourceReferences(Context context,
			AssetManager assets) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Collection<?> collection;
		// From KitKat on, live Resources are held by the ResourcesManager singleton: in an
		// ArrayMap named mActiveResources where that field exists, otherwise in the
		// mResourceReferences collection. Before KitKat they are in ActivityThread's
		// mActiveResources HashMap, and in every case the values are WeakReferences.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Version 4.4
			// Reflect the references
			Class<?> resManCls = Class
					.forName("android.app.ResourcesManager");

			Object resMan = ResourceHelper.invokeStatic(resManCls, "getInstance");

			// If resource references are a map, get its values
			// otherwise, just get the references
			if (FieldAccess.findField(resManCls, "mActiveResources") != null) {
				ArrayMap<?, WeakReference<Resources>> map = (ArrayMap<?, WeakReference<Resources>>) FieldAccess
						.readField(resMan, "mActiveResources", true);
				collection = map.values();

			} else {
				collection = (Collection<WeakReference<Resources>>) FieldAccess
						.readField(resMan, "mResourceReferences", true);
			}
		} else { // Version < 4.4
			// Reflect the references
			HashMap<?, WeakReference<Resources>> map = (HashMap<?, WeakReference<Resources>>) FieldAccess
					.readField(ActivityThreadHolder.get(), "mActiveResources",
							true);
			collection = map.values();
		}

		// Inject the new AssetManager of package resources into every
		// reference
		if (context != null) {
			context.getAssets();
		}
		Resources resources;
		// Skips references whose Resources was collected. A throwing write to Resources.mAssets is
		// retried on the object in mResourcesImpl, and a failure there propagates. Each one then
		// gets updateConfiguration with its own configuration and metrics.
		for (WeakReference<Resources> wr : (Collection<WeakReference<Resources>>) collection) {
			if ((resources = wr.get()) != null) {
				try {
					FieldAccess.writeField(resources, "mAssets", assets);
				} catch (Throwable ignored) {
					FieldAccess
							.writeField(FieldAccess.readField(resources,
									"mResourcesImpl", true), "mAssets", assets);
				}
				resources.updateConfiguration(resources.getConfiguration(),
						resources.getDisplayMetrics());
			}
		}

		// On Lollipop and later, each TypedArray pool is drained by calling acquire until it
		// returns null, so arrays pooled before the swap are not handed out again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (WeakReference<Resources> wr : (Collection<WeakReference<Resources>>) collection) {
				if ((resources = wr.get()) != null) {
					Object typedArrayPool = FieldAccess.readField(resources,
							"mTypedArrayPool", true);
					// noinspection StatementWithEmptyBody
					while (ResourceHelper
							.invokeMethod(typedArrayPool, "acquire") != null)
						;
				}
			}
		}
	}
	/**
	 * 替换context内部的resource
	 * 
	 * @param context
	 * @param resources
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	private static void setContextResources(Context context, Resources resources)
			throws IllegalAccessException, NoSuchFieldException {
		// getDeclaredField searches only the context's runtime class, not its superclasses, so
		// that class must declare mResources itself or NoSuchFieldException is thrown.
		Field f = context.getClass().getDeclaredField("mResources");
		f.setAccessible(true);
		f.set(context, resources);
	}

	/**
	 * 复制指定的lib到新的目录
	 * 
	 * @param ctx
	 * @param libDir
	 * @param cleanSO
	 *            未使用
	 * @param filters
	 *            只复制路径中包含这些的文件
	 * @throws IOException
	 */
	public static void copyNativeLibs(final Context ctx, final File libDir,
			final boolean cleanSO, String... filters) throws IOException {
		ApplicationInfo ai = ctx.getApplicationInfo();
		File nativeLibDir = new File(ai.nativeLibraryDir);
		libDir.setWritable(true);

		// Each file whose absolute path contains any filter is copied, once per matching filter;
		// with no filters nothing is copied, and only the top level of the directory is listed.
		for (File f : nativeLibDir.listFiles()) {
			for (int i = 0; i < filters.length; ++i) {
				if (f.getAbsolutePath().contains(filters[i]))
					FileUtils.copyFile(f, libDir,false);
			}
		}
	}
	/**
	 * 复制所有lib到新的目录
	 * 
	 * @param ctx
	 * @param libDir
	 * @param filters
	 *            仅做后缀比较，不影响复制
	 * @param prexRename
	 *            复制文件时传入的标志
	 * @throws IOException
	 */
	private static void copyFilteredNativeLibs(final Context ctx,
			final File libDir, final String[] filters, final boolean prexRename)
			throws IOException {
		ApplicationInfo ai = ctx.getApplicationInfo();
		File nativeLibDir = new File(ai.nativeLibraryDir);
		libDir.setWritable(true);

		for (File f : nativeLibDir.listFiles()) {
			if (filters != null) {
				for (int i = 0; i < filters.length; ++i) {
					if (f.getAbsolutePath().endsWith(filters[i])) {
						// 匹配结果未被使用
					}
				}
			}
			FileUtils.copyFile(f, libDir, prexRename);
		}
	}

	/**
	 * 提取jam资源包内的内容到指定目录
	 * 
	 * @param res
	 * @throws IOException
	 */
	public static void extractJamResources(Resources res,File outjamres) throws IOException {
		// Reads the asset from the Resources passed in, not from appResources.
		FileUtils.copyAsset(res, "jamres.apk", outjamres, false);
	}

	/**
	 * 注入Asset
	 */
	public static void injectAssets(JamUnityActivity ctx,InjectCallback callback) {
		// Order matters. The lib path is set first. jamres.apk is then added to the activity's own
		// AssetManager and pushed into all live Resources. The callback runs next, and only after
		// it is Unity's file path set to the installed APK. After an exception before the callback,
		// the callback still runs, as it does when nothing is injected.
		if (injected) {
			boolean started = false;
			try {
				//加载原生so路径
				loadNativeLibraries(ctx.getBaseContext(), FileUtils.getLibDir());

				// 进行真实的asset注入
				final AssetManager assetManager = ctx.getAssets();
				final File jamres = FileUtils.getJamresApk();
				// jamres.apk is added to the activity's existing AssetManager, so its assets sit
				// alongside the app's instead of replacing them.
				addAssetPath(assetManager, jamres);
				updateResourceReferences(ctx, assetManager);

				// Set before the callback, so a throw from the callback or from the Unity steps
				// does not lead to a second callback call.
				started = true;
				callback.onInjected();
				
				// The field is looked up on UnityPlayerActivity, the class that declares it, since
				// getDeclaredField on ctx's own class would not find an inherited field;
				// f.get(ctx) needs ctx to be a UnityPlayerActivity.
				Field f = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
				f.setAccessible(true);
				final com.unity3d.player.UnityPlayer player=(com.unity3d.player.UnityPlayer)f.get(ctx);
			    
				//通过反射修改可使用的Apk地址
				final  Method nativeFileMethod=com.unity3d.player.UnityPlayer.class.getDeclaredMethod( "nativeFile", String.class);
				nativeFileMethod.setAccessible(true);
				// nativeFile gets the installed APK's path, not jamres.apk.
				nativeFileMethod.invoke(player, ctx.getApplication().getPackageCodePath());
		
			
				AppLog.logDebug("Start Inject Original Resource ");
			} catch (Exception e) {
				AppLog.logException(e);
				AppLog.logError("Inject resource dex failed:" + e.toString());
				if (!started) {
					callback.onInjected();
				}
			}

		} else {
			// 执行实际的逻辑
			callback.onInjected();
		}
	}

	/**
	 * 获取原始App资源
	 * 
	 * @return
	 */
	public static Resources getAppResources() {
		return appResources;
	}

	/**
	 * 加载dex
	 *
	 * @throws IllegalAccessException
	 * @throws IOException
	 */
	private static void loadDexFiles(Context ctx, File fileUnZip)
			throws IOException, IllegalAccessException {
		// check dir
		if (!fileUnZip.exists()) {
			// An existing directory is reused; if mkdirs fails, the method throws before the class
			// loader is touched.
			if (!fileUnZip.mkdirs())
				throw new IOException("create dir "
						+ fileUnZip.getAbsolutePath() + " failed!");
		}
		Object pathList = DexHelper.getPathList(ctx.getClassLoader());
		File[] files = fileUnZip.listFiles();

		// Optimized output for the new elements goes to a dex_opt directory beside fileUnZip.
		File dexDir = new File(fileUnZip.getParent(), "dex_opt");
		// list all dex files
		List<File> filesAll = new ArrayList<File>();
		// Keeps only files ending in .dex; with none, the new array holds the same elements as the
		// old one.
		for (File f : files) {
			if (f.getName().endsWith(".dex"))
				filesAll.add(f);
		}
		files = filesAll.toArray(new File[filesAll.size()]);

		Object dexElements = FieldAccess.readField(pathList, "dexElements");

		Class<?> elementType = dexElements.getClass().getComponentType();
		int i = files.length;

		// Example: 2 extracted dex files and 5 existing elements give a 7-slot array, with the new
		// elements at 0 and 1 and the old ones at 2 to 6; lookups go in array order, so the
		// extracted classes are found first.
		Object dexes = Array.newInstance(elementType, i + Array.getLength(dexElements));

		for (int j = 0; j < files.length; j++) {
			Object dex = DexHelper.makeDexElement(files[j], dexDir);
			Array.set(dexes, j, dex);
		}
		// the app's own dex elements stay, after the extracted ones
		System.arraycopy(dexElements, 0, dexes, i, Array.getLength(dexElements));
		FieldAccess.writeField(pathList, "dexElements", dexes);
	}

	/**
	 * 仅加载资源
	 * 
	 * @param ctx
	 */
	private static void injectResourcesOnly(JamUnityActivity ctx, InjectCallback callback) {
		// Swaps the base context's mResources for a fresh Resources over jamres.apk only while the
		// callback and Unity setup run, then puts appResources back, also when they throw.
		// activityResources records what the activity saw during the swap.
		if (injected) {
			boolean started = false;
			try {
				//加载原生so路径
				loadNativeLibraries(ctx.getBaseContext(), FileUtils.getLibDir());

				
				final Context baseContext = ctx.getBaseContext();
				
				// 进行真实的asset注入
				final File jamres = FileUtils.getJamresApk();
				// Holds only jamres.apk's assets, with metrics and configuration taken from the
				// base context's current Resources.
				final Resources newResources=createResources(baseContext, jamres);
			
				Field f = baseContext.getClass().getDeclaredField("mResources");
				f.setAccessible(true);
				f.set(baseContext, newResources);
				AppLog.logDebug("Start Inject Resource :" + jamres.getAbsolutePath());

				activityResources=ctx.getResources();
				started = true;
				callback.onInjected();
				
				Field f1 = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
				f1.setAccessible(true);
				final com.unity3d.player.UnityPlayer player=(com.unity3d.player.UnityPlayer)f1.get(ctx);
			    //通过反射修改可使用的Apk地址
				final  Method nativeFileMethod=com.unity3d.player.UnityPlayer.class.getDeclaredMethod( "nativeFile", String.class);
				nativeFileMethod.setAccessible(true);
				nativeFileMethod.invoke(player, ctx.getApplication().getPackageCodePath());
				
				
				//恢复最早的ctx里的resource
				final Context appContent=ctx.getBaseContext();
				// Restores through the same base context that was swapped, again searching only
				// its own class for mResources.
				final Field f2 = appContent.getClass().getDeclaredField("mResources");
				f2.setAccessible(true);
				f2.set(appContent, appResources);
				
				
				
				AppLog.logDebug("Start Inject Original Resource ");
			} catch (Exception e) {
				 AppLog.logError("Inject resource dex failed:" + e.toString());
				 if (!started) {
					 callback.onInjected();
					 return;
				 }
				 // Failures after the swap, including those from the callback, put appResources
				 // back; a failing restore is only logged, so the base context may keep the
				 // jamres.apk Resources.
				 try {
					 setContextResources(ctx.getBaseContext(), appResources);
				 } catch (Exception restoreFailed) {
					 AppLog.logException(restoreFailed);
				 }
			}

		} else {
			// 执行实际的逻辑
			callback.onInjected();
		}
	}
 
	/**
	 * 
	 * @return the resources of current activity directly,may not be patched
	 */
	private static Resources getActivityResources() {
		return activityResources;
	}
	/**
	 * 加载lib
	 * 
	 * @param ctx
	 * @param loadDir
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 */
	private static void loadNativeLibraries(final Context ctx, File loadDir)
			throws IOException, IllegalAccessException, InstantiationException,
			InvocationTargetException {
		// 调用执行lib加载路径添加
		if (!loadDir.exists())
			if (!loadDir.mkdirs()){
				AppLog.logError("invoke native library failed, create dir "
						+ loadDir.getAbsolutePath() + " failed!");
				throw new IOException("create dir "
						+ loadDir.getAbsolutePath() + " failed!");
			}
		// An existing directory is used as it is; a failed mkdirs is logged and thrown before
		// DexHelper gets the context's class loader.
		DexHelper.addNativeLibraryPath(ctx.getClassLoader(),
				loadDir.getAbsolutePath());
		//set read only
		loadDir.setReadOnly();
		//walk through this dir, set read only too
		File[] children = loadDir.listFiles();
		// Only the directory and its direct children become read-only; nested directories are not
		// walked.
		if (children != null && children.length > 0) {
			for (File child : children)
				child.setReadOnly();
		}
		
		final ApplicationInfo appInfo=ctx.getApplicationInfo();
		// Later readers of this ApplicationInfo object see loadDir as the native library
		// directory.
		appInfo.nativeLibraryDir =loadDir.getAbsolutePath();
		AppLog.logDebug("invoke native library succeess @:"+loadDir.getAbsolutePath());


	}

	/**
	 * 创建res
	 * 
	 * @param apkFile
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	@SuppressLint("NewApi")
	private static Resources createResources(Context ctx, File apkFile)
			throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		// The new AssetManager starts empty and receives only apkFile; display metrics and
		// configuration are copied from ctx's current Resources.
		AssetManager newAssetManager = AssetManager.class.newInstance();
		addAssetPath(newAssetManager, apkFile);
		return new Resources(newAssetManager, ctx.getResources()
				.getDisplayMetrics(), ctx.getResources().getConfiguration());
	}

	/**
	 * 从CPUINFO读取CPU信息
	 */
	private static Object[] cpuInfo = null;

	/**
	 * Returns the cached array when it is present. Slot 0 holds the ABI string, slot 1 the CPU
	 * family as an Integer, and slot 2 "neon" or "atom"; later lines overwrite earlier ones, so
	 * the last match wins.
	 */
	private static Object[] readCpuInfo() {
		if (cpuInfo != null)
			return cpuInfo;
		try {

			// The array is cached before the file is opened, so a failed or partial read is not
			// retried and later calls get the same partly filled array.
			cpuInfo = new Object[3];
			String[] pieces;
			FileInputStream fin = new FileInputStream("/proc/cpuinfo");
			InputStreamReader inReader = new InputStreamReader(fin);
			BufferedReader buffreader = new BufferedReader(inReader);
			String line = null;
			int cpuFam = 0;
			try {
				while ((line = buffreader.readLine()) != null) {

					pieces = line.split(":");
					// Only lines that split into exactly two pieces count; a value with its own
					// colon, or an empty value, is skipped.
					if (pieces.length == 2) {
						String key = pieces[0].trim();
						String val = pieces[1].trim();

						if (key.compareToIgnoreCase("processor") == 0) {
							// Example: "Processor : ARMv7 Processor rev 3 (v7l)" collects the
							// digits after ARMv, so slot 1 becomes 7; if no digit follows,
							// parseInt of the empty string throws and the outer catch ends
							// parsing.
							if (val.indexOf("ARMv") >= 0) {
								String procName = "";
								int i = val.indexOf("ARMv") + 4;
								while (i < val.length()) {
									char c = val.charAt(i);
									String cc = "" + c;
									if (cc.matches("\\d")) {
										procName += "" + cc;
									} else {
										break;
									}
									i++;
								}
								cpuFam = Integer.parseInt(procName);
								cpuInfo[1] = cpuFam;
							}
							// Any processor line sets slot 0, even "processor : 0", which has no
							// ARMv text.
							cpuInfo[0] = "armeabi-v7a";

						} else if (key.compareToIgnoreCase("features") == 0) {
							if (val.contains("neon")) {
								cpuInfo[2] = "neon";
							}
						} else if (key.compareToIgnoreCase("model name") == 0) {
							// When a matching model name line follows a processor line, slot 0
							// ends as x86 and slot 2 as atom; a later processor line would set
							// slot 0 back to armeabi-v7a.
							if (val.contains("Intel")) {
								cpuInfo[0] = "x86";
								cpuInfo[2] = "atom";
							}
						} else if (key.compareToIgnoreCase("cpu family") == 0) {
							// cpu family must be a plain integer; anything else throws and ends
							// parsing through the outer catch.
							cpuFam = Integer.parseInt(val);
							
							cpuInfo[1] = cpuFam;
						}
					}
				}
			} finally {
				// The readers are closed in reverse order of opening, whether or not parsing
				// threw.
				buffreader.close();
				inReader.close();
				fin.close();
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return cpuInfo;

	}

	private static void replaceResources(Context ctx, File apk)
			throws IllegalAccessException, InstantiationException,
			NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		// Works like setContextResources but first builds a fresh Resources over only the given
		// APK; ctx's own class must declare mResources.
		final Resources newResources = createResources(ctx, apk);
		Field f = ctx.getClass().getDeclaredField("mResources");
		f.setAccessible(true);
		f.set(ctx, newResources);
		AppLog.logDebug("Start Inject Resource :" + apk.getAbsolutePath());
	}
	private static void createAndInjectAssets(Context ctx, File jamres)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		// Unlike injectAssets, this pushes a fresh manager into every live Resources, one that
		// holds jamres.apk and not the app's own APK.
		final AssetManager newAssetManager = AssetManager.class.newInstance();
		addAssetPath(newAssetManager, jamres);
		updateResourceReferences(ctx, newAssetManager);
	}

}
