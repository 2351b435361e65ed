// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the registered listeners and hands each event to their matching handlers. */
public final class PluginManager {
  private final List<Listener> listeners = new ArrayList<>();

  public void registerEvents(Listener listener, JavaPlugin plugin) {
    listeners.add(listener);
  }

  /** Calls every {@link EventHandler} method whose parameter accepts the event. */
  public void callEvent(Object event) {
    for (Listener listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (!method.isAnnotationPresent(EventHandler.class)
            || !method.getParameterTypes()[0].isInstance(event)) continue;
        try {
          method.invoke(listener, event);
        } catch (ReflectiveOperationException exception) {
          throw new IllegalStateException("Event handler failed: " + method, exception);
        }
      }
    }
  }
}
