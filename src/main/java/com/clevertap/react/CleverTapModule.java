/*
 * Bridges JavaScript calls to one Sdk instance. Setters store values in its settings map,
 * recorders add to its event history, and getters answer through error-first callbacks or
 * promises, with maps and lists first turned into bridge types by out. All state lives in the Sdk
 * except the event bookkeeping kept in this module. That bookkeeping carries over when
 * setInstanceWithAccountId swaps the instance. Variable updates flow from fetchVariables into
 * emit, which queues payloads per event name in held. They reach JavaScript only after
 * onEventListenerAdded has marked that name as listened. Product config moves in three stages:
 * productConfig is fetched into fetchedConfig, activated into activeConfig, then read with
 * configDefaults as the fallback.
 */
package com.clevertap.react;

import android.Manifest;
import android.app.*;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;

import analytics.Sdk;

import com.facebook.react.bridge.*;

import java.util.*;
import java.util.function.Function;
import java.util.stream.*;

/** Hands what JavaScript calls to the analytics SDK, and answers from it. */
public class CleverTapModule extends NativeCleverTapModuleSpec {

  /**
   * These names double as exported constants, so JavaScript subscribes with exactly these strings.
   * The two one-time names are dropped from subscriptions after their first emission in
   * fetchVariables.
   */
  private static final String VARIABLES_CHANGED = "CleverTapOnVariablesChanged";
  private static final String ONE_TIME_VARIABLES_CHANGED = "CleverTapOnOneTimeVariablesChanged";
  private static final String VARIABLES_CHANGED_NO_DOWNLOADS =
      "CleverTapOnVariablesChangedAndNoDownloadsPending";
  private static final String ONCE_VARIABLES_CHANGED_NO_DOWNLOADS =
      "CleverTapOnceVariablesChangedAndNoDownloadsPending";
  private static final String VALUE_CHANGED = "CleverTapOnValueChanged";
  private static final String FILE_VALUE_CHANGED = "CleverTapOnFileValueChanged";

  /**
   * Starts on the instance for a null account id. setInstanceWithAccountId replaces it, and every
   * later call then reads and writes only the new instance.
   */
  private Sdk sdk = Sdk.getInstance(null);
  /**
   * Names of the whole-variables events JavaScript asked for. Each one gets the full variables map
   * on every online fetchVariables.
   */
  private final Set<String> subscriptions = new HashSet<>();
  /**
   * Maps a variable name to the one event sent when its value changes. A later onValueChanged or
   * onFileValueChanged for the same name overwrites the earlier choice.
   */
  private final Map<String, String> valueEvents = new HashMap<>();
  /**
   * Event names JavaScript has started listening to. emit delivers at once only for these.
   */
  private final Set<String> listened = new HashSet<>();
  /**
   * Payloads already passed through out, queued per event name in emission order until that name
   * is listened to. A name's entry is removed once it has been delivered.
   */
  private final Map<String, List<Object>> held = new HashMap<>();

  public CleverTapModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  protected Map<String, Object> getTypedExportedConstants() {
    // Each event name maps to itself, so the key and the value are both, for example,
    // CleverTapOnValueChanged.
    return Stream.of(VARIABLES_CHANGED, ONE_TIME_VARIABLES_CHANGED, VARIABLES_CHANGED_NO_DOWNLOADS,
        ONCE_VARIABLES_CHANGED_NO_DOWNLOADS, VALUE_CHANGED, FILE_VALUE_CHANGED)
        .collect(Collectors.toMap(event -> event, event -> event));
  }

  /**
   * Later calls go to the instance for this account, and state in the previous instance stays
   * there. The subscriptions, value events and held events kept in this module carry over to the
   * new instance.
   */
  public void setInstanceWithAccountId(String accountId) {
    sdk = Sdk.getInstance(accountId);
  }

  /**
   * Follows the error-first convention. With no current activity, or no data URI on the intent
   * that started it, the first argument carries the message and the second is null.
   */
  public void getInitialUrl(Callback callback) {
    Activity activity = getCurrentActivity();
    Uri url = activity == null ? null : activity.getIntent().getData();
    if (url == null) {
      callback.invoke("CleverTap initial URL is null", null);
    } else {
      callback.invoke(null, url.toString());
    }
  }

  /**
   * The version is truncated to an int, so 2.9 is stored as 2.
   */
  public void setLibrary(String name, double version) {
    set("library", name);
    set("libraryVersion", (int) version);
  }

