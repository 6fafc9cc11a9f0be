package com.elvorix.download;

import com.elvorix.resinject.reflect.FieldAccess;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * dalvik的BaseDexClassLoader/DexPathList反射操作
 */
final class DexHelper {

	/**
	 * BaseDexClassLoader的pathList
	 */
	static Object getPathList(ClassLoader loader) throws IllegalAccessException {
		return FieldAccess.readField(loader, "pathList", true);
	}

	/**
	 * 用DexPathList.makeDexElements为一个dex文件生成Element
	 */
	static Object makeDexElement(File dex, File optimizedDirectory) throws IOException {
		try {
			Class<?> pathListClass = Class.forName("dalvik.system.DexPathList");
			Method make = pathListClass.getDeclaredMethod("makeDexElements", List.class, File.class, List.class, ClassLoader.class);
			make.setAccessible(true);
			List<IOException> errors = new ArrayList<IOException>();
			Object[] elements = (Object[]) make.invoke(null, Collections.singletonList(dex), optimizedDirectory, errors, DexHelper.class.getClassLoader());
			if (!errors.isEmpty()) {
				throw errors.get(0);
			}
			return elements[0];
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			throw new IOException("make dex element failed: " + dex, e);
		}
	}

	/**
	 * 把目录加入class loader的原生库搜索路径
	 */
	static void addNativeLibraryPath(ClassLoader loader, String path) throws IllegalAccessException, InvocationTargetException {
		try {
			Method addNativePath = loader.getClass().getMethod("addNativePath", Collection.class);
			addNativePath.invoke(loader, Collections.singletonList(path));
		} catch (NoSuchMethodException e) {
			throw new IllegalAccessException("not a dex class loader: " + loader);
		}
	}
}
