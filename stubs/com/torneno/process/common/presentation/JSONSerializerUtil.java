// Part of the platform stand-in (stubs/): JSON marshalling, handed on to json-rpc's JSONSerializer.
package com.torneno.process.common.presentation;

import com.metaparadigm.jsonrpc.AbstractSerializer;
import com.metaparadigm.jsonrpc.JSONSerializer;
import com.metaparadigm.jsonrpc.MarshallException;
import com.metaparadigm.jsonrpc.ObjectMatch;
import com.metaparadigm.jsonrpc.SerializerState;
import com.metaparadigm.jsonrpc.UnmarshallException;
import com.torneno.services.ServiceContext;

import java.text.ParseException;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONSerializerUtil {

  // json-rpc logs each bean it analyses; only its warnings are kept
  private static final java.util.logging.Logger JSON_RPC_LOG = java.util.logging.Logger.getLogger("com.metaparadigm");

  private static final JSONSerializer SERIALIZER = new JSONSerializer();

  static {
    JSON_RPC_LOG.setLevel(Level.WARNING);
    try {
      SERIALIZER.registerDefaultSerializers();
      SERIALIZER.registerSerializer(new JsonValueSerializer());
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private JSONSerializerUtil() {}

  public static String marshall(Object o, ServiceContext sc) throws MarshallException {
    return SERIALIZER.toJSON(o);
  }

  public static Object marshallObject(Object o, ServiceContext sc) throws MarshallException {
    return SERIALIZER.marshall(new SerializerState(), o);
  }

  public static Object unmarshall(String text, Class type, ServiceContext sc) throws ParseException, UnmarshallException {
    Object json = text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    return SERIALIZER.unmarshall(new SerializerState(), type, json);
  }

  /**
   * Passes org.json objects and arrays through as they are, and keeps a JSON value as it is for an
   * Object-typed property.
   */
  private static class JsonValueSerializer extends AbstractSerializer {

    public Class[] getSerializableClasses() {
      return new Class[] {JSONObject.class, JSONArray.class, Object.class};
    }

    public Class[] getJSONClasses() {
      return new Class[] {JSONObject.class, JSONArray.class};
    }

    @Override
    public boolean canSerialize(Class clazz, Class jsonClazz) {
      return clazz == Object.class || clazz == JSONObject.class || clazz == JSONArray.class;
    }

    public ObjectMatch tryUnmarshall(SerializerState state, Class clazz, Object json) {
      return ObjectMatch.OKAY;
    }

    public Object unmarshall(SerializerState state, Class clazz, Object json) {
      return json;
    }

    public Object marshall(SerializerState state, Object o) {
      return o;
    }
  }
}
