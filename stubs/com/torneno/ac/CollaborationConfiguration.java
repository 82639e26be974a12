// Part of the platform stand-in (stubs/): the collaboration settings.
package com.torneno.ac;

import com.torneno.suite.cfg.ConfigurationFactory;

public class CollaborationConfiguration {

  /** In bytes. */
  public int getMaxUploadFileSize() {
    return Integer.parseInt(ConfigurationFactory.getSetting("maxUploadFileSize"));
  }
}
