/*
 * Declares the Java contract between a JavaScript module and a native implementation: a concrete
 * subclass supplies the bodies of the abstract methods, and this class fixes the module name and
 * the constants hook. Each method marked @ReactMethod is exported to JavaScript, and DoNotStrip
 * keeps it from being removed by ProGuard shrinking so it can still be found by reflection at
 * runtime. Every exported method returns void, so results reach JavaScript only asynchronously,
 * through a Callback or, for the custom template methods, a Promise. Implementing the TurboModule
 * marker interface makes the class usable by React Native's TurboModule system as well as the
 * classic bridge.
 */
package com.clevertap.react;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The abstract base class for CleverTap module.
 */
public abstract class NativeCleverTapModuleSpec extends ReactContextBaseJavaModule implements
    TurboModule {

  /**
   * JavaScript looks the module up by this exact string, so renaming it breaks every JS call site
   * without a compile error on the Java side.
   */
  public static final String NAME = "CleverTapReact";

  /**
   * Returns the shared constant rather than a literal, so the registered name and any Java code
   * that reads NAME cannot drift apart.
   */
  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Passing the context to the base class makes it available to subclasses through the inherited
   * context accessor.
   */
  public NativeCleverTapModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Declared final so subclasses cannot override it and must supply constants through
   * getTypedExportedConstants; the map is returned unchanged, and a null result means no constants
   * are exported.
   */
  @DoNotStrip
  @Override
  @Nullable
  public final Map<String, Object> getConstants() {
    return getTypedExportedConstants();
  }

  /**
   * Hook that subclasses implement; whatever map it builds becomes the constants on the JavaScript
   * module object.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  @ReactMethod
  @DoNotStrip
  public abstract void setInstanceWithAccountId(String accountId);

  @ReactMethod
  @DoNotStrip
  public abstract void getInitialUrl(Callback callback);

  /**
   * JavaScript numbers cross the bridge as doubles, so a version passed as 3 from JS arrives as
   * 3.0 and needs narrowing before any integer use.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void setLibrary(String name, double version);

  @ReactMethod
  @DoNotStrip
  public abstract void setLocale(String locale);

  @ReactMethod
  @DoNotStrip
  public abstract void registerForPush();

  @ReactMethod
  @DoNotStrip
  public abstract void setPushTokenAsString(String token, String type);

  /**
   * Same as the two-argument form, with an extra region string placed last, so JS callers must
   * pass it third.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void setPushTokenAsStringWithRegion(String token, String type, String region);

  @ReactMethod
  @DoNotStrip
  public abstract void enablePersonalization();

  @ReactMethod
  @DoNotStrip
  public abstract void disablePersonalization();

  @ReactMethod
  @DoNotStrip
  public abstract void setOffline(boolean value);

  @ReactMethod
  @DoNotStrip
  public abstract void setOptOut(boolean value);

  @ReactMethod
  @DoNotStrip
  public abstract void enableDeviceNetworkInfoReporting(boolean value);

  @ReactMethod
  @DoNotStrip
  public abstract void recordScreenView(String screenName);

  /**
   * props may be null when JS omits the properties, so an implementation must check it before
   * reading entries.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void recordEvent(String eventName, @Nullable ReadableMap props);

  /**
   * Only details is marked nullable; items carries no annotation.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void recordChargedEvent(@Nullable ReadableMap details, ReadableArray items);

  /**
   * The callback is nullable, so an implementation has to check it before invoking it or the
   * result is simply lost.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void eventGetFirstTime(String eventName, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void eventGetLastTime(String eventName, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void eventGetOccurrences(String eventName, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void eventGetDetail(String eventName, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getUserEventLog(String eventName, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getUserEventLogCount(String eventName, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getEventHistory(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getUserEventLogHistory(@Nullable Callback callback);

  /**
   * Both coordinates arrive as doubles straight from JavaScript numbers, with no range check at
   * this layer.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void setLocation(double lat, double lng);

  @ReactMethod
  @DoNotStrip
  public abstract void profileGetCleverTapAttributionIdentifier(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void profileGetCleverTapID(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getCleverTapID(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void onUserLogin(@Nullable ReadableMap data);

  @ReactMethod
  @DoNotStrip
  public abstract void profileSet(@Nullable ReadableMap data);

  @ReactMethod
  @DoNotStrip
  public abstract void profileGetProperty(String key, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void profileRemoveValueForKey(String key);

  @ReactMethod
  @DoNotStrip
  public abstract void profileSetMultiValues(ReadableArray data, String key);

  @ReactMethod
  @DoNotStrip
  public abstract void profileAddMultiValue(String value, String key);

  @ReactMethod
  @DoNotStrip
  public abstract void profileAddMultiValues(ReadableArray data, String key);

  @ReactMethod
  @DoNotStrip
  public abstract void profileRemoveMultiValue(String value, String key);

  @ReactMethod
  @DoNotStrip
  public abstract void profileRemoveMultiValues(ReadableArray data, String key);

  /**
   * Uses a boxed Double, unlike the primitive doubles elsewhere, so a JS null can reach the
   * implementation; unboxing it without a null check would throw NullPointerException.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void profileIncrementValueForKey(@Nullable Double value, String key);

  @ReactMethod
  @DoNotStrip
  public abstract void profileDecrementValueForKey(@Nullable Double value, String key);

  @ReactMethod
  @DoNotStrip
  public abstract void pushInstallReferrer(String source, String medium, String campaign);

  @ReactMethod
  @DoNotStrip
  public abstract void sessionGetTimeElapsed(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void sessionGetTotalVisits(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void sessionGetScreenCount(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void sessionGetPreviousVisitTime(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void sessionGetUTMDetails(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getUserLastVisitTs(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getUserAppLaunchCount(@Nullable Callback callback);

  /**
   * importance arrives as a double, for example 3 from JS becomes 3.0, and needs narrowing before
   * use as an integer level.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void createNotificationChannel(
      String channelId,
      String channelName,
      String channelDescription,
      double importance,
      boolean showBadge
  );

  @ReactMethod
  @DoNotStrip
  public abstract void createNotificationChannelWithSound(
      String channelId,
      String channelName,
      String channelDescription,
      double importance,
      boolean showBadge,
      String sound
  );

  /**
   * Arguments are matched by position, and here groupId comes before showBadge, so JS callers must
   * follow this order exactly.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void createNotificationChannelWithGroupId(
      String channelId,
      String channelName,
      String channelDescription,
      double importance,
      String groupId,
      boolean showBadge
  );

  /**
   * Combines both variants: groupId sits before showBadge and sound is last, seven positional
   * arguments in all.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void createNotificationChannelWithGroupIdAndSound(
      String channelId,
      String channelName,
      String channelDescription,
      double importance,
      String groupId,
      boolean showBadge,
      String sound
  );

  @ReactMethod
  @DoNotStrip
  public abstract void createNotificationChannelGroup(String groupId, String groupName);

  @ReactMethod
  @DoNotStrip
  public abstract void deleteNotificationChannel(String channelId);

  @ReactMethod
  @DoNotStrip
  public abstract void deleteNotificationChannelGroup(String groupId);

  @ReactMethod
  @DoNotStrip
  public abstract void createNotification(@Nullable ReadableMap extras);

  /**
   * The level is a JS number and so arrives as a double.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void setDebugLevel(double level);

  @ReactMethod
  @DoNotStrip
  public abstract void getInboxMessageCount(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getInboxMessageUnreadCount(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getAllInboxMessages(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getUnreadInboxMessages(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getInboxMessageForId(String messageId, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void pushInboxNotificationViewedEventForId(String messageId);

  @ReactMethod
  @DoNotStrip
  public abstract void pushInboxNotificationClickedEventForId(String messageId);

  @ReactMethod
  @DoNotStrip
  public abstract void markReadInboxMessageForId(String messageId);

  @ReactMethod
  @DoNotStrip
  public abstract void deleteInboxMessageForId(String messageId);

  /**
   * The ids arrive as one ReadableArray, so a batch of ids is handled in a single bridge call
   * rather than one call per id.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void markReadInboxMessagesForIDs(ReadableArray messageIds);

  @ReactMethod
  @DoNotStrip
  public abstract void deleteInboxMessagesForIDs(ReadableArray messageIds);

  @ReactMethod
  @DoNotStrip
  public abstract void dismissInbox();

  @ReactMethod
  @DoNotStrip
  public abstract void initializeInbox();

  @ReactMethod
  @DoNotStrip
  public abstract void showInbox(@Nullable ReadableMap styleConfig);

  @ReactMethod
  @DoNotStrip
  public abstract void getAllDisplayUnits(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getDisplayUnitForId(String unitID, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void pushDisplayUnitViewedEventForID(String unitID);

  @ReactMethod
  @DoNotStrip
  public abstract void pushDisplayUnitClickedEventForID(String unitID);

  /**
   * defaultValue is a primitive boolean, so JS must always pass it; only the callback may be null.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void getFeatureFlag(
      String key,
      boolean defaultValue,
      @Nullable Callback callback
  );

  @ReactMethod
  @DoNotStrip
  public abstract void setDefaultsMap(@Nullable ReadableMap defaults);

  @ReactMethod
  @DoNotStrip
  public abstract void fetch();

  /**
   * The interval is expressed in seconds as a double, so fractional values such as 1.5 can arrive.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void fetchWithMinimumFetchIntervalInSeconds(double minimumFetchIntervalInSecond);

  @ReactMethod
  @DoNotStrip
  public abstract void activate();

  @ReactMethod
  @DoNotStrip
  public abstract void fetchAndActivate();

  @ReactMethod
  @DoNotStrip
  public abstract void setMinimumFetchIntervalInSeconds(double minimumFetchIntervalInSecond);

  /**
   * Unlike its neighbours, this callback is not annotated nullable.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void getLastFetchTimeStampInMillis(Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getString(String key, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getBoolean(String key, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getDouble(String key, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void reset();

  @ReactMethod
  @DoNotStrip
  public abstract void suspendInAppNotifications();

  @ReactMethod
  @DoNotStrip
  public abstract void discardInAppNotifications();

  @ReactMethod
  @DoNotStrip
  public abstract void resumeInAppNotifications();

  @ReactMethod
  @DoNotStrip
  public abstract void fetchInApps(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void clearInAppResources(boolean expiredOnly);

  /**
   * Each custom template method takes a Promise instead of a Callback; the implementation should
   * resolve or reject it once, or the awaiting JavaScript code stays pending.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateSetDismissed(String templateName, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateSetPresented(String templateName, Promise promise);

  /**
   * argName comes first and templateName second, the same order as the argument getters below, so
   * positional JS calls must match.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateRunAction(String argName, String templateName, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateGetStringArg(String name, String templateName, Promise promise);

  /**
   * Numbers returned through the Promise reach JavaScript as JS numbers regardless of their Java
   * numeric type.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateGetNumberArg(String name, String templateName, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateGetBooleanArg(String name, String templateName, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateGetFileArg(String name, String templateName, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateGetObjectArg(String name, String templateName, Promise promise);

  /**
   * Takes only the template name and answers through the Promise like the argument getters.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void customTemplateContextToString(String templateName, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void syncCustomTemplates();

  /**
   * The production flag is a plain boolean chosen by the JS caller.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void syncCustomTemplatesInProd(boolean isProduction);

  @ReactMethod
  @DoNotStrip
  public abstract void promptForPushPermission(boolean showFallbackAlert);

  /**
   * The options come as a map that is not annotated nullable, unlike most map parameters here.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void promptPushPrimer(ReadableMap jsonObject);

  @ReactMethod
  @DoNotStrip
  public abstract void isPushPermissionGranted(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void syncVariables();

  /**
   * Counterpart to syncVariables that takes a production flag.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void syncVariablesinProd(boolean isProduction);

  @ReactMethod
  @DoNotStrip
  public abstract void getVariable(String name, @Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void fetchVariables(@Nullable Callback callback);

  @ReactMethod
  @DoNotStrip
  public abstract void getVariables(@Nullable Callback callback);

  /**
   * vars may be null, so an implementation must handle a missing definitions map.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void defineVariables(@Nullable ReadableMap vars);

  @ReactMethod
  @DoNotStrip
  public abstract void defineFileVariable(String name);

  /**
   * Has no callback or Promise parameter, so it cannot return a value to its caller directly.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void onVariablesChanged();

  @ReactMethod
  @DoNotStrip
  public abstract void onOneTimeVariablesChanged();

  @ReactMethod
  @DoNotStrip
  public abstract void onValueChanged(String name);

  @ReactMethod
  @DoNotStrip
  public abstract void onVariablesChangedAndNoDownloadsPending();

  @ReactMethod
  @DoNotStrip
  public abstract void onceVariablesChangedAndNoDownloadsPending();

  @ReactMethod
  @DoNotStrip
  public abstract void onFileValueChanged(String name);

  /**
   * Receives a method name string from JavaScript and returns nothing to it.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void onEventListenerAdded(String methodName);

  /**
   * React Native's NativeEventEmitter calls this when a JS listener subscribes; the event name is
   * passed as given.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addListener(String eventName);

  /**
   * Called with the number of listeners removed; it arrives as a double because it comes from a JS
   * number, for example 2 becomes 2.0.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void removeListeners(double count);
}
