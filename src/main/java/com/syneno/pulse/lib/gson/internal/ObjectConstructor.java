package com.syneno.pulse.lib.gson.internal;

/** Constructs instances of type T. */
public interface ObjectConstructor<T> {
  /** Returns a new instance. */
  T construct();
}
