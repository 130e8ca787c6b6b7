/*
 * Supplies an initializeFlipper entry point that accepts its arguments but performs no work.
 */
package com.galtazo.veeevpn;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {

    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
        /* Not allow Flipper */
    }
}
