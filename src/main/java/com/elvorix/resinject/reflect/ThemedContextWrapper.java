/*
 * Context wrapper that presents an injected resource set as the context's own. Resources, assets,
 * package name, class loader and theme all come from the ResourceHelper rather than the base
 * context. The launcher activity inflates its layout through it, so views created with this
 * context resolve against those resources. Every other call goes to the wrapped context.
 */
package com.elvorix.resinject.reflect;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.LayoutInflater;

import java.lang.reflect.Method;

public final class ThemedContextWrapper extends ContextWrapper {
    private ResourceHelper helper = null;
    private AssetManager assets = null;
    private Resources resources = null;
    private LayoutInflater inflater = null;
    private Resources.Theme theme = null;

    public ThemedContextWrapper(Context base, ResourceHelper helper) {
        super(base);
        this.helper = helper;
        resources = this.helper.getResources();
        assets = resources.getAssets();
    }

    public final ResourceHelper getResourceHelper(){
        return this.helper;
    }

    @Override
    public final AssetManager getAssets() {
        return assets;
    }

    @Override
    public final ClassLoader getClassLoader(){
        return helper.getClassLoader();
    }

    @Override
    public final String getPackageName(){
        return helper.getPackageName();
    }

    @Override
    public final Resources getResources() {
        return resources;
    }

    /**
     * For the layout inflater, it builds one through the platform's internal PolicyManager, bound
     * to this wrapper, and caches it. If that class or method is unavailable, the error is printed
     * and the base context's inflater is returned. Creation is retried on each later call.
     */
    @Override
    public final Object getSystemService(String name) {
        if(Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if(inflater == null) {
                try {
                    final Class PolicyManager = Class.forName("com.android.internal.policy.PolicyManager");
                    final Method makeNewLayoutInflater = PolicyManager.getMethod("makeNewLayoutInflater", Context.class);
                    inflater = (LayoutInflater) makeNewLayoutInflater.invoke(null, this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if(inflater != null) {
                return  inflater;
            }
        }
        return super.getSystemService(name);
    }

    @Override
    public final Resources.Theme getTheme() {
        if(theme != null) {
            return theme;
        }
        theme = resources.newTheme();
        return theme;
    }

}
