// Stand-in for the old io.keen.client.android analytics client's GlobalPropertiesEvaluator (not
// served here): properties worked out again for each event.
package io.keen.client.android;

import java.util.Map;

public interface GlobalPropertiesEvaluator {

    Map<String, Object> getGlobalProperties(String eventCollection);
}
