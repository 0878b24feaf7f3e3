/*
 * Turns an arbitrary observer object into a LifecycleEventObserver, preferring the object's own
 * interfaces, then generated adapter classes, then reflection over annotated methods.
 * getObserverType classifies each class once and caches the result in observerTypeCache; for type
 * 2 it also stores in generatedConstructors the adapter constructors to call.
 * createLifecycleObserver reads both maps after classification, so the constructor list for a
 * class exists before it is used. Both maps are plain static HashMaps with no locking.
 */
package unnamed;

import androidx.lifecycle.CompositeGeneratedAdaptersObserver;
import androidx.lifecycle.FullLifecycleObserverAdapter;
import androidx.lifecycle.ReflectiveGenericLifecycleObserver;
import androidx.lifecycle.SingleGeneratedAdapterObserver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LifecycleAdapterFactory {
    /**
     * Maps a class to its observer type, 1 for reflective and 2 for generated; filled only by
     * getObserverType.
     */
    public static Map<Class<?>, Integer> observerTypeCache = new HashMap<>();
    /**
     * For type-2 classes, the adapter constructors, each taking the observer as its only argument.
     */
    public static Map<Class<?>, List<Constructor<? extends OperationListener>>> generatedConstructors = new HashMap<>();

    public static OperationListener createGeneratedAdapter(Constructor<? extends OperationListener> constructor, Object obj) {
        // Each reflective failure is wrapped in a RuntimeException, so a broken adapter fails when
        // the observer is created.
        try {
            return constructor.newInstance(obj);
        } catch (IllegalAccessException e2) {
            throw new RuntimeException(e2);
        } catch (InstantiationException e3) {
            throw new RuntimeException(e3);
        } catch (InvocationTargetException e4) {
            throw new RuntimeException(e4);
        }
    }

    public static String getAdapterName(String str) {
        // Example: Outer.Inner becomes Outer_Inner_LifecycleAdapter.
        return str.replace(".", "_") + "_LifecycleAdapter";
    }

    // Returns 1 for reflective observers, 2 for generated adapters
    public static int getObserverType(Class<?> cls) {
        Integer num = observerTypeCache.get(cls);
        if (num != null) {
            return num;
        }
        // Anonymous and local classes have no canonical name and stay type 1.
        String canonicalName = cls.getCanonicalName();
        int type = 1;
        if (canonicalName != null) {
            List<Constructor<? extends OperationListener>> list = null;
            Constructor declaredConstructor;
            try {
                Package classPackage = cls.getPackage();
                String fullName = cls.getCanonicalName();
                String name = classPackage != null ? classPackage.getName() : "";
                // Example: com.app.Foo in package com.app gives Foo_LifecycleAdapter, looked up as
                // com.app.Foo_LifecycleAdapter; a class in the default package uses the bare
                // adapter name.
                String adapterName = getAdapterName(!name.isEmpty() ? fullName.substring(name.length() + 1) : fullName);
                // The adapter must declare a constructor taking exactly the observer class; a
                // missing adapter class is normal, but an adapter without that constructor is an
                // error.
                declaredConstructor = Class.forName(!name.isEmpty() ? name + "." + adapterName : adapterName).getDeclaredConstructor(cls);
                if (!declaredConstructor.isAccessible()) {
                    declaredConstructor.setAccessible(true);
                }
            } catch (ClassNotFoundException unused) {
                declaredConstructor = null;
            } catch (NoSuchMethodException e2) {
                throw new RuntimeException(e2);
            }
            // A generated adapter takes precedence, and the annotation scan below is skipped.
            if (declaredConstructor != null) {
                generatedConstructors.put(cls, Collections.singletonList(declaredConstructor));
                type = 2;
            } else {
                ClassInfoCache cache = ClassInfoCache.instance;
                // Whether cls declares OnLifecycleEvent methods is cached in ClassInfoCache, so
                // the method scan runs once per class.
                Boolean cached = cache.hasLifecycleMethodMap.get(cls);
                boolean hasLifecycleMethods;
                if (cached == null) {
                    Method[] declaredMethods;
                    try {
                        // getDeclaredMethods fails when a method signature refers to a class
                        // missing on this OS version.
                        declaredMethods = cls.getDeclaredMethods();
                    } catch (NoClassDefFoundError e) {
                        throw new IllegalArgumentException("The observer class has some methods that use newer APIs which are not available in the current OS version. Lifecycles cannot access even other methods so you should make sure that your observer classes only access framework classes that are available in your min API level OR use lifecycle:compiler annotation processor.",
                                e);
                    }
                    int length = declaredMethods.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            cache.hasLifecycleMethodMap.put(cls, Boolean.FALSE);
                            hasLifecycleMethods = false;
                            break;
                        }
                        // The first annotated method stops the scan, and createInfo then receives
                        // every declared method of the class.
                        if (declaredMethods[i].getAnnotation(OnLifecycleEvent.class) != null) {
                            cache.createInfo(cls, declaredMethods);
                            hasLifecycleMethods = true;
                            break;
                        }
                        i++;
                    }
                } else {
                    hasLifecycleMethods = cached;
                }
                // With no annotated methods, the type comes from GeneratedObserver supertypes,
                // whose adapter constructors are combined.
                if (!hasLifecycleMethods) {
                    Class<?> superclass = cls.getSuperclass();
                    if (superclass != null && GeneratedObserver.class.isAssignableFrom(superclass)) {
                        // If any such supertype is reflective, cls is cached as type 1 at once.
                        if (getObserverType(superclass) == 1) {
                            observerTypeCache.put(cls, type);
                            return type;
                        }
                        // The recursive call above has already stored the superclass's constructor
                        // list; it is copied so the superclass entry stays unchanged.
                        list = new ArrayList<>(generatedConstructors.get(superclass));
                    }
                    for (Class<?> cls2 : cls.getInterfaces()) {
                        if (cls2 != null && GeneratedObserver.class.isAssignableFrom(cls2)) {
                            if (getObserverType(cls2) == 1) {
                                observerTypeCache.put(cls, type);
                                return type;
                            }
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            // Example: a superclass with one adapter and two interfaces with one
                            // each give cls a list of three constructors.
                            list.addAll(generatedConstructors.get(cls2));
                        }
                    }
                    // A class with no annotated methods and no GeneratedObserver supertype keeps
                    // type 1.
                    if (list != null) {
                        generatedConstructors.put(cls, list);
                        type = 2;
                    }
                }
            }
        }
        observerTypeCache.put(cls, type);
        return type;
    }

    public static LifecycleEventObserver createLifecycleObserver(Object obj) {
        boolean isLifecycleEventObserver = obj instanceof LifecycleEventObserver;
        boolean isFullLifecycleObserver = obj instanceof FullLifecycleObserver;
        // An object that is both kinds gets both sets of callbacks through one adapter.
        if (isLifecycleEventObserver && isFullLifecycleObserver) {
            return new FullLifecycleObserverAdapter((FullLifecycleObserver) obj, (LifecycleEventObserver) obj);
        }
        if (isFullLifecycleObserver) {
            return new FullLifecycleObserverAdapter((FullLifecycleObserver) obj, null);
        }
        // A plain LifecycleEventObserver is returned as it is, with no wrapper.
        if (isLifecycleEventObserver) {
            return (LifecycleEventObserver) obj;
        }
        Class<?> cls = obj.getClass();
        // getObserverType runs first because it fills generatedConstructors for this class.
        if (getObserverType(cls) == 2) {
            List<Constructor<? extends OperationListener>> list = generatedConstructors.get(cls);
            // A single adapter is wrapped directly; several go to a composite observer.
            if (list.size() == 1) {
                OperationListener adapter = createGeneratedAdapter(list.get(0), obj);
                return new SingleGeneratedAdapterObserver(adapter);
            }
            OperationListener[] operationListenerArr = new OperationListener[list.size()];
            for (int i = 0; i < list.size(); i++) {
                operationListenerArr[i] = createGeneratedAdapter(list.get(i), obj);
            }
            return new CompositeGeneratedAdaptersObserver(operationListenerArr);
        }
        // Type-1 classes fall back to reflective dispatch of their annotated methods.
        return new ReflectiveGenericLifecycleObserver(obj);
    }
}