  public void setLocale(String locale) {
    set("locale", locale);
  }

  public void registerForPush() {
    set("registeredForPush", true);
  }

  /**
   * The key is the type followed by " token", so each push type keeps its own token. The region
   * variant stores "<type> region" beside it.
   */
  public void setPushTokenAsString(String token, String type) {
    set(type + " token", token);
  }

  public void setPushTokenAsStringWithRegion(String token, String type, String region) {
    setPushTokenAsString(token, type);
    set(type + " region", region);
  }

  public void enablePersonalization() {
    set("personalization", true);
  }

  public void disablePersonalization() {
    set("personalization", false);
  }

  public void setOffline(boolean value) {
    set("offline", value);
  }

  public void setOptOut(boolean value) {
    set("optOut", value);
  }

  public void enableDeviceNetworkInfoReporting(boolean value) {
    set("deviceNetworkInfoReporting", value);
  }

  public void recordScreenView(String screenName) {
    sdk.record("Screen View", Map.of("name", screenName));
  }

  /**
   * Null props become an empty map through map(), so null properties are never recorded.
   */
  public void recordEvent(String eventName, ReadableMap props) {
    sdk.record(eventName, map(props));
  }

  /**
   * Items is put into the converted details, so a detail key named Items is replaced. Null details
   * give just {Items: [...]}.
   */
  public void recordChargedEvent(ReadableMap details, ReadableArray items) {
    Map<String, Object> charged = map(details);
    charged.put("Items", items.toArrayList());
    sdk.record("Charged", charged);
  }

  /**
   * Answers -1 when the event was never recorded, which tells that case apart from a real time. A
   * recorded event without the key answers null.
   */
  public void eventGetFirstTime(String eventName, Callback callback) {
    answer(callback, eventValue(eventName, "firstTime", -1));
  }

  public void eventGetLastTime(String eventName, Callback callback) {
    answer(callback, eventValue(eventName, "lastTime", -1));
  }

  /**
   * Answers 0 for an event that was never recorded. getUserEventLogCount, sessionGetTotalVisits
   * and sessionGetScreenCount all come through here.
   */
  public void eventGetOccurrences(String eventName, Callback callback) {
    answer(callback, eventValue(eventName, "count", 0));
  }

  /**
   * Answers the event's whole stored map, or null when it was never recorded.
   */
  public void eventGetDetail(String eventName, Callback callback) {
    answer(callback, sdk.events.get(eventName));
  }

  public void getUserEventLog(String eventName, Callback callback) {
    eventGetDetail(eventName, callback);
  }

  public void getUserEventLogCount(String eventName, Callback callback) {
    eventGetOccurrences(eventName, callback);
  }

  /**
   * Answers every recorded event keyed by its name, turned into a native map by out.
   */
  public void getEventHistory(Callback callback) {
    answer(callback, sdk.events);
  }

  public void getUserEventLogHistory(Callback callback) {
    getEventHistory(callback);
  }

  /**
   * The Location has an empty provider name. Only latitude and longitude are set before it is
   * stored in settings.
   */
  public void setLocation(double lat, double lng) {
    Location location = new Location("");
    location.setLatitude(lat);
    location.setLongitude(lng);
    set("location", location);
  }

  /**
   * Both profile ID getters answer the same sdk.id as getCleverTapID.
   */
  public void profileGetCleverTapAttributionIdentifier(Callback callback) {
    getCleverTapID(callback);
  }

  public void profileGetCleverTapID(Callback callback) {
    getCleverTapID(callback);
  }

  public void getCleverTapID(Callback callback) {
    answer(callback, sdk.id);
  }

  /**
   * Clearing first means no property of the previous profile survives the login. Only the keys in
   * data remain.
   */
  public void onUserLogin(ReadableMap data) {
    sdk.profile.clear();
    profileSet(data);
  }

  /**
   * Merges into the profile: listed keys are overwritten and the others are kept. Null data adds
   * nothing.
   */
  public void profileSet(ReadableMap data) {
    sdk.profile.putAll(map(data));
  }

  public void profileGetProperty(String key, Callback callback) {
    answer(callback, sdk.profile.get(key));
  }

  public void profileRemoveValueForKey(String key) {
    sdk.profile.remove(key);
  }

