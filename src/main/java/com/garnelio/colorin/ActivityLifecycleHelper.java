package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import java.util.Locale;

/**
 * Keeps the app's locale: a chosen one, or (when none is chosen) the supported locale that best
 * matches the system's. Screens re-apply it when created and resumed.
 */
public final class ActivityLifecycleHelper {

    public static final Locale english = Locale.ENGLISH;
    public static final Locale simplifiedChinese = Locale.SIMPLIFIED_CHINESE;
    public static final Locale traditionalChinese = Locale.TRADITIONAL_CHINESE;

    private static LocaleConfig config;
    /**
     * null follows the system.
     */
    private static Locale chosenLocale;

    public static void init(LocaleConfig localeConfig) {
        config = localeConfig;
    }

    /**
     * @param locale the locale to use, or null to follow the system
     */
    public static void applyLocale(Context context, Locale locale) {
        chosenLocale = locale;
        update(context);
    }

    /**
     * Called when the configuration changes, which resets the locale to the system's.
     */
    public static void updateConfiguration(Context context, Configuration newConfig) {
        update(context);
    }

    /**
     * The locale in use: the chosen one, else the supported locale matching the system's
     * (language and country, then language), else the first supported one.
     */
    public static Locale getLocale(Context context) {
        if (chosenLocale != null) {
            return chosenLocale;
        }
        Locale system = Resources.getSystem().getConfiguration().locale;
        if (config == null) {
            return system;
        }
        for (Locale locale : config.locales) {
            if (locale.equals(system)) {
                return locale;
            }
        }
        for (Locale locale : config.locales) {
            if (locale.getLanguage().equals(system.getLanguage())) {
                return locale;
            }
        }
        return config.locales[0];
    }

    public static void onCreated(Activity activity) {
        update(activity);
    }

    public static void onResumed(Activity activity) {
        update(activity);
    }

    public static void onCreated(Fragment fragment) {
        update(fragment.getActivity());
    }

    public static void onResumed(Fragment fragment) {
        update(fragment.getActivity());
    }

    private static void update(Context context) {
        Resources resources = context.getResources();
        Locale locale = getLocale(context);
        if (!locale.equals(resources.getConfiguration().locale)) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * Implemented by the screens that re-apply the locale on create and resume.
     */
    public interface LifecycleCallback {
    }

    public static final class LocaleConfig {
        final Locale[] locales;

        public LocaleConfig(Locale[] locales) {
            this.locales = locales;
        }
    }
}
