/*
 * Checks EventManager directly over a MethodChannel bound to PluginHost. Events dispatched before
 * initialize, or still queued when release runs, never reach the channel. Events in between are
 * posted to the main looper and sent as a map holding type, data and a Long timestamp.
 */
package app.privatechat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import example.PluginHost;
import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    @Test
    public void sendsWrappedEventsOnTheMainLooperOnlyWhileInitialized() {
        PluginHost host = new PluginHost();
        EventManager events = new EventManager();
        // Not yet initialized, so this event is dropped and never counted.
        events.dispatchEvent("userJoined", 1);
        events.initialize(new MethodChannel(host, "flutter_player_kit_v2"));
        events.dispatchEvent("userJoined", Collections.singletonMap("uid", 2));
        // Nothing is sent synchronously; only idling the main looper delivers the event.
        assertTrue(host.events.isEmpty());

        host.idle(0);
        assertEquals(1, host.events.size());
        assertEquals("flutter_player_kit_v2", host.events.get(0).channel);
        Map<?, ?> wrapped = (Map<?, ?>) host.events.get(0).arguments;
        assertEquals("userJoined", wrapped.get("type"));
        assertEquals(Collections.singletonMap("uid", 2), wrapped.get("data"));
        assertTrue(wrapped.get("timestamp") instanceof Long);

        // Dispatched while initialized, but release runs before the looper idles, so it is not
        // sent and the count stays at 1.
        events.dispatchEvent("userJoined", 3);
        events.release();
        events.dispatchEvent("userJoined", 4);
        host.idle(0);
        assertEquals(1, host.events.size());
    }

    @Test
    public void aListenerThatRemovesItselfDoesNotStopTheEvent() {
        PluginHost host = new PluginHost();
        EventManager events = new EventManager();
        events.initialize(new MethodChannel(host, "flutter_player_kit_v2"));
        // The listener removes itself while it is being called. The event still reaches Flutter,
        // and the listener map ends up empty.
        events.addListener("secondaryChannelReady", new EventManager.EventListener() {
            @Override
            public void onEvent(String eventType, Object data) {
                events.removeListener(eventType, this);
            }
        });
        events.dispatchEvent("secondaryChannelReady", 1);
        host.idle(0);
        assertEquals(1, host.events.size());
        assertTrue(events.listeners.isEmpty());
    }
}
