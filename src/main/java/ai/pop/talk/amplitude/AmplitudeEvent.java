/*
 * Holds one analytics event as a user id, an event type and a string-to-string property map; the
 * two-argument constructor supplies an empty HashMap, so properties start non-null there.
 */
package ai.pop.talk.amplitude;

import java.util.HashMap;
import java.util.Map;

public class AmplitudeEvent {
    private String device_id;
    private String user_id;
    private String event_type;
    private Map<String, String> event_properties;

    public AmplitudeEvent(String user_id, String event_type, Map<String, String> event_properties) {
        this.user_id = user_id;
        this.event_type = event_type;
        // The caller's map is stored by reference, so later changes to it show through this event.
        this.event_properties = event_properties;
    }

    public AmplitudeEvent(String user_id, String event_type) {
        this.user_id = user_id;
        this.event_type = event_type;
        this.event_properties = new HashMap<>();
    }


}
