// Part of the platform stand-in (stubs/): collects ids of users (type 4) and groups (type 5) and keeps those that exist, as
// the users and groups settings list them.
package com.torneno.suiteapi.process;

import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AppianTypeCache {

  private final Map<Integer, Map<Object, Object>> types = new HashMap<Integer, Map<Object, Object>>();

  public void addAppianType(Integer type, String id) {
    add(type, id);
  }

  public void addAppianType(Integer type, Long id) {
    add(type, id);
  }

  private void add(Integer type, Object id) {
    if (!types.containsKey(type)) {
      types.put(type, new HashMap<Object, Object>());
    }
    types.get(type).put(id, null);
  }

  /** Keeps the ids that exist, each mapped to itself; no other types exist here. */
  public void populate(ServiceContext sc) {
    for (Map.Entry<Integer, Map<Object, Object>> type : types.entrySet()) {
      int id = type.getKey().intValue();
      String setting = id == 4 ? "users" : id == 5 ? "groups" : null;
      List existing = Arrays.asList(StringUtils.split(
          StringUtils.defaultString(setting == null ? null : ConfigurationFactory.getSetting(setting)), ", "));
      for (Iterator<Map.Entry<Object, Object>> ids = type.getValue().entrySet().iterator(); ids.hasNext();) {
        Map.Entry<Object, Object> entry = ids.next();
        if (existing.contains(String.valueOf(entry.getKey()))) {
          entry.setValue(entry.getKey());
        } else {
          ids.remove();
        }
      }
    }
  }

  public Map getMap(Integer type) {
    return types.containsKey(type) ? types.get(type) : new HashMap();
  }
}