  /**
   * Replaces whatever was stored under key, including a list built by the add methods.
   */
  public void profileSetMultiValues(ReadableArray data, String key) {
    sdk.profile.put(key, data.toArrayList());
  }

  public void profileAddMultiValue(String value, String key) {
    profileAddMultiValues(JavaOnlyArray.of(value), key);
  }

  /**
   * Values already present, or repeated earlier in data, are skipped. This works because the
   * filter runs for each element just before that element is added: existing [a] plus [a, b, b]
   * gives [a, b].
   */
  public void profileAddMultiValues(ReadableArray data, String key) {
    List<Object> values = multiValues(key);
    data.toArrayList().stream().filter(value -> !values.contains(value)).forEach(values::add);
  }

  public void profileRemoveMultiValue(String value, String key) {
    profileRemoveMultiValues(JavaOnlyArray.of(value), key);
  }

  /**
   * removeAll drops every occurrence of each given value. If nothing was stored under key, an
   * empty list is created there.
   */
  public void profileRemoveMultiValues(ReadableArray data, String key) {
    multiValues(key).removeAll(data.toArrayList());
  }

  /**
   * A null value changes nothing. An absent key takes the value as it is. A present key must hold
   * a Double, and the sum is stored: Age 2.0 incremented by 3.0 becomes 5.0.
   */
  public void profileIncrementValueForKey(Double value, String key) {
    if (value != null) {
      sdk.profile.merge(key, value, (old, change) -> (Double) old + (Double) change);
    }
  }

  /**
   * Negates the value and reuses increment, so decrementing Age 5.0 by 1.0 stores 4.0. A null
   * value stays null and is ignored.
   */
  public void profileDecrementValueForKey(Double value, String key) {
    profileIncrementValueForKey(value == null ? null : -value, key);
  }

  /**
   * Map.of rejects nulls, so a null source, medium or campaign throws NullPointerException.
   */
  public void pushInstallReferrer(String source, String medium, String campaign) {
    set("utm", Map.of("source", source, "medium", medium, "campaign", campaign));
  }

  /**
   * The current time is whole seconds, because the millis are divided as integers, minus the first
   * App Launched time as a double. For example, now 1000500 ms and a first time of 900.0 give
   * 100.0.
   */
  public void sessionGetTimeElapsed(Callback callback) {
    answer(callback, System.currentTimeMillis() / 1000
        - (double) eventValue("App Launched", "firstTime", 0.0));
  }

  public void sessionGetTotalVisits(Callback callback) {
    eventGetOccurrences("App Launched", callback);
  }

  public void sessionGetScreenCount(Callback callback) {
    eventGetOccurrences("Screen View", callback);
  }

  public void sessionGetPreviousVisitTime(Callback callback) {
    eventGetLastTime("App Launched", callback);
  }

  /**
   * Answers the map that pushInstallReferrer stored, or null before that has run.
   */
  public void sessionGetUTMDetails(Callback callback) {
    answer(callback, sdk.settings.get("utm"));
  }

  public void getUserLastVisitTs(Callback callback) {
    sessionGetPreviousVisitTime(callback);
  }

  public void getUserAppLaunchCount(Callback callback) {
    sessionGetTotalVisits(callback);
  }

  /**
   * The three shorter forms pass null for whatever they lack into
   * createNotificationChannelWithGroupIdAndSound.
   */
  public void createNotificationChannel(String channelId, String channelName,
      String channelDescription, double importance, boolean showBadge) {
    createNotificationChannelWithGroupIdAndSound(channelId, channelName, channelDescription,
        importance, null, showBadge, null);
  }

  public void createNotificationChannelWithSound(String channelId, String channelName,
      String channelDescription, double importance, boolean showBadge, String sound) {
    createNotificationChannelWithGroupIdAndSound(channelId, channelName, channelDescription,
        importance, null, showBadge, sound);
  }

  public void createNotificationChannelWithGroupId(String channelId, String channelName,
      String channelDescription, double importance, String groupId, boolean showBadge) {
    createNotificationChannelWithGroupIdAndSound(channelId, channelName, channelDescription,
        importance, groupId, showBadge, null);
  }

