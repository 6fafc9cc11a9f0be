/*
 * Resolves resources by name inside one Resources object and package. It inflates layouts and
 * reads drawables, strings, colors, dimensions and animations; the launcher activity and
 * ThemedContextWrapper reach injected resources through it. Each named getter first gets an id
 * from getIdentifier for its resource type and then reads the value, so an unknown name gives id 0
 * and the read throws Resources.NotFoundException. It also carries static reflection helpers that
 * find a method by exact parameter types on a class or its superclasses and call it with access
 * checks turned off.
 */
package com.elvorix.resinject.reflect;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceHelper {

    Resources resources;
    String packageName;
    ClassLoader classLoader;

    /**
     * Leaves resources, packageName and classLoader null, so every lookup throws
     * NullPointerException unless those fields are set later from within the package.
     */
    public ResourceHelper(){

    }

    /**
     * packageName is the package that getIdentifier searches. classLoader is only stored here and
     * handed out by getClassLoader.
     */
    public ResourceHelper(Resources res, ClassLoader classLoader, String packageName){
        this.resources = res;
        this.packageName = packageName;
        this.classLoader = classLoader;
    }

    /**
     * Reads from the parser's current depth up to the matching end tag, building one Animation per
     * start tag and adding it to parent when parent is given. A set tag recurses with the new
     * AnimationSet as parent, which consumes that set's children. Returns the last animation built
     * at this level, or null if there was none; an unknown tag throws RuntimeException.
     */
    private Animation parseAnimation(Context context, XmlPullParser parser, AnimationSet parent, AttributeSet attrs) throws IOException, XmlPullParserException {
        Animation v=null;
        final int depth = parser.getDepth();
        int type;
        // Stops at the END_TAG at the starting depth or at the end of the document. Deeper end
        // tags belong to child elements.
        while (((type=parser.next())!=XmlPullParser.END_TAG || parser.getDepth()>depth)
                && type!=XmlPullParser.END_DOCUMENT) {

            if (type!=XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("set")) {
                // attrs is a single AttributeSet view over the same parser, so each new Animation
                // reads the attributes of the tag currently being parsed.
                v = new AnimationSet(context, attrs);
                parseAnimation(context, parser, (AnimationSet)v, attrs);
            }else if (name.equals("alpha")) {
                v = new AlphaAnimation(context, attrs);
            }else if (name.equals("scale")) {
                v = new ScaleAnimation(context, attrs);
            }else if (name.equals("rotate")) {
                v = new RotateAnimation(context, attrs);
            }else if (name.equals("translate")) {
                v = new TranslateAnimation(context, attrs);
            } else {
                throw new RuntimeException("Unknown animation name: "+parser.getName());
            }

            if (parent != null) {
                parent.addAnimation(v);
            }
        }
        return v;
    }

    /**
     * Finds a static method whose declared parameter types equal the runtime classes of args, on
     * clazz or a superclass, and calls it. With no args, it looks up a method that takes no
     * parameters. Because types must match exactly, a method with an int parameter is not found
     * from an Integer argument.
     */
    public static Object invokeStatic(Class clazz, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        args = ReflectUtil.orEmptyObjects(args);
        Class[] types = ReflectUtil.classesOf(args);
        types = ReflectUtil.orEmptyClasses(types);

        final Method method = findMethod(clazz, methodName, types);

        if (method == null) {
            throw new NoSuchMethodException("No such accessible method: " +
                    methodName + "() on object: " + clazz.getName());
        } else {
            // Turning off access checks lets private and package-private methods be called.
            method.setAccessible(true);
            return method.invoke(null, args);
        }
    }

    /**
     * Same as invokeStatic, but the caller gives the parameter types, which is how primitive or
     * supertype parameters can be matched.
     */
    private static Object invokeStaticWithTypes(Class clazz, String methodName, Object[] args, Class[] types)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        types = ReflectUtil.orEmptyClasses(types);
        args = ReflectUtil.orEmptyObjects(args);
        final Method method = findMethod(clazz, methodName, types);

        // if no such method was found then throw an exception
        if (method == null) {
            throw new NoSuchMethodException("No such accessible method: " +
                    methodName + "() on object: " + clazz.getName());
        } else {
            method.setAccessible(true);
            return method.invoke(null, args);
        }
    }

    /**
     * Instance form of invokeStatic. The search starts at the instance's runtime class, and a null
     * instance throws NullPointerException.
     */
    public static Object invokeMethod(Object instance, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException{
        args = ReflectUtil.orEmptyObjects(args);
        Class[] types = ReflectUtil.classesOf(args);
        types = ReflectUtil.orEmptyClasses(types);

        Method method = findMethod(instance.getClass(), methodName, types);

        // if no such method was found then throw an exception
        if (method == null) {
            throw new NoSuchMethodException("No such accessible method: " +
                    methodName + "() on object: " + instance.getClass().getName());
        } else {
            method.setAccessible(true);
            return method.invoke(instance, args);
        }
    }

    /**
     * Instance form with caller-supplied parameter types.
     */
    private static Object invokeMethodWithTypes(Object obj, String methodName, Object[] args, Class[] types)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        types = ReflectUtil.orEmptyClasses(types);
        args = ReflectUtil.orEmptyObjects(args);
        Method method = findMethod(obj.getClass(), methodName, types);

        // if no such method was found then throw an exception
        if (method == null) {
            throw new NoSuchMethodException("No such accessible method: " +
                    methodName + "() on object: " + obj.getClass().getName());
        } else {
            method.setAccessible(true);
            return method.invoke(obj, args);
        }
    }

    /**
     * Tries getDeclaredMethod on each class up the superclass chain, so private methods of
     * superclasses are found but methods declared only in interfaces are not. Returns null when no
     * class in the chain declares that exact signature.
     */
    private static Method findMethod(Class clazz,
                                     String name, Class... paramTypes) {
        Class clz = clazz;
        while (clz != null) {
            try {
                return clz.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException e) {
                clz = clz.getSuperclass();
            }
        }
        return null;
    }

    public int getLayoutId(String resName){
        return resources.getIdentifier(resName, "layout", packageName);
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * Inflates the named layout with no parent, using the given context's inflater but a parser
     * over this helper's resources. The parser is closed even if inflation throws.
     */
    public View inflateLayout(Context context, String layoutName){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = getLayoutId(layoutName);
        XmlResourceParser parser = resources.getLayout(layoutId);
        try {
            return  inflater.inflate(parser, null);
        } finally {
            parser.close();
        }
    }

    /**
     * Looks up the id registered under this name in packageName, then searches parent for it.
     * Returns null when no view under parent has that id.
     */
    public View findViewByName(View parent, String viewName){
        return parent.findViewById(getViewId(viewName));
    }

    public int getViewId(String name){
        return resources.getIdentifier(name, "id", packageName);
    }

    /**
     * Builds an Animation from the named anim resource and closes the parser in every case.
     * Returns null when the XML cannot be read or parsed; an unknown tag still throws
     * RuntimeException out of this method.
     */
    public Animation loadAnimation(Context context, String animName){
        XmlPullParser parser = getAnimationParser(animName);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        try {
            return parseAnimation(context, parser, null, attrs);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ((XmlResourceParser) parser).close();
        }
        return null;
    }

    public String getPackageName(){
        return packageName;
    }

    public int getDrawableId(String name){
        return resources.getIdentifier(name, "drawable", packageName);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * From API 21 the theme-aware overload is used with no theme. Older releases only have the
     * one-argument form.
     */
    public Drawable getDrawable(String name){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resources.getDrawable(getDrawableId(name), null);
        }else{
            return resources.getDrawable(getDrawableId(name));
        }
    }

    public int getStringId(String name){
        return resources.getIdentifier(name, "string", packageName);
    }

    /**
     * Returns the raw string without applying format arguments. showTip formats it, while
     * showError shows it as is.
     */
    public String getString(String name){
        return resources.getString(getStringId(name));
    }

    public int getAnimId(String name){
        return resources.getIdentifier(name, "anim", packageName);
    }

    /**
     * The returned parser is an XmlResourceParser, and loadAnimation relies on that when it casts
     * the parser to close it.
     */
    public XmlPullParser getAnimationParser(String name){
        return resources.getAnimation(getAnimId(name));
    }

    public int getColorId(String name){
        return resources.getIdentifier(name, "color", packageName);
    }

    /**
     * Returns the packed ARGB value of the named color.
     */
    public int getColor(String name){
        return resources.getColor(getColorId(name));
    }

    public int getDimenId(String name){
        return resources.getIdentifier(name, "dimen", packageName);
    }

    /**
     * Returns the dimension converted to pixels with the resources' current display metrics.
     */
    public float getDimension(String name){
        return resources.getDimension(getDimenId(name));
    }

}
