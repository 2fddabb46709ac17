/*
 * Drives CleverTapModule under Robolectric with a bridge context whose JavaScript modules are
 * proxies, so every event the module sends is recorded in events as "name {map}". Each test
 * switches the module to its own account id, so the Sdk instances, which persist across tests,
 * share no state. answer pulls results out of error-first callbacks, and promises are checked with
 * Mockito.
 */
package com.clevertap.react;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import analytics.Sdk;
import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.net.Uri;
import com.facebook.react.bridge.*;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.Consumer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Plays the React Native host, and collects the events sent. */
@RunWith(RobolectricTestRunner.class)
public class CleverTapModuleTest {
  /**
   * Filled in send order by the proxy, and assertions compare the whole list.
   */
  private final List<String> events = new ArrayList<>();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Any method on any JavaScript module appends its first argument, then its second read as a
   * ReadableMap. A call with another second argument type would throw ClassCastException in the
   * proxy.
   */
  private final BridgeReactContext context = new BridgeReactContext(app) {
    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
          (proxy, method, args) -> events.add(args[0] + " " + ((ReadableMap) args[1]).toHashMap())));
    }
  };
  /**
   * Built through the package as React Native would build it, so a wrong module name gives null
   * here.
   */
  private final CleverTapModule module =
      (CleverTapModule) new CleverTapPackage().getModule("CleverTapReact", context);

  static {
    mockStatic(ReactBridge.class);
    // A native map that the module makes answers toHashMap() with a copy of its entries.
    mockStatic(Arguments.class, CALLS_REAL_METHODS).when(() -> Arguments.makeNativeMap(anyMap()))
        .thenAnswer(call -> mock(WritableNativeMap.class,
            toHashMap -> new HashMap<>(call.<Map<?, ?>>getArgument(0))));
  }

  /**
   * Switches the module to that account and returns the same instance, for the test to fill or
   * inspect.
   */
  private Sdk sdk(String accountId) {
    module.setInstanceWithAccountId(accountId);
    return Sdk.getInstance(accountId);
  }

  /**
   * Returns the error if the callback got one, or else the result, for example the null-URL
   * message from getInitialUrl. It assumes the method calls back before returning.
   */
  private static Object answer(Consumer<Callback> method) {
    Object[] answer = new Object[1];
    method.accept(args -> answer[0] = args[0] == null ? args[1] : args[0]);
    return answer[0];
  }

  @Test
  public void startGivesTheModuleByItsName() {
    assertEquals("CleverTapReact", module.getName());
  }

  @Test
  public void setupKeepsValuesInTheAccountsInstance() {
    sdk("setup");
    module.setDebugLevel(2.0);
    assertEquals(2, Sdk.getInstance("setup").settings.get("debugLevel"));
  }

  @Test
  public void eventsKeepTheirHistory() {
    Sdk sdk = sdk("events");
    module.recordChargedEvent(null, JavaOnlyArray.of("item"));
    assertEquals(1, answer(callback -> module.eventGetOccurrences("Charged", callback)));
    assertEquals(Map.of("Items", List.of("item")), sdk.events.get("Charged").get("props"));
  }

  @Test
  public void sessionKeepsAttribution() {
    sdk("session");
    module.pushInstallReferrer("mail", "email", "winter");
    assertEquals("winter", ((ReadableMap) answer(module::sessionGetUTMDetails)).toHashMap()
        .get("campaign"));
  }

  @Test
  public void profileKeepsValuesAndMultiValues() {
    Sdk sdk = sdk("profile");
    module.profileIncrementValueForKey(2.0, "Age");
    module.profileDecrementValueForKey(null, "Age");
    module.profileAddMultiValues(JavaOnlyArray.of("a", "b"), "Tags");
    module.profileRemoveMultiValue("a", "Tags");
    assertEquals(Map.of("Age", 2.0, "Tags", List.of("b")), sdk.profile);
  }

  @Test
  public void initialUrlIsTheLinkThatOpenedTheApp() {
    assertEquals("CleverTap initial URL is null", answer(module::getInitialUrl));
    context.onHostResume(Robolectric.buildActivity(Activity.class,
        new Intent(null, Uri.parse("app://home"))).get());
    assertEquals("app://home", answer(module::getInitialUrl));
  }

  @Test
  public void pushPermissionIsReadFromTheApp() {
    assertEquals(false, answer(module::isPushPermissionGranted));
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals(true, answer(module::isPushPermissionGranted));
  }

  @Test
  public void notificationChannelsTakeTheirGroup() {
    module.createNotificationChannelWithGroupId("c", "C", "About", 4.0, "g", true);
    assertEquals("g", app.getSystemService(NotificationManager.class).getNotificationChannel("c")
        .getGroup());
  }

  @Test
  public void inboxReadsAndDeletesMessages() {
    Sdk sdk = sdk("inbox");
    sdk.inboxMessages.add(new HashMap<>(Map.of("id", "m1")));
    sdk.inboxMessages.add(new HashMap<>(Map.of("id", "m2")));
    module.markReadInboxMessageForId("m1");
    module.deleteInboxMessageForId("m2");
    assertEquals(0, answer(module::getInboxMessageUnreadCount));
    assertNull(answer(callback -> module.getInboxMessageForId("m2", callback)));
  }

  @Test
  public void displayUnitsAreFoundById() {
    sdk("units").displayUnits.add(Map.of("id", "u1"));
    assertNotNull(answer(callback -> module.getDisplayUnitForId("u1", callback)));
  }

  @Test
  public void inAppsFetchOnlyOnline() {
    sdk("inApps");
    module.setOffline(true);
    assertEquals(false, answer(module::fetchInApps));
  }

  @Test
  public void customTemplatesResolveArgumentsOrReject() {
    sdk("templates").activeTemplates.put("Card", Map.of("title", "Hi"));
    Promise promise = mock(Promise.class);
    module.customTemplateGetStringArg("title", "Card", promise);
    module.customTemplateSetPresented("Other", promise);
    verify(promise).resolve("Hi");
    verify(promise).reject("CustomTemplateError", "No active template named Other");
  }

  @Test
  public void featureFlagsComeFromTheServers() {
    sdk("flags").featureFlags.put("dark", true);
    assertEquals(true, answer(callback -> module.getFeatureFlag("dark", false, callback)));
  }

  @Test
  public void productConfigFetchesAfterTheIntervalAndActivates() {
    Sdk sdk = sdk("config");
    sdk.productConfig.put("color", "blue");
    module.setMinimumFetchIntervalInSeconds(60);
    module.fetchAndActivate();
    sdk.productConfig.put("color", "green");
    module.fetchAndActivate();
    assertEquals("blue", answer(callback -> module.getString("color", callback)));
  }

  @Test
  public void variablesTakeFetchedValuesOnlyOnline() {
    sdk("variables").variableValues.put("level", 2.0);
    module.defineVariables(JavaOnlyMap.of("level", 1.0));
    module.setOffline(true);
    module.fetchVariables(null);
    assertEquals(1.0, answer(callback -> module.getVariable("level", callback)));
  }

  @Test
  public void variableChangesAreSentAsSubscribed() {
    sdk("changes").variableValues.put("level", 2.0);
    module.defineVariables(JavaOnlyMap.of("level", 1.0));
    module.getConstants().keySet().forEach(module::onEventListenerAdded);
    module.onOneTimeVariablesChanged();
    module.onValueChanged("level");
    module.fetchVariables(null);
    module.fetchVariables(null);
    assertEquals(List.of("CleverTapOnValueChanged {level=2.0}",
        "CleverTapOnOneTimeVariablesChanged {level=2.0}"), events);
  }

  @Test
  public void eventsAreHeldUntilJavaScriptListens() {
    sdk("held");
    module.onVariablesChanged();
    module.fetchVariables(null);
    module.onEventListenerAdded("CleverTapOnVariablesChanged");
    assertEquals(List.of("CleverTapOnVariablesChanged {}"), events);
  }
}