  public void createNotificationChannelWithGroupIdAndSound(String channelId, String channelName,
      String channelDescription, double importance, String groupId, boolean showBadge,
      String sound) {
    NotificationChannel channel = new NotificationChannel(channelId, channelName, (int) importance);
    channel.setDescription(channelDescription);
    channel.setShowBadge(showBadge);
    channel.setGroup(groupId);
    if (sound != null) {
      channel.setSound(Uri.parse("android.resource://"
          + getReactApplicationContext().getPackageName() + "/raw/" + sound), null);
    }
    notifications().createNotificationChannel(channel);
  }

  public void createNotificationChannelGroup(String groupId, String groupName) {
    notifications().createNotificationChannelGroup(
        new NotificationChannelGroup(groupId, groupName));
  }

  public void deleteNotificationChannel(String channelId) {
    notifications().deleteNotificationChannel(channelId);
  }

  public void deleteNotificationChannelGroup(String groupId) {
    notifications().deleteNotificationChannelGroup(groupId);
  }

  /**
   * Null extras are ignored. Otherwise the extras are stored in settings as a Bundle.
   */
  public void createNotification(ReadableMap extras) {
    if (extras != null) {
      set("notification", Arguments.toBundle(extras));
    }
  }

  public void setDebugLevel(double level) {
    set("debugLevel", (int) level);
  }

  /**
   * Counts every message, read or not. The unread count filters on isRead through
   * unreadInboxMessages.
   */
  public void getInboxMessageCount(Callback callback) {
    answer(callback, sdk.inboxMessages.size());
  }

  public void getInboxMessageUnreadCount(Callback callback) {
    answer(callback, unreadInboxMessages().size());
  }

  public void getAllInboxMessages(Callback callback) {
    answer(callback, sdk.inboxMessages);
  }

  public void getUnreadInboxMessages(Callback callback) {
    answer(callback, unreadInboxMessages());
  }

  public void getInboxMessageForId(String messageId, Callback callback) {
    answer(callback, withId(sdk.inboxMessages, messageId));
  }

  /**
   * The viewed and clicked events carry only the id. Display units delegate here, so inbox
   * messages and display units share one Notification Viewed history and one Notification Clicked
   * history.
   */
  public void pushInboxNotificationViewedEventForId(String messageId) {
    sdk.record("Notification Viewed", Map.of("id", messageId));
  }

  public void pushInboxNotificationClickedEventForId(String messageId) {
    sdk.record("Notification Clicked", Map.of("id", messageId));
  }

  public void markReadInboxMessageForId(String messageId) {
    markReadInboxMessagesForIDs(JavaOnlyArray.of(messageId));
  }

  public void deleteInboxMessageForId(String messageId) {
    deleteInboxMessagesForIDs(JavaOnlyArray.of(messageId));
  }

  /**
   * Marks every message whose id equals an element of the array, and ids that are not found are
   * ignored. The message maps must be mutable, because a Map.of message would throw
   * UnsupportedOperationException on put.
   */
  public void markReadInboxMessagesForIDs(ReadableArray messageIds) {
    List<Object> ids = messageIds.toArrayList();
    sdk.inboxMessages.stream().filter(message -> ids.contains(message.get("id")))
        .forEach(message -> message.put("isRead", true));
  }

  /**
   * Removes every matching message in place, so later lookups for those ids answer null.
   */
  public void deleteInboxMessagesForIDs(ReadableArray messageIds) {
    List<Object> ids = messageIds.toArrayList();
    sdk.inboxMessages.removeIf(message -> ids.contains(message.get("id")));
  }

  public void dismissInbox() {
    set("inbox", "dismissed");
  }

  public void initializeInbox() {
    set("inbox", "initialized");
  }

  /**
   * A null styleConfig stores an empty map as the style.
   */
  public void showInbox(ReadableMap styleConfig) {
    set("inbox", "shown");
    set("inboxStyle", map(styleConfig));
  }

  public void getAllDisplayUnits(Callback callback) {
    answer(callback, sdk.displayUnits);
  }

  /**
   * Display units are found like inbox messages, by their id entry.
   */
  public void getDisplayUnitForId(String unitID, Callback callback) {
    answer(callback, withId(sdk.displayUnits, unitID));
  }

  public void pushDisplayUnitViewedEventForID(String unitID) {
    pushInboxNotificationViewedEventForId(unitID);
  }

  public void pushDisplayUnitClickedEventForID(String unitID) {
    pushInboxNotificationClickedEventForId(unitID);
  }

