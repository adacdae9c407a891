/*
 * Loads optional plugin classes by reflection and decides whether the plugin feature counts as
 * available. A single shared instance is created lazily. isPluginAvailable reads the plugin id
 * recorded in TSConfig and maps it to a class name. verifyPlugin then reads a checksum from the
 * app's manifest meta-data under that class name and compares it with a digest built from the
 * class name and the app package name. The outcome is cached in the loaded field, and a debuggable
 * app is treated as available even when verification fails; loadPluginsFromConfig instantiates
 * plugin classes by id without this check.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader {
    /**
     * Used as a switch case below and as the key in pluginClassNames; isPluginAvailable treats an
     * id of zero or less as no plugin configured.
     */
    public static final int PLUGIN_EVENT_ID = 1;

    private static PluginLoader instance = null;

    private static final String pluginClassName = Application.dpIlvIigdm("");
    private static final String pluginMethodName = Application.dpIlvIigdm("");
    private static final String pluginPackageName = Application.dpIlvIigdm("");

    /**
     * Maps a plugin id to the class name that loadPluginsFromConfig resolves; an id with no entry
     * yields null.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<>();

    static {
        pluginClassNames.put(PLUGIN_EVENT_ID, Application.dpIlvIigdm(""));
    }

    /**
     * Final package-name segments that verifyPlugin may strip before a second checksum attempt, so
     * one checksum can match an app whose package ends in one of these segments.
     */
    private static final List<String> packageSuffixes = Arrays.asList(
            Application.dpIlvIigdm(""),
            Application.dpIlvIigdm(""),
            Application.dpIlvIigdm(""),
            Application.dpIlvIigdm(""),
            Application.dpIlvIigdm(""),
            Application.dpIlvIigdm(""),
            Application.dpIlvIigdm("")
    );



    /**
     * The unsynchronized null check is repeated inside the synchronized createInstance, so
     * concurrent first calls still construct only one instance.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Returns null when the package cannot be found, when the manifest has no meta-data bundle, or
     * when the key is absent.
     */
    private String getMetaDataString(Context applicationContext, String key) {
        ApplicationInfo ai;
        try {
            PackageManager pm = applicationContext.getPackageManager();
            ai = pm.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return (bundle == null || bundle.getString(key) == null) ? null : (String) bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Puts the separator only between items, e.g. [a, b, c] with "-" gives a-b-c; an empty list
     * gives an empty string.
     */
    private static String join(List<String> input, String separator) {
        StringBuilder sb1 = new StringBuilder();
        boolean firstString = true;
        for (String s : input) {
            if (firstString) {
                firstString = false;
            } else {
                sb1.append(separator);
            }
            sb1.append(s);
        }
        return sb1.toString();
    }

    private void logError(String pluginName, String pluginPackage) {
        TSLog.logger.error(TSLog.error(pluginName + Application.dpIlvIigdm("") + pluginPackage));
    }

    // Compares the hex digest of plugin name and package name against the checksum from the manifest
    private boolean verifySignature(String packageName, String pluginName, String certChecksum) {
        MessageDigest digest;
        try {
            // If the digest algorithm is unavailable, verification fails immediately without
            // comparing anything.
            digest = MessageDigest.getInstance(Application.dpIlvIigdm(""));
        } catch (Exception e) {
            logError(Application.dpIlvIigdm("") + pluginName, packageName);
            return false;
        }

        try {
            String stringPayload = pluginName + Application.dpIlvIigdm("") + packageName + Application.dpIlvIigdm("") + Application.dpIlvIigdm("");
            byte[] hash = digest.digest(stringPayload.getBytes(Application.dpIlvIigdm("")));
            // The hash becomes a non-negative BigInteger and is formatted with a width derived
            // from hash.length * 2, e.g. 64 for a 32-byte hash.
            BigInteger bigInt = new BigInteger(1, hash);
            String payloadHashChecksum = String.format(Application.dpIlvIigdm("") + (hash.length * 2) + Application.dpIlvIigdm(""), bigInt);

            // Case is ignored, so a manifest checksum written in either upper or lower case
            // matches the same digest.
            if (payloadHashChecksum.equalsIgnoreCase(certChecksum)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.dpIlvIigdm("")));
        }
        return false;
    }

    private static synchronized PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * Resolves the class by name and invokes a public method taking a Context, passing the Class
     * object as receiver, which works when that method is static. A no-argument method is then
     * called on the returned object. Every failure is only logged, so a missing plugin class does
     * not stop the caller.
     */
    private void loadPlugin(Context applicationContext, String pluginClassName) {

        Class<?> pluginClass;
        Method getInstanceMethod;
        try {
            pluginClass = Class.forName(pluginClassName);

            getInstanceMethod = pluginClass.getMethod(Application.dpIlvIigdm(""), Context.class);

            Method initMethod = pluginClass.getMethod(Application.dpIlvIigdm(""));
            initMethod.invoke(getInstanceMethod.invoke(pluginClass, applicationContext));
        } catch (ClassNotFoundException e) {
            Log.e(Application.dpIlvIigdm(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.dpIlvIigdm(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.dpIlvIigdm(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.dpIlvIigdm(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.dpIlvIigdm(""), e.toString());
        }
    }

    /**
     * Cached result of isPluginAvailable; once true it is never recomputed, while false is
     * recomputed on each call.
     */
    private Boolean loaded = false;

    /**
     * Null until isDebuggable first runs, then holds its answer, including false after any lookup
     * failure.
     */
    private Boolean debuggable = null;

    // Reads the flag constant reflectively and tests it against the app's flags; result is cached
    private boolean isDebuggable(Context ctx)
    {
        if (debuggable != null) { return debuggable; }
        String packageName = ctx.getPackageName();
        try {
            Field flagsField = android.content.pm.ApplicationInfo.class.getDeclaredField(Application.dpIlvIigdm(""));

            PackageManager packageManager = ctx.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);

            // getInt ignores its argument for a static field; the app counts as debuggable when
            // any bit of that value is set in appInfo.flags.
            int flagsValue = flagsField.getInt(flagsField);

            debuggable = (appInfo.flags & flagsValue) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            debuggable = false;
        } catch (NoSuchFieldException e) {
            debuggable = false;
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            debuggable = false;
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return debuggable;
    }

    private boolean verifyPlugin(Context applicationContext, String pluginClassName) {
        String packageName = applicationContext.getPackageName();
        // The meta-data key is the plugin class name itself; with no value there, verification
        // fails without hashing.
        String pluginSignature = getMetaDataString(applicationContext, pluginClassName);
        if (pluginSignature == null) {
            logError(Application.dpIlvIigdm("") + pluginClassName, Application.dpIlvIigdm("") + pluginClassName + Application.dpIlvIigdm(""));
            return false;
        }
        try {
            if (verifySignature(packageName, pluginClassName, pluginSignature)) {
                return true;
            }
            // Retry with the last package segment removed when it is a known suffix
            String[] nodes = packageName.split(Application.dpIlvIigdm(""));
            // Example: if the package splits into segments a, b and x, and x is listed in
            // packageSuffixes, the second attempt hashes a and b rejoined, dropping x.
            String lastNode = nodes[nodes.length - 1];
            if (packageSuffixes.contains(lastNode)) {
                packageName = join(Arrays.asList(Arrays.copyOf(nodes, nodes.length - 1)), Application.dpIlvIigdm(""));
                if (verifySignature(packageName, pluginClassName, pluginSignature)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.dpIlvIigdm("")));
        }

        // Reached when both attempts fail or an exception occurs; packageName is the stripped one
        // if a second attempt was made.
        logError(Application.dpIlvIigdm("") + pluginClassName, packageName);
        return false;
    }

    /**
     * For id 1 this records the event plugin in TSConfig, then calls isPluginAvailable so the
     * cached loaded flag reflects it; other ids do nothing.
     */
    public void applyEventPlugin(Context applicationContext, int pluginId) {

        switch(pluginId) {
            case PLUGIN_EVENT_ID: {
                TSConfig.getInstance(applicationContext).setPluginForEvent(PLUGIN_EVENT_ID, Application.dpIlvIigdm(""));
                isPluginAvailable(applicationContext);
            }
        }
    }
    /**
     * Each value is read as an int id; a non-int value is logged and skipped. An unknown id passes
     * null to loadPlugin, where the class lookup throws and the error is only logged.
     */
    public void loadPluginsFromConfig(Context applicationContext, JSONObject plugins) {
        Iterator<String> iterator = plugins.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Integer pluginId = plugins.getInt(key);
                loadPlugin(applicationContext, pluginClassNames.get(pluginId));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginAvailable(Context applicationContext) {
        // Skipped once loaded is true, so TSConfig and the manifest are read again only while
        // availability is still false.
        if(!loaded) {
            int pluginId = TSConfig.getInstance(applicationContext)
                    .getPluginForEvent(Application.dpIlvIigdm(""));
            // An id of zero or less leaves only the debuggable fallback below.
            if (pluginId > 0) {
                String pluginClassName = null;
                switch (pluginId) {
                    case PLUGIN_EVENT_ID:
                        pluginClassName = Application.dpIlvIigdm("");
                }
                if (pluginClassName != null) {
                    loaded = verifyPlugin(applicationContext, pluginClassName);
                }
            }
            // A debuggable app is reported as available even without a valid checksum, and that
            // true result is then cached.
            if (!loaded && isDebuggable(applicationContext)) {
                loaded = true;
            }
        }
        return loaded;
    }
}
