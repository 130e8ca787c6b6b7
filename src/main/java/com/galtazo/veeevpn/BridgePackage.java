/*
 * Registers one native module, RNMengSdkModule, with React Native and contributes no view
 * managers.
 */
package com.galtazo.veeevpn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Exposes RNMengSdkModule to React Native as this package's only native module.
 */
public class BridgePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is built for each React context passed in.
        return Collections.singletonList(new meng.sdk.RNMengSdkModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because the package provides no native UI components.
        return Collections.emptyList();
    }
}