  /**
   * Answers defaultValue only when the key is absent. A key stored with null answers null.
   */
  public void getFeatureFlag(String key, boolean defaultValue, Callback callback) {
    answer(callback, sdk.featureFlags.getOrDefault(key, defaultValue));
  }

  public void setDefaultsMap(ReadableMap defaults) {
    sdk.configDefaults.putAll(map(defaults));
  }

  public void fetch() {
    fetchWithMinimumFetchIntervalInSeconds(sdk.fetchIntervalSeconds);
  }

  /**
   * Copies productConfig into fetchedConfig only when at least the interval has passed since the
   * last fetch. After reset, lastFetchMillis is 0, so the next fetch passes. With a 60 s interval,
   * a fetch 30000 ms after the last one is skipped and fetchedConfig keeps the older values.
   * putAll adds and overwrites keys but never removes any.
   */
  public void fetchWithMinimumFetchIntervalInSeconds(double minimumFetchIntervalInSecond) {
    long now = System.currentTimeMillis();
    if (now - sdk.lastFetchMillis >= minimumFetchIntervalInSecond * 1000) {
      sdk.fetchedConfig.putAll(sdk.productConfig);
      sdk.lastFetchMillis = now;
    }
  }

  /**
   * Copies fetched values over the active ones, and keys found only in activeConfig stay.
   */
  public void activate() {
    sdk.activeConfig.putAll(sdk.fetchedConfig);
  }

  /**
   * activate runs even when fetch was skipped for the interval, and then it reapplies the values
   * fetched earlier.
   */
  public void fetchAndActivate() {
    fetch();
    activate();
  }

  public void setMinimumFetchIntervalInSeconds(double minimumFetchIntervalInSecond) {
    sdk.fetchIntervalSeconds = minimumFetchIntervalInSecond;
  }

  public void getLastFetchTimeStampInMillis(Callback callback) {
    answer(callback, sdk.lastFetchMillis);
  }

  /**
   * The active value wins. A key not in activeConfig falls back to configDefaults, then to null.
   */
  public void getString(String key, Callback callback) {
    answer(callback, sdk.activeConfig.getOrDefault(key, sdk.configDefaults.get(key)));
  }

  /**
   * Boolean and double reads share getString, so each value comes back with whatever type it was
   * stored as, with no conversion.
   */
  public void getBoolean(String key, Callback callback) {
    getString(key, callback);
  }

  public void getDouble(String key, Callback callback) {
    getString(key, callback);
  }

  /**
   * Clears all three config stages and the fetch time, so the next fetch ignores the interval. The
   * interval itself is kept.
   */
  public void reset() {
    sdk.configDefaults.clear();
    sdk.fetchedConfig.clear();
    sdk.activeConfig.clear();
    sdk.lastFetchMillis = 0;
  }

  public void suspendInAppNotifications() {
    set("inApps", "suspended");
  }

  public void discardInAppNotifications() {
    set("inApps", "discarded");
  }

  public void resumeInAppNotifications() {
    set("inApps", "resumed");
  }

  /**
   * Answers only whether the module counts as online, that is, whether offline was not set to
   * true.
   */
  public void fetchInApps(Callback callback) {
    answer(callback, online());
  }

  public void clearInAppResources(boolean expiredOnly) {
    set("clearInAppResources", expiredOnly);
  }

  /**
   * The setters change the active template's map and resolve the promise with null. That map must
   * be mutable, or put throws.
   */
  public void customTemplateSetDismissed(String templateName, Promise promise) {
    withTemplate(templateName, promise, template -> {
      template.put("state", "dismissed");
      return null;
    });
  }

  public void customTemplateSetPresented(String templateName, Promise promise) {
    withTemplate(templateName, promise, template -> {
      template.put("state", "presented");
      return null;
    });
  }

  public void customTemplateRunAction(String argName, String templateName, Promise promise) {
    withTemplate(templateName, promise, template -> {
      template.put("ranAction", argName);
      return null;
    });
  }

  /**
   * All the typed getters resolve whatever the template holds under name, without checking its
   * type. They resolve null when the name is missing.
   */
  public void customTemplateGetStringArg(String name, String templateName, Promise promise) {
    customTemplateGetObjectArg(name, templateName, promise);
  }

  public void customTemplateGetNumberArg(String name, String templateName, Promise promise) {
    customTemplateGetObjectArg(name, templateName, promise);
  }

  public void customTemplateGetBooleanArg(String name, String templateName, Promise promise) {
    customTemplateGetObjectArg(name, templateName, promise);
  }

