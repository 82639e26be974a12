// Part of the platform stand-in (stubs/): the content store, as folders of files under the contentDir setting.
package com.torneno.content;

import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ExtendedContentService {

  private final ServiceContext sc;

  public ExtendedContentService(ServiceContext sc) {
    this.sc = sc;
  }

  /**
   * Stores the bytes as contentDir/KC_ID/ID, and their name, extension and activity id beside them
   * in ID.properties. The id is one more than the highest stored so far.
   */
  public Long uploadTransientDeactivatedFile(String name, String extension, Long kcId, InputStream in,
      Long activityId) throws PrivilegeException, IOException {
    if (sc.getUser() == null) {
      throw new PrivilegeException("An anonymous user cannot upload documents");
    }
    File root = getContentDir();
    long id = 1;
    File[] kcs = root.listFiles();
    for (int i = 0; kcs != null && i < kcs.length; i++) {
      String[] documents = kcs[i].list();
      for (int j = 0; documents != null && j < documents.length; j++) {
        if (StringUtils.isNumeric(documents[j])) {
          id = Math.max(id, Long.parseLong(documents[j]) + 1);
        }
      }
    }
    File kc = new File(root, String.valueOf(kcId));
    Files.createDirectories(kc.toPath());
    Files.copy(in, new File(kc, String.valueOf(id)).toPath());
    Properties document = new Properties();
    document.setProperty("name", name);
    document.setProperty("extension", extension);
    document.setProperty("activityId", String.valueOf(activityId));
    try (OutputStream out = new FileOutputStream(new File(kc, id + ".properties"))) {
      document.store(out, null);
    }
    return id;
  }

  private static File getContentDir() {
    String dir = ConfigurationFactory.getSetting("contentDir");
    return StringUtils.isBlank(dir) ? new File(System.getProperty("java.io.tmpdir"), "torneno-content") : new File(dir);
  }
}
