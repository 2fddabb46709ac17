/*
 * Stand-in for the analytics SDK the module drives: it keeps in memory what it is given and sends
 * nothing. A test or a run fills the fields of what its servers would deliver.
 */
package analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Sdk {
  private static final Map<String, Sdk> INSTANCES = new HashMap<>();

  public final String id = UUID.randomUUID().toString();
  public final Map<String, Map<String, Object>> events = new HashMap<>();
  public final Map<String, Object> settings = new HashMap<>(), profile = new HashMap<>(),
      configDefaults = new HashMap<>(), fetchedConfig = new HashMap<>(),
      activeConfig = new HashMap<>(), variables = new HashMap<>();
  public double fetchIntervalSeconds;
  public double lastFetchMillis;

  // What its servers deliver.
  public final List<Map<String, Object>> inboxMessages = new ArrayList<>(),
      displayUnits = new ArrayList<>();
  public final Map<String, Object> featureFlags = new HashMap<>(), productConfig = new HashMap<>(),
      variableValues = new HashMap<>();
  public final Map<String, Map<String, Object>> activeTemplates = new HashMap<>();

  private Sdk() {
    record("App Launched", null);
  }

  public static synchronized Sdk getInstance(String accountId) {
    return INSTANCES.computeIfAbsent(accountId, key -> new Sdk());
  }

  public void record(String name, Map<String, Object> props) {
    double now = System.currentTimeMillis() / 1000;
    Map<String, Object> event = events.computeIfAbsent(name, key -> new HashMap<>(
        Map.of("name", name, "firstTime", now, "count", 0)));
    event.put("lastTime", now);
    event.put("count", (int) event.get("count") + 1);
    event.put("props", props);
  }
}