  public void customTemplateGetFileArg(String name, String templateName, Promise promise) {
    customTemplateGetObjectArg(name, templateName, promise);
  }

  public void customTemplateGetObjectArg(String name, String templateName, Promise promise) {
    withTemplate(templateName, promise, template -> template.get(name));
  }

  /**
   * Resolves the template name, a space and the map's toString, for example "Card {title=Hi}".
   */
  public void customTemplateContextToString(String templateName, Promise promise) {
    withTemplate(templateName, promise, template -> templateName + " " + template);
  }

  public void syncCustomTemplates() {
    syncCustomTemplatesInProd(false);
  }

  public void syncCustomTemplatesInProd(boolean isProduction) {
    set("syncCustomTemplatesInProd", isProduction);
  }

  public void promptForPushPermission(boolean showFallbackAlert) {
    set("promptForPushPermission", showFallbackAlert);
  }

  /**
   * Unlike the other map inputs, a null jsonObject throws here, because toHashMap is called on it
   * directly.
   */
  public void promptPushPrimer(ReadableMap jsonObject) {
    set("pushPrimer", jsonObject.toHashMap());
  }

  /**
   * Checks the app's own grant of POST_NOTIFICATIONS, a permission that exists from Android 13
   * (API 33).
   */
  public void isPushPermissionGranted(Callback callback) {
    answer(callback, getReactApplicationContext().checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
  }

  public void syncVariables() {
    syncVariablesinProd(false);
  }

  public void syncVariablesinProd(boolean isProduction) {
    set("syncVariablesInProd", isProduction);
  }

  /**
   * Answers the value last set by defineVariables or fetchVariables, or null if there is none.
   */
  public void getVariable(String name, Callback callback) {
    answer(callback, sdk.variables.get(name));
  }

  /**
   * Does its work only when online. The callback always gets online(), so an offline call answers
   * false and changes nothing.
   */
  public void fetchVariables(Callback callback) {
    if (online()) {
      for (Map.Entry<String, Object> variable : sdk.variables.entrySet()) {
        String name = variable.getKey();
        Object value = sdk.variableValues.getOrDefault(name, variable.getValue());
        // Each variable takes its fetched value, or keeps its own when nothing was fetched for it.
        // setValue returns the old value, so a change fires that variable's registered value
        // event. For example, level defined as 1.0 and fetched as 2.0 sends
        // CleverTapOnValueChanged {level=2.0}. A second fetch finds 2.0 unchanged and sends
        // nothing for it.
        if (!Objects.equals(value, variable.setValue(value)) && valueEvents.containsKey(name)) {
          emit(valueEvents.get(name), Map.of(name, value));
        }
      }
      // Subscriptions fire on every online fetch, whether or not any value changed.
      subscriptions.forEach(event -> emit(event, sdk.variables));
      // These are removed only after the sending, so one-time events go out on the first online
      // fetch after subscribing. They are not sent again unless JavaScript subscribes again.
      subscriptions.remove(ONE_TIME_VARIABLES_CHANGED);
      subscriptions.remove(ONCE_VARIABLES_CHANGED_NO_DOWNLOADS);
    }
    answer(callback, online());
  }

  public void getVariables(Callback callback) {
    answer(callback, sdk.variables);
  }

  /**
   * A redefinition overwrites a value already fetched into variables, until the next online fetch
   * puts it back.
   */
  public void defineVariables(ReadableMap vars) {
    sdk.variables.putAll(map(vars));
  }

  /**
   * File variables start as null and stay null until variableValues holds a value for them.
   */
  public void defineFileVariable(String name) {
    sdk.variables.put(name, null);
  }

  public void onVariablesChanged() {
    subscriptions.add(VARIABLES_CHANGED);
  }

  public void onOneTimeVariablesChanged() {
    subscriptions.add(ONE_TIME_VARIABLES_CHANGED);
  }

  /**
   * Registration takes effect from the next online fetchVariables. A value changed before that is
   * not reported.
   */
  public void onValueChanged(String name) {
    valueEvents.put(name, VALUE_CHANGED);
  }

  public void onVariablesChangedAndNoDownloadsPending() {
    subscriptions.add(VARIABLES_CHANGED_NO_DOWNLOADS);
  }

  public void onceVariablesChangedAndNoDownloadsPending() {
    subscriptions.add(ONCE_VARIABLES_CHANGED_NO_DOWNLOADS);
  }

  public void onFileValueChanged(String name) {
    valueEvents.put(name, FILE_VALUE_CHANGED);
  }

  /**
   * Marks the name as listened, sends everything held for it in order, then empties its queue.
   * emit calls this too, so once a name is listened each emit is delivered at once. A name never
   * emitted finds List.of() and sends nothing.
   */
  public void onEventListenerAdded(String methodName) {
    listened.add(methodName);
    held.getOrDefault(methodName, List.of())
        .forEach(event -> getReactApplicationContext().emitDeviceEvent(methodName, event));
    held.remove(methodName);
  }

  public void addListener(String eventName) {
  }

  public void removeListeners(double count) {
  }

  private NotificationManager notifications() {
    return getReactApplicationContext().getSystemService(NotificationManager.class);
  }

  /**
   * Setters with nothing else to do store their value in the current instance's settings. online
   * and sessionGetUTMDetails read those values back.
   */
  private void set(String key, Object value) {
    sdk.settings.put(key, value);
  }

  /**
   * The module is online unless settings hold exactly Boolean.TRUE under offline. Absent and false
   * both count as online.
   */
  private boolean online() {
    return !Boolean.TRUE.equals(sdk.settings.get("offline"));
  }

  /**
   * Tells an unrecorded event, which answers none, from a recorded one, whose value under key is
   * returned even if it is null.
   */
  private Object eventValue(String eventName, String key, Object none) {
    Map<String, Object> event = sdk.events.get(eventName);
    return event == null ? none : event.get(key);
  }

  /**
   * Creates and stores an empty list on first use, so add and remove both work on an absent key.
   * The unchecked cast fails with ClassCastException if the key holds another type.
   */
  private List<Object> multiValues(String key) {
    return (List<Object>) sdk.profile.computeIfAbsent(key, absent -> new ArrayList<>());
  }

  /**
   * Messages whose isRead is missing, or anything but TRUE, count as unread. The result is an
   * unmodifiable list made by Stream.toList.
   */
  private List<Map<String, Object>> unreadInboxMessages() {
    return sdk.inboxMessages.stream()
        .filter(message -> !Boolean.TRUE.equals(message.get("isRead"))).toList();
  }

  /**
   * Compares with id.equals, so a stored null id never matches and a null id argument throws
   * NullPointerException.
   */
  private static Map<String, Object> withId(List<Map<String, Object>> items, String id) {
    return items.stream().filter(item -> id.equals(item.get("id"))).findFirst().orElse(null);
  }

  /**
   * Rejects with the code CustomTemplateError when no template of that name is active. Otherwise
   * it resolves with the action's result passed through out, so a map or list reaches JavaScript
   * as a native type.
   */
  private void withTemplate(String templateName, Promise promise,
      Function<Map<String, Object>, Object> action) {
    Map<String, Object> template = sdk.activeTemplates.get(templateName);
    if (template == null) {
      promise.reject("CustomTemplateError", "No active template named " + templateName);
    } else {
      promise.resolve(out(action.apply(template)));
    }
  }

  /**
   * Every payload is queued first, so immediate and delayed delivery both go through
   * onEventListenerAdded and keep their order.
   */
  private void emit(String name, Map<String, Object> data) {
    held.computeIfAbsent(name, absent -> new ArrayList<>()).add(out(data));
    if (listened.contains(name)) {
      onEventListenerAdded(name);
    }
  }

  /**
   * Turns a null input into an empty mutable map, so callers can put or putAll without checking.
   */
  private static Map<String, Object> map(ReadableMap map) {
    return map == null ? new HashMap<>() : map.toHashMap();
  }

  /**
   * Follows the error-first convention: null goes first, then the converted result. A null
   * callback is skipped, so fetchVariables(null) is allowed.
   */
  private static void answer(Callback callback, Object result) {
    if (callback != null) {
      callback.invoke(null, out(result));
    }
  }

  /**
   * Maps become native maps and lists become native arrays. Other values, null included, pass
   * unchanged, and maps are assumed to have String keys.
   */
  private static Object out(Object value) {
    if (value instanceof Map) {
      return Arguments.makeNativeMap((Map<String, Object>) value);
    }
    if (value instanceof List) {
      return Arguments.makeNativeArray((List<?>) value);
    }
    return value;
  }
}
