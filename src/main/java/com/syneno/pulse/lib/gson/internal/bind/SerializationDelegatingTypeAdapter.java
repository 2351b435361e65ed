package com.syneno.pulse.lib.gson.internal.bind;

import com.syneno.pulse.lib.gson.TypeAdapter;

/** Internal-only {@link TypeAdapter} which allows access to the delegate used for serialization. */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /**
   * Returns the adapter that this one hands serialization to.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
