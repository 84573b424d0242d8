/*
 * Searches the services declared in this app's own package for the first one whose class loads and
 * can be assigned to the given class, and returns the given class itself when none matches.
 * Callers use it so a subclass declared in the manifest takes the place of a default service.
 */
package com.oblario.GameBoost.notifications;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.List;

public final class ServiceClassResolver {
    private static final String TAG = "com.oblario.GameBoost." + ServiceClassResolver.class.getSimpleName();

    public static Class<?> findServiceClass(Context context, Class<?> classAssignableTo) {
        final String packageName = context.getPackageName();
        final PackageManager manager = context.getPackageManager();
        // Lists every installed package with its services, then picks this app's entry by package
        // name.
        List<PackageInfo> packages = manager.getInstalledPackages(PackageManager.GET_SERVICES);
        if (packages != null) {
            for(PackageInfo currentInfo: packages) {
                if (currentInfo.packageName != null &&
                    currentInfo.packageName.equals(packageName)) {
                    if (currentInfo.services != null) {
                        for(ServiceInfo serviceInfo: currentInfo.services) {
                            try {
                                Class<?> cls = Class.forName(serviceInfo.name);
                                // Declaration order decides: the first assignable class wins, even
                                // the given class itself if it is listed before a subclass.
                                if (classAssignableTo.isAssignableFrom(cls)) {
                                    return cls;
                                }
                            } catch (ClassNotFoundException ex) {
                                // skip services whose class cannot be loaded
                            }
                        }
                    }
                }
            }
        }
        return classAssignableTo;
    }
}
