/*
 * Decides whether the running app is licensed by reading a string from the app's manifest
 * meta-data and comparing it with a hex digest built from a variant key and the package name.
 * checkLicense drives the flow: it runs evaluateLicense on its first call, and again after a
 * failed evaluation on a non-debuggable build. evaluateLicense picks the key by probing for
 * classes, reads the meta value, and tries the full package name and then the name without a
 * listed last segment. Results live in the static flags checkDone, metaFound and validResult,
 * which checkLicense combines; a debuggable build always passes. Failures are logged and also
 * posted to the main thread as a LicenseNoticeTask.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseNoticeTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {

    private static final String keyPrefix   = Application.decode("");

    private static final String keySuffix   = Application.decode("");

    private static final String algorithmName = Application.decode("");

    private static final String hashName     = Application.decode("");

    private static final String mapFieldName = Application.decode("");

    private static final String keyStoreName = Application.decode("");

    private static final String separator    = Application.decode("");

    private static final String tagA = Application.decode("");
    private static final String tagB = Application.decode("");
    private static final String tagC = Application.decode("");
    private static final String tagD = Application.decode("");
    private static final String tagE = Application.decode("");
    private static final String tagF = Application.decode("");
    private static final String tagG = Application.decode("");
    private static final String tagH = Application.decode("");
    private static final String tagI = Application.decode("");
    private static final String tagJ = Application.decode("");
    private static final String tagK = Application.decode("");
    private static final String tagL = Application.decode("");

    /**
     * Last package-name segments that evaluateLicense strips before its second hash attempt;
     * Arrays.asList makes this list fixed-size.
     */
    private static final List<String> suffixList = Arrays.asList(
            Application.decode(""), Application.decode(""), Application.decode(""), 
            Application.decode(""), Application.decode(""), Application.decode(""), Application.decode("")
    );

    /**
     * Created on the first getHandler call and bound to the main looper, so posted notices run on
     * the main thread.
     */
    private static Handler mainHandler;

    /**
     * Set by markChecked before the meta value is read, and reset to false on each failure path
     * unless the build is debuggable, so a failing release build is evaluated again on every
     * checkLicense call.
     */
    private static boolean checkDone = false;
    /**
     * Set only when readMetaValue finds a non-null value and never cleared afterwards.
     */
    private static boolean metaFound = false;
    private static boolean validResult = false;

    /**
     * The boolean from checkLicense is dropped here, so calling this only triggers evaluation and
     * its logging.
     */
    public static void ensureLicensed(Context context) {
        checkLicense(context);
    }

    /**
     * Probes in the same order as evaluateLicense (marker, hook, alt, test classes, then the
     * fallback) and decodes the literal of the first branch that matches.
     */
    public static String getVariant() {
        return Application.decode(
                hasMarkerClasses() ? "" :
                        hasHookClasses() ? "" :
                                hasAltClasses() ? "" :
                                        hasTestClass() ? "" : ""
        );
    }

    /**
     * The first key is preferred; the second is read only when the first is absent. Returns null
     * when the app has no meta-data bundle, neither key exists, or getString yields null, which
     * Bundle does for non-String values.
     */
    private static String readMetaValue(Context context) {
        try {
            ApplicationInfo pkg = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle extras = pkg.metaData;
            if (extras == null) return null;
            String val = null;
            if (extras.containsKey(Application.decode(""))) {
                val = extras.getString(Application.decode(""));
            } else if (extras.containsKey(Application.decode(""))) {
                val = extras.getString(Application.decode(""));
            }
            if (val == null) return null;
            metaFound = true;
            return val;
        } catch (PackageManager.NameNotFoundException e) {
            logError(context, Application.decode(""), e.getMessage());
            return null;
        }
    }

    /**
     * Joins with the delimiter between items only, e.g. ["p","q"] with "-" gives "p-q"; an empty
     * list gives an empty string.
     */
    private static String join(List<String> items, String delim) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (first) {
                first = false;
            } else {
                sb.append(delim);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Builds a boxed log block from the title plus package name and the message, adds one extra
     * row on debuggable builds, then posts a LicenseNoticeTask so the notice runs on the main
     * thread whatever thread called this.
     */
    private static void logError(Context context, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String pkg = context.getPackageName();
        sb.append(TSLog.header(title + Application.decode("") + pkg));
        sb.append(TSLog.boxRow(message));
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        getHandler().post(new LicenseNoticeTask(context, title, message));
    }

    /**
     * Class.forName also initializes the class when it is found; only ClassNotFoundException
     * counts as absent.
     */
    private static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean hasTestClass() {
        String cls = Application.decode("");
        return isClassPresent(cls);
    }

    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * ANDs the app's ApplicationInfo.flags with an int read from a static ApplicationInfo field;
     * any lookup or access failure, or an unknown package, yields false.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            int flags;
            int mask;
            try {
                // The flag mask is read reflectively from a static field of ApplicationInfo.
                Field declaredField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                declaredField.getInt(declaredField);
                flags = ai.flags;
                // The argument to getInt is ignored for a static field.
                mask = declaredField.getInt(declaredField);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // True when any bit of the mask is set in the app's flags.
            return (flags & mask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Compares the hex form of the digest of variant and package name with the expected value.
    private static boolean matchesHash(String pkg, String variant, String expectedHash) {
        // The digest input is the variant, a separator piece, the package name and two more
        // pieces, all concatenated in this order.
        String tmp = variant + Application.decode("") + pkg + Application.decode("") + Application.decode("");
        // A null digest means hashing failed; that counts as no match.
        byte[] digest = computeHash(tmp);
        if (digest != null) {
            // The width is twice the byte count because each byte is two hex digits, e.g. 32 bytes
            // gives width 64, keeping leading zeros. BigInteger(1, …) reads the bytes as a
            // positive number, and the comparison ignores case.
            return String.format(Application.decode("") + (digest.length * 2) + Application.decode(""), new BigInteger(1, digest)).equalsIgnoreCase(expectedHash);
        }
        return false;
    }

    /**
     * Looks up the hashing class, its getInstance(String) and digest(byte[]) methods reflectively
     * and invokes them. The static factory ignores its receiver. Every failure is logged and
     * returns null.
     */
    private static byte[] computeHash(String data) {
        try {
            Class<?> digestClass = Class.forName(Application.decode(""));
            Method getInstance = digestClass.getMethod(Application.decode(""), String.class);
            Method digest = digestClass.getMethod(Application.decode(""), byte[].class);
            Object instance = getInstance.invoke(digestClass, Application.decode(""));
            return (byte[]) digest.invoke(instance, data.getBytes(Application.decode("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    private static boolean hasAltClasses() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    /**
     * Once checkDone is true, evaluation is skipped and the cached flags decide. Example: first
     * call, meta present and hash matches, so all three flags become true and later calls return
     * true without evaluating again.
     */
    public static boolean checkLicense(Context ctx) {
        if (!checkDone) validResult = evaluateLicense(ctx);
        boolean ok = isDebuggable(ctx) || (checkDone && validResult && metaFound);
        return ok;
    }

    private static boolean hasHookClasses() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasMarkerClasses() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static void markChecked() {
        checkDone = true;
    }

    private static boolean evaluateLicense(Context context) {
        final String packageName = context.getPackageName();
        String materialKey = Application.decode(
                hasMarkerClasses() ? "" :
                        hasHookClasses() ? "" :
                                hasAltClasses() ? "" :
                                        hasTestClass() ? "" : ""
        );
        String metaValue = readMetaValue(context);
        boolean isDebug = isDebuggable(context);
        // Marked before the outcome is known so that a debuggable build stays checked even after
        // failing. The failure paths below undo this for other builds.
        markChecked();
        if (metaValue == null) {
            logError(context, Application.decode(""), Application.decode(""));
            // Reset so the next checkLicense call re-reads the meta value and logs again.
            if (!isDebug) checkDone = false;
            return false;
        }

        try {
            // Tried first with the full package name; the suffix retry runs only if this fails.
            if (matchesHash(packageName, materialKey, metaValue)) return true;

            // Retry without the last package segment when it is one of the known suffixes.
            String splitOn = Application.decode("");
            // String.split treats the separator as a regular expression. A name made only of
            // separators yields an empty array, so the index below throws, and the catch below
            // handles it.
            String[] fragments = packageName.split(splitOn);
            String last = fragments[fragments.length - 1];
            // Example: fragments ["p","q","r"] with "r" listed retries the hash with ["p","q"]
            // rejoined.
            if (suffixList.contains(last)) {
                if (matchesHash(join(Arrays.asList(Arrays.copyOf(fragments, fragments.length - 1)), Application.decode("")), materialKey, metaValue)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Exceptions from either attempt are only logged; control falls through to the failure
            // path.
            String trawl1 = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), trawl1);
        }

        // The reported reason carries the meta value that failed to match.
        String reason = Application.decode("") + metaValue;
        logError(context, Application.decode(""), reason);
        if (!isDebug) checkDone = false;
        return false;
    }

}
