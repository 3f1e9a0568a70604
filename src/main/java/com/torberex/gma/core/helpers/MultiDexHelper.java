package com.torberex.gma.core.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dalvik.system.DexFile;

/**
 * Lists the app's classes, wherever they are loaded from: the APK's dex files (every classesN.dex
 * of the base APK and of its splits) on a device; under a plain JVM (Robolectric), the class
 * folder or jar that holds the app's own classes. The JVM's other entries (the Android platform,
 * the test host and its libraries) are not the app's: on a device they are not in the APK either.
 */
public class MultiDexHelper {

    private static final String CLASS_SUFFIX = ".class";

    public static List<String> getAllClasses(Context context, ApplicationInfo appInfo) throws IOException {
        Log.v("public static List<String> getAllClasses(context='", context, "', appInfo='", appInfo, "')");

        final Set<String> classNames = new LinkedHashSet<>();
        if (System.getProperty("java.vm.name", "").toLowerCase(java.util.Locale.US).contains("dalvik")) {
            final List<String> apks = new ArrayList<>();
            apks.add(appInfo.sourceDir);
            if (appInfo.splitSourceDirs != null) {
                java.util.Collections.addAll(apks, appInfo.splitSourceDirs);
            }
            for (final String apk : apks) {
                final DexFile dexFile = new DexFile(apk);
                try {
                    for (final Enumeration<String> entries = dexFile.entries(); entries.hasMoreElements(); ) {
                        classNames.add(entries.nextElement());
                    }
                } finally {
                    dexFile.close();
                }
            }
        } else {
            final CodeSource codeSource = MultiDexHelper.class.getProtectionDomain().getCodeSource();
            File appLocation = codeSource == null ? null : toFile(codeSource.getLocation());
            if (appLocation == null) {
                // A class loader that gives no code source (Robolectric's): the root above this class file.
                final String self = MultiDexHelper.class.getName().replace('.', '/') + CLASS_SUFFIX;
                final String url = String.valueOf(MultiDexHelper.class.getClassLoader().getResource(self));
                if (url.endsWith(self)) {
                    final String root = url.substring(0, url.length() - self.length());
                    appLocation = toFile(new URL(root.startsWith("jar:") ? root.substring(4, root.length() - 2) : root));
                }
            }
            if (appLocation != null && appLocation.isDirectory()) {
                listDirectory(appLocation, "", classNames);
            } else if (appLocation != null && appLocation.isFile()) {
                try (JarFile jarFile = new JarFile(appLocation)) {
                    for (final Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                        addClassFile(entries.nextElement().getName(), classNames);
                    }
                }
            }
        }
        Log.d("[CORE][MULTIDEX] ", classNames.size(), " classes found");
        return new ArrayList<>(classNames);
    }

    private static void listDirectory(File directory, String prefix, Set<String> classNames) {
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (file.isDirectory()) {
                listDirectory(file, prefix + file.getName() + "/", classNames);
            } else {
                addClassFile(prefix + file.getName(), classNames);
            }
        }
    }

    /** "a/b/C$D.class" -> "a.b.C$D"; META-INF entries (multi-release copies) and module-info are no classes. */
    private static void addClassFile(String path, Set<String> classNames) {
        if (path.endsWith(CLASS_SUFFIX) && !path.startsWith("META-INF/") && !path.endsWith("module-info.class")
                && !path.endsWith("package-info.class")) {
            classNames.add(path.substring(0, path.length() - CLASS_SUFFIX.length()).replace('/', '.'));
        }
    }

    private static File toFile(URL url) {
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(url.getPath());
        }
    }
}
