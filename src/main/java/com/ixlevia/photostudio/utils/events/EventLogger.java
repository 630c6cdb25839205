/*
 * Records named analytics events, either alone or with string key-value parameters.
 */
package com.ixlevia.photostudio.utils.events;

import java.util.Map;

public interface EventLogger {

    void logEvent(String event);

    void logEventWithParams(String event, Map<String, String> params);
}
