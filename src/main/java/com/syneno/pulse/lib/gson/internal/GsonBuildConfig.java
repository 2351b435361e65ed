package com.syneno.pulse.lib.gson.internal;

/** Read-only build information for the embedded Gson implementation. */
public final class GsonBuildConfig {
  /** Version of the Gson implementation embedded in this application. */
  public static final String VERSION = "2.11.0";

  /**
   * Private so this holder of constants is never instantiated.
   */
  private GsonBuildConfig() {}
}
