package com.xiaomi.xout.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class AndroidUtils {

    /**
     * True when the country of the context's current configuration locale is RU.
     */
    public static boolean isRegionRU(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? configuration.getLocales().get(0) : configuration.locale;
        return "RU".equalsIgnoreCase(locale.getCountry());
    }
}
