package com.syneno.pulse.lib.gson.internal;

import com.syneno.pulse.lib.gson.stream.JsonReader;

import java.io.IOException;

/** Hidden access interface to call JsonReader methods that should stay hidden. */
public abstract class JsonReaderInternalAccess {
  /**
   * Volatile so an instance assigned on one thread is visible to readers on all other threads.
   */
  public static volatile JsonReaderInternalAccess INSTANCE;

  /** Changes the type of the current property name token to a string value. */
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
