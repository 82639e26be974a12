// Part of the platform stand-in (stubs/): the type registry, read from the file (or, failing that, the classpath resource)
// that the datatypes setting names. It implements both type services and backs the static type helpers.
package com.torneno.type;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TypeRegistry implements ExtendedTypeService {

  private static TypeRegistry instance;

  private final String source;
  private final Map<Long, Datatype> types = new HashMap<Long, Datatype>();

  /** The registry of the datatypes setting, read again when the setting changes. */
  public static synchronized TypeRegistry getInstance() {
    String source = ConfigurationFactory.getSetting("datatypes");
    if (instance == null || !instance.source.equals(source)) {
      instance = new TypeRegistry(source);
    }
    return instance;
  }

  private TypeRegistry(String source) {
    this.source = source;
    try {
      File file = new File(source);
      JSONArray entries = new JSONArray(file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8)
          : IOUtils.toString(TypeRegistry.class.getResourceAsStream("/" + source), StandardCharsets.UTF_8));
      for (int i = 0; i < entries.length(); i++) {
        JSONObject entry = entries.getJSONObject(i);
        Long id = optLong(entry, "id");
        JSONArray jsonProperties = entry.optJSONArray("properties");
        NamedTypedValue[] properties = new NamedTypedValue[jsonProperties == null ? 0 : jsonProperties.length()];
        for (int j = 0; j < properties.length; j++) {
          properties[j] = new NamedTypedValue();
          properties[j].setName(jsonProperties.getJSONObject(j).getString("name"));
          properties[j].setInstanceType(optLong(jsonProperties.getJSONObject(j), "type"));
        }
        types.put(id, new Datatype(id, new QName(entry.getString("namespace"), entry.getString("name")),
            optLong(entry, "list"), optLong(entry, "listOf"), entry.has("foundation") ? optLong(entry, "foundation") : id,
            entry.optBoolean("deactivated"), properties));
      }
    } catch (IOException | ParseException | RuntimeException e) {
      throw new IllegalStateException("Cannot read the type registry " + source, e);
    }
  }

  private static Long optLong(JSONObject entry, String key) {
    return entry.has(key) ? Long.valueOf(entry.getLong(key)) : null;
  }

  /** Null when no datatype has the id. */
  public Datatype find(Long id) {
    return types.get(id);
  }

  public Datatype getType(Long id) throws InvalidTypeException {
    Datatype datatype = find(id);
    if (datatype == null) {
      throw new InvalidTypeException("No datatype has the id " + id);
    }
    return datatype;
  }

  public Datatype[] getTypes(Long[] ids) throws InvalidTypeException {
    Datatype[] datatypes = new Datatype[ids.length];
    for (int i = 0; i < ids.length; i++) {
      datatypes[i] = getType(ids[i]);
    }
    return datatypes;
  }

  /** The version of the type with the highest id, or null. */
  public Datatype getLatestByQName(QName qName) {
    Datatype latest = null;
    for (Datatype datatype : types.values()) {
      if (datatype.getQName().equals(qName) && (latest == null || datatype.getId() > latest.getId())) {
        latest = datatype;
      }
    }
    return latest;
  }
}
