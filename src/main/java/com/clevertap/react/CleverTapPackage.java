/*
 * Registers CleverTapModule with React Native under NativeCleverTapModuleSpec.NAME. It creates a
 * fresh module for each request for that name and gives null for any other name.
 */
package com.clevertap.react;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Map;

/** Hands the CleverTap module to React Native. */
public class CleverTapPackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    return NativeCleverTapModuleSpec.NAME.equals(name) ? new CleverTapModule(reactContext) : null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    String name = NativeCleverTapModuleSpec.NAME;
    // The final flag marks the module as a TurboModule only when the build enables the new
    // architecture.
    return () -> Map.of(name, new ReactModuleInfo(name, CleverTapModule.class.getName(), false,
        false, true, false, BuildConfig.IS_NEW_ARCHITECTURE_ENABLED));
  }
}
