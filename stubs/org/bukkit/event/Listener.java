// Stand-in for the Paper API, which a server provides: only the members that Pulse calls.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {}
