package com.torneno.forms;

import com.torneno.process.common.presentation.JSONSerializerUtil;
import com.torneno.process.runtime.forms.components.FormComponent;
import com.torneno.process.runtime.forms.components.PagingGridComponent;
import com.torneno.process.runtime.taglib.ProcessInputTag;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.process.TypedVariable;
import com.torneno.suiteapi.process.forms.FormElement;
import com.torneno.suiteapi.process.forms.Option;
import com.torneno.suiteapi.type.Datatype;
import com.google.common.collect.Maps;
import com.metaparadigm.jsonrpc.MarshallException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a utility class between JSON representations of the new component Forms and the 
 * XML FormElements used in Process Forms.
 * To achieve this, there are single point translations and bulk translations done through
 * the various translate methods.
 *
 */
public final class FormsBridge {
	public static final Logger LOG = Logger.getLogger(FormsBridge.class);
	private static final String FIELD_KEY = "key";
	private static final String FIELD_ID = "id";
	private static final String FIELD_ELEMENTCOUNTER = "elementCounter";
	private static final String FIELD_SAVEAS = "saveAs";
	private static final String FIELD_MAPPEDTO = "mappedTo";
	private static final String FIELD_MAPPED_TO_BEAN_ARRAY = "mappedToBeanArray";
	private static final String FIELD_MAPPED_TO_ARRAY_INDEX = "mappedToArrayIndex";
	private static final String FIELD_TYPENAME = "typeName";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_DISPLAYFIELD = "displayField";
	private static final String FIELD_MULTIPLE = "multiple";
	private static final String FIELD_REQUIRED = "required";
	private static final String FIELD_READONLY = "readOnly";
	private static final String FIELD_DISPLAY_TYPE = "displayType";
	private static final String TYPE_TRUE_FALSE = "truefalse";
	private static final String TYPE_DATE = "date";
	private static final String TYPE_TIME = "time";
	private static final String TYPE_DATETIME = "datetime";
	public static final String EXPR_PLACEHOLDER = "###EXPR";
	private static final String FIELD_COLUMNS = "columns";
	private static final String FIELD_FORM_CHILDREN = "children";
	private static final String FIELD_DISPLAY_EXPRESSION = "displayExpField";
	private static final String FIELD_VALIDATION_MESSAGES = "validationMessages";
	private static final String FIELD_LABELYES = "yesLabel";
	private static final String FIELD_LABELNO = "noLabel";
	private static final String FIELD_CHECKBOXLABEL = "checkboxLabel";
	private static final String FIELD_DEFAULT_VALUE = "defaultValue";

	private static final String SAVEAS_NAME = "name";
	private static final int EXPR_PLACEHOLDER_LENGTH = EXPR_PLACEHOLDER.length(); 
	public static final HashMap STANDARD_FIELDS_MAP;
	public static final HashMap STANDARD_TYPES_MAP;

	private FormsBridge() {}

	/*
	 * A mapping between JSON object field names and XML field names.
	 */
	static {
		STANDARD_FIELDS_MAP = new HashMap();
		STANDARD_FIELDS_MAP.put("type", "type");
		STANDARD_FIELDS_MAP.put("label", "label");
		STANDARD_FIELDS_MAP.put("instructions", "instructions");
		STANDARD_FIELDS_MAP.put("readOnly", "mutable");
		STANDARD_FIELDS_MAP.put("displayField","hidden");
		STANDARD_FIELDS_MAP.put("required", "required");
		STANDARD_FIELDS_MAP.put("multiple", "multiple");
		STANDARD_FIELDS_MAP.put(FIELD_MAPPEDTO, FIELD_MAPPEDTO);
		STANDARD_FIELDS_MAP.put(FIELD_MAPPED_TO_BEAN_ARRAY, FIELD_MAPPED_TO_BEAN_ARRAY);
		STANDARD_FIELDS_MAP.put(FIELD_MAPPED_TO_ARRAY_INDEX, FIELD_MAPPED_TO_ARRAY_INDEX);
		STANDARD_FIELDS_MAP.put("name","name");
		STANDARD_FIELDS_MAP.put("defaultValue","value");
		
		STANDARD_TYPES_MAP = new HashMap();
		STANDARD_TYPES_MAP.put("type", int.class);
		STANDARD_TYPES_MAP.put("label", String.class);
		STANDARD_TYPES_MAP.put("instructions", String.class);
		STANDARD_TYPES_MAP.put("readOnly", boolean.class);
		STANDARD_TYPES_MAP.put("displayField", boolean.class);
		STANDARD_TYPES_MAP.put("required", boolean.class);
		STANDARD_TYPES_MAP.put("multiple", boolean.class);
		STANDARD_TYPES_MAP.put(FIELD_MAPPEDTO, String.class);
		STANDARD_TYPES_MAP.put(FIELD_MAPPED_TO_BEAN_ARRAY, String.class);
		STANDARD_TYPES_MAP.put(FIELD_MAPPED_TO_ARRAY_INDEX, int.class);
		STANDARD_TYPES_MAP.put("name", String.class);
		STANDARD_TYPES_MAP.put("defaultValue", String.class);
	}
	
	private static final String FIELD_SUBTYPE = "subType";

	/**
	 * Translates a JSON form and layout from the "forminitiator" to a series of XML FormElements.
	 * @param jsonForm The JSON object containing component key/value pairs.
	 * @param layout The JSON tree object representing the layout of the form's child components.
	 * @return An array of FormElements representing the JSON object for the new Forms, ended by a
	 * containing FormElement that represents the layout of the form.
	 */
	public static FormElement[] translate(JSONObject jsonForm, JSONObject layout,  ServiceContext context, boolean isDesign) {
		boolean isDebugEnabled = LOG.isDebugEnabled();
		long startTranslate = isDebugEnabled ? System.currentTimeMillis() : 0;
		ArrayList feList = new ArrayList();
		Iterator iComponents = jsonForm.keys();
		JSONObject element;
		String componentKey;
		FormElement fe;
		while (iComponents.hasNext()) {
			componentKey = (String)iComponents.next();
			element = jsonForm.getJSONObject(componentKey);
			fe = parseJSONElement(element, context);
			feList.add(fe);
		}
		// Append the form itself, containing the layout
		FormElement tree = parseJSONElement(layout, context);
		feList.add(tree);
		if (isDebugEnabled) {
			long endTranslate = System.currentTimeMillis();
			LOG.debug("JSON to FE: " + (endTranslate - startTranslate) + " ms");
		}
		return (FormElement[])feList.toArray(new FormElement[0]);
	}
	
	/**
	 * Translate a JSON representation of a component to an XML representation of a component
	 * @param jsonElement The JSON representation of the component
	 * @return The XML representation of the element.
	 */
	private static FormElement parseJSONElement(JSONObject jsonElement, ServiceContext context) {
		FormElement fe = new FormElement();
		String value = "";
		Object joValue = null;
		String fieldName = null;
		Class fieldType = null;
		Method feSetter = null;
		String nextField = null;
		Iterator iFields = STANDARD_FIELDS_MAP.keySet().iterator();
		while (iFields.hasNext()) {
			nextField = (String)iFields.next();
			try {
				// JSONObject.get throws when the key is absent. The catch below then skips the
				// field, so FormElement keeps its default for it.
				joValue = jsonElement.get(nextField);
				if (nextField.equals(FIELD_READONLY)) {
					// Flip the meaning of "mutable"
					value = joValue.toString();
					// readOnly is the inverse of the XML "mutable" flag. Only the exact string
					// "true" makes the element immutable; any other value, such as "false" or
					// "yes", leaves it mutable.
					if (value != null && value.equals("true")) {
						joValue = false;
					}
					else {
						joValue = true;
					}
				}
				else if (nextField.equals(FIELD_DISPLAYFIELD)) {
					value = joValue.toString();
					// Any value other than "show" sets hidden to true. This includes "hide" and
					// "conditional"; the condition itself travels in the extra JSON as
					// displayExpField.
					if (value != null && !value.equals("show")) {
						joValue = true;
					}
					else {
						joValue = false;
					}
				}
				else if (nextField.equals(FIELD_REQUIRED)) {
					value = joValue.toString();
					if (value != null && value.equals("true")) {
						joValue = true;
					}
					else {
						joValue = false;
					}
				}
				else if (nextField.equals(FIELD_MULTIPLE)) {
					value = joValue.toString();
					if (value != null && value.equals("true")) {
						joValue = true;
					}
					else {
						joValue = false;
					}
				}
				else if (nextField.equals(FIELD_MAPPEDTO)) {
					// A saveAs.name, when present, replaces the raw mappedTo value. The mappedTo
					// key must still exist, or the get above throws and the field is skipped.
					if(jsonElement.has(FIELD_SAVEAS)) {
						JSONObject saveAs = jsonElement.getJSONObject(FIELD_SAVEAS);
						
						if(saveAs.has(SAVEAS_NAME)) {
							joValue = saveAs.getString(SAVEAS_NAME);
						}
					}
				}
				else if(nextField.equals(FIELD_DEFAULT_VALUE)) {	
					Object defaultValue = jsonElement.get(FIELD_DEFAULT_VALUE);	
					// The class must match exactly, so only a String default is kept. A number,
					// boolean or array default is passed to the setter as null.
					if(STANDARD_TYPES_MAP.get(FIELD_DEFAULT_VALUE) != defaultValue.getClass()) {
						joValue = null;
					}
				}
			} catch (Exception e) {
				// Do nothing, this field isn't part of the JSON object.
				continue;
			}
			// STANDARD_FIELDS_MAP gives the XML property name and STANDARD_TYPES_MAP the setter's
			// parameter type, both under the same JSON key. Both maps must hold every key.
			fieldName = (String)STANDARD_FIELDS_MAP.get(nextField);
			fieldType = (Class)STANDARD_TYPES_MAP.get(nextField);
			// getSetter returns null when no such method exists. The invoke below then throws, and
			// the catch only logs it.
			feSetter = getSetter(FormElement.class, fieldName, fieldType);
			try {
				feSetter.invoke(fe, joValue);
			} catch(Exception e) {
				LOG.error("Unable to set value [" + joValue + "] in FormElement field [" + fieldName + "] of type [" + fieldType + "].", e);
			}
			// Handled fields must be removed before the leftover object is serialized as "extra".
			// Otherwise they would be stored twice and read back through the extra path.
			jsonElement.remove(nextField); // Remove each field as it is handled
		}
		// Only the extra fields are left in the JSON object
		jsonElement = (JSONObject)handleValue(jsonElement, fe);
		try {
			fe.setExtra(JSONSerializerUtil.marshall(jsonElement, context));
		} catch (MarshallException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Unable to marshall extra field.", e);
			}
			// return the element anyway without the extra field
		}
		return fe;
	}

	

	private static Object handleValue(Object value, FormElement element) {
		if (value instanceof String) {
			// If this is a string, check for expressions
			String stringValue = (String)value;
			// Only a leading "=" marks an expression; a string like "a=b" stays literal.
			if (stringValue.startsWith("=")) {
				TypedVariable tvExpression = new TypedVariable();
				tvExpression.setType(new Long(3L));
				tvExpression.setValue(stringValue);
				tvExpression.setMultiple(0);
				// The returned index is what retrieveExpressionsString later parses back out of
				// the placeholder, so the two must agree.
				int index = element.addExpression(tvExpression);
				// Rewrite expressions, pointing to proper id of the expression in the FormElement
				return EXPR_PLACEHOLDER + index;
			}
			return stringValue;
		}
		else if (value instanceof JSONObject) {
			JSONObject objectValue = (JSONObject)value;
			String fieldName;
			Object fieldValue, parsedValue;
			Iterator i = objectValue.keys();
			Map<String,Object> clone = Maps.newHashMap();
			while(i.hasNext()) {
				fieldName = (String)i.next();
				fieldValue = objectValue.get(fieldName);
				parsedValue = handleValue(fieldValue, element);
				// The identity comparison is intended. A nested object or array is returned as the
				// same instance, already rewritten in place, so only replaced strings reach the
				// clone map.
				if(fieldValue != parsedValue) {					
					// In gridpaging and editablegridpaging components, the "data" value is never
					// rewritten. Any expression found inside it is still registered on the
					// element, but the original text stays.
					if(objectValue.has(FormComponent.Properties.TYPENAME.getProperty()) 
							&& (objectValue.getString(FormComponent.Properties.TYPENAME.getProperty()).equals("gridpaging")
									|| objectValue.getString(FormComponent.Properties.TYPENAME.getProperty()).equals("editablegridpaging"))
								&& fieldName.equals(PagingGridComponent.Properties.DATA.getProperty())) {
						// the data of a paging grid is left as it is
					}
					else {
						clone.put(fieldName, parsedValue);						
					}
				}
			}
			// Writes are collected first and applied after the key iteration, so the object is not
			// changed while its keys are being walked.
			for(Map.Entry<String, Object> e : clone.entrySet()) {
				objectValue.put(e.getKey(), e.getValue());
			}
			return objectValue;
		}
		else if (value instanceof JSONArray) {
			JSONArray arrayValue = (JSONArray)value;
			Object fieldValue, parsedValue;
			for (int i = 0; i < arrayValue.length(); i++) {
				fieldValue = arrayValue.get(i);
				parsedValue = handleValue(fieldValue, element);
				// Only a replaced string is written back; nested containers were already changed
				// in place.
				if (fieldValue != parsedValue) {
					arrayValue.put(i, parsedValue);
				}
			}
			return arrayValue;
		}
		return value;
	}

	/**
	 * This is like the method `translate(FormElement[], ProcessVariable[], ServiceContext, boolean)`
	 * but the so called variables are really ActivityClassParameter{Value,Type}.
	 */
	public static JSONObject translate(FormElement[] formElements, ActivityClassParameter[] acps,  ServiceContext context, boolean isDesign) {
		// This adapts activity class parameters to the shared CommonParameter shape so one private
		// translate serves both callers. Each entry is read, so no element of the array may be
		// null.
		CommonParameter[] commonParams = new CommonParameter[acps.length];
		for (int i = 0; i < acps.length; i++) {
			CommonParameter cp = new CommonParameter();
			cp.setName(acps[i].getName());
			cp.setType(acps[i].getType());
			cp.setValidationMessages(acps[i].getValidationMessages());
			cp.setValue(acps[i].getValue());
			cp.setExpression(acps[i].getExpression());
			commonParams[i] = cp;
		}
		return translate(formElements, commonParams, context, isDesign);
	}
	
	/**
	 * Produces a JSONObject from the FormElements, bound to process variables.
	 * @param formElements The FormElements of the form
	 * @param processVariables Process variables the form elements are mapped to
	 * @return JSON Object to be marshalled into a String
	 */
	public static JSONObject translate(FormElement[] formElements, ProcessVariable[] processVariables, ServiceContext context, 
			boolean isDesign) {
		
		CommonParameter[] commonParams = new CommonParameter[processVariables.length];
		for (int i = 0; i < processVariables.length; i++) {
			CommonParameter cp = new CommonParameter();
			cp.setName(processVariables[i].getName());
			cp.setType(processVariables[i].getType());
			cp.setValidationMessages(processVariables[i].getValidationMessages());
			cp.setValue(processVariables[i].getValue());
			cp.setExpression(processVariables[i].getExpression());
			commonParams[i] = cp;
		}
		
		return translate(formElements, commonParams, context, isDesign);
	}


	/**
	 * Translate the array of form elements to a corresponding JSONObject, containing the fields of
	 * the form, and the flat tree constructed from the forms and html elements. 
	 * @param formElements The array of FormElements that represents the XML view of a form.
	 * @return The corresponding JSONObject representing the form and layout.
	 */
	private static JSONObject translate(FormElement[] formElements, CommonParameter[] cpArray, ServiceContext context, 
			boolean isDesign) {	
		
		boolean debug =  LOG.isDebugEnabled();
		long startTranslate = 0;
		if(debug) {			
			startTranslate = System.currentTimeMillis();
		}
		JSONArray jsonForm = new JSONArray();
		JSONArray jsonKeys = new JSONArray();
		JSONObject tree = null;
		int index = 0;
		Map<String, Boolean> componentVisibility = Maps.newHashMap();

		// This takes the counter from the form component's extra JSON when present, otherwise 1.
		// It is written back onto the form, so keys generated on later passes continue from it
		// instead of reusing "Field1".
		int elementCounter = getElementCounter(formElements);
		if (formElements != null) {
			for (int i = 0, n = formElements.length; i < n; i++) {
				JSONObject currentElement = parseFormElement(formElements[i], context, isDesign);
				if (currentElement == null) {
					continue;
				}
				String key = null;
				if(currentElement.has(FIELD_KEY)) {
					key = currentElement.getString(FIELD_KEY);
				}
				else
				{					// ElementCounter starts from the count in the form's FormElement if it exists,
					// otherwise it starts from one
					key = "Field" + elementCounter;
					// The counter advances only when a key is generated; elements that already
					// have a key leave it unchanged.
					elementCounter++;
					currentElement.put(FIELD_KEY, key);
				}
				
				// Default the id to the key
				if(!currentElement.has(FIELD_ID)) {
				  currentElement.put(FIELD_ID, key);
				}
								
				// This runs after key and id defaulting, so legacy elements get saveAs, validation
				// messages and type rewrites before visibility is decided.
				handleLegacyElement(currentElement, cpArray);
				
				// Move elements to a flat array, but filter out the tree to be processed separately
				boolean displayField = true;
				// Visibility filtering applies only at runtime; design time always lists every
				// component. A "conditional" element is shown when displayExpField.value is a
				// nonzero int. If that value is missing or unreadable, the element stays visible.
				if (!isDesign && currentElement.has(FIELD_DISPLAYFIELD)) {
					String displayFieldValue = currentElement.getString(FIELD_DISPLAYFIELD);
					if ("show".equals(displayFieldValue)) {
						displayField = true;
					}
					else if("hide".equals(displayFieldValue)) {
						displayField = false;
					}
					else if (currentElement.has(FIELD_DISPLAY_EXPRESSION)) {
							try {
								JSONObject expression = currentElement.getJSONObject(FIELD_DISPLAY_EXPRESSION);
								int expressionValue = expression.getInt("value");
								displayField = expressionValue != 0;
							} catch (Exception e) {
								if (debug) {
									LOG.info("The display field expression did not evaluate to a"
											+ "boolean value", e);
								}
							}
					}
				}
				String typeName = "";
				if (currentElement.has(FIELD_TYPENAME)) {
					typeName = currentElement.getString(FIELD_TYPENAME);
				}
				// The layout tree is always pulled out of the flat list, whatever its display
				// setting.
				if (typeName.equals("tree")) {
					tree = currentElement;
				}
				else if(displayField) {
					jsonForm.put(index, currentElement);
					jsonKeys.put(index, key);
					index++;
				}
				// Every key, visible or not, is recorded here. pruneHiddenComponents unboxes the
				// entry for each key it meets in the tree, and a missing entry throws there.
				componentVisibility.put(key, displayField);
			}
		}
		JSONObject jsonObject = assembleJSON(jsonForm, jsonKeys, tree, context, elementCounter);
		if(!isDesign) {			
			try {
				// Hidden components were already left out of "data" above. This pass also drops
				// the children of hidden containers. Any exception is logged below and the rest of
				// the pruning is abandoned.
				pruneHiddenComponents(
					jsonObject.getJSONObject("tree").getJSONArray(FIELD_FORM_CHILDREN), 
					jsonObject.getJSONObject("data"), 
					componentVisibility,
					false);
			} catch (Exception e) {
				LOG.error("Unable to prune hidden components", e);
			}
		}
		if (debug) {
			long endTranslate = System.currentTimeMillis();
			LOG.debug("FE to JSON: " + (endTranslate - startTranslate) + " ms");
		}
		return jsonObject;
	}

	/**
	 * Walks the layout tree and removes from data each key that is hidden or lies under a hidden
	 * ancestor. removeAll carries the hidden state down, so every descendant of a hidden container
	 * goes too. Entries may be component objects, nested column arrays, or bare key strings.
	 */
	protected static void pruneHiddenComponents(JSONArray tree, JSONObject data, Map<String, Boolean> componentVisibility, boolean removeAll) {
		for (int i = 0; i < tree.length(); i++) {
			Object component = tree.get(i);
			if (component instanceof JSONObject) {
				JSONObject jo = (JSONObject)component;
				if (jo.has(FIELD_KEY)) {
					String key = jo.getString(FIELD_KEY);
					// A key in the tree with no entry in componentVisibility makes this unboxing
					// throw.
					boolean isComponentVisible = componentVisibility.get(key);
					boolean remove = !isComponentVisible || removeAll;
					if (remove) { data.remove(key); }
					if (jo.has(FIELD_FORM_CHILDREN)) {
						pruneHiddenComponents((JSONArray) jo.get(FIELD_FORM_CHILDREN), data, componentVisibility, remove);
					}
				}
				
			} else if (component instanceof JSONArray) {
				pruneHiddenComponents((JSONArray) component, data, componentVisibility, removeAll);
			} else if (component instanceof String) {
				String key = (String) component;
				boolean isComponentVisible = componentVisibility.get(key);
				boolean remove = !isComponentVisible || removeAll;
				if (remove) { data.remove(key); }
			}
		}
	}

	/**
	 * Convert the XML form element and options to its corresponding JSON representation. 
	 * @param formElement The FormElement to translate to a JSONObject
	 * @return The JSONObject containing the data or "props" of the corresponding form component.
	 */
	private static JSONObject parseFormElement(FormElement formElement, ServiceContext context, boolean isDesign) {
		JSONObject jsonObj = null;
		Method feGetter;
		Object fieldValue;
		String jsonFieldName = null;
		try {
			String extra = formElement.getExtra();
			// The extra JSON is the base object; standard fields read from the FormElement getters
			// overwrite any same-named keys in it.
			jsonObj = new JSONObject(extra);			
			// Expressions are restored before the standard fields are added, so placeholders are
			// resolved only in the extra data.
			jsonObj = (JSONObject)retrieveExpressions(jsonObj, formElement, isDesign, context);
			Iterator iStandard = STANDARD_FIELDS_MAP.keySet().iterator();
			while(iStandard.hasNext()) {
				jsonFieldName = iStandard.next().toString();
				feGetter = getGetter(FormElement.class, (String)STANDARD_FIELDS_MAP.get(jsonFieldName));
				try {
					fieldValue = feGetter.invoke(formElement, (Object[])null);
					if (jsonFieldName.equals(FIELD_READONLY)) {
						// Flip the meaning of "mutable"
						Boolean value = (Boolean)fieldValue;
						// This is the inverse of parseJSONElement. Mutable false gives readOnly
						// "true"; true or null gives "false".
						if (value != null && !value) {
							fieldValue = "true";
						}
						else {
							fieldValue = "false";
						}
					}
					else if (jsonFieldName.equals(FIELD_DISPLAYFIELD)) {
						//Convert the displayfield boolean to the equivalent JSON string value, "show" or "hide",
						//or "conditional" in the case where there is an expression associated with the display
						//field
						Boolean value = (Boolean)fieldValue;
						// A hidden element with a non-blank displayExpField is reported as
						// "conditional" rather than "hide". The runtime visibility check in
						// translate depends on that distinction.
						if (value != null && value) {
							if (jsonObj.has(FIELD_DISPLAY_EXPRESSION) && jsonObj.get(FIELD_DISPLAY_EXPRESSION) != null && 
									jsonObj.get(FIELD_DISPLAY_EXPRESSION).toString().trim().length() > 0) {
								fieldValue = "conditional";
							}
							else {
								fieldValue = "hide";
							}
						}
						else {
							fieldValue = "show";
						}
					}
					else if (jsonFieldName.equals(FIELD_REQUIRED) || jsonFieldName.equals(FIELD_MULTIPLE)) {
						Boolean value = (Boolean)fieldValue;
						if (value != null && value) {
							fieldValue = "true";
						}
						else {
							fieldValue = "false";
						}
					}
					jsonObj.put(jsonFieldName, fieldValue);
				} catch(InvocationTargetException e) {
					LOG.error("Error invoking a method on a FormElement.", e);
				} catch(IllegalAccessException e) {
					LOG.error("Error retrieving field value from FormElement.", e);
				}
			}

			// Convert the options to choice entries and the default selection
			List entries = new ArrayList();
			List selected = new ArrayList();
			Option[] options = formElement.getOptions();
			if (options != null) {
				int numOptions = options.length;
				if (numOptions > 0) {
					JSONObject entry;
					for (int i = 0; i < numOptions; i++) {
						entry = new JSONObject();
						entry.put("label", options[i].getValue());
						entry.put(FIELD_ID, options[i].getId());
						if (options[i].getDefault()) {
							selected.add(options[i].getId());
						}
						entries.add(entry);
					}
					// When options exist, defaultValue is replaced by the array of ids of the
					// default options. Any scalar default read from the element is discarded.
					jsonObj.put(FIELD_DEFAULT_VALUE, new JSONArray(selected));
					JSONObject choices = new JSONObject();
					choices.put("entries", new JSONArray(entries));
					jsonObj.put("choices", choices);
				}
			}
		} catch(ParseException e) {
			LOG.error("Unable to parse JSON data", e);
		}
		return jsonObj;
	}
	

	private static Object retrieveExpressions(Object value, FormElement formElement, boolean isDesign, ServiceContext context) {
		if (value instanceof String) {
			return retrieveExpressionsString((String)value, formElement, isDesign, context);
		}
		else if (value instanceof JSONObject) {
			return retrieveExpressionsJSONObject((JSONObject)value, formElement, isDesign, context);
		}
		else if (value instanceof JSONArray) {
			return retrieveExpressionsJSONArray((JSONArray)value, formElement, isDesign, context);
		}
		return value;
	}
	
	private static Object retrieveExpressionsString(String value, FormElement formElement, boolean isDesign, ServiceContext context) {
		if (value.startsWith(EXPR_PLACEHOLDER)) {
			Object jsonExpression = null;
			// The text after the placeholder must be a plain integer. For example, "###EXPR2"
			// gives index 2. Anything else throws NumberFormatException, which is not caught in
			// this class.
			int index = Integer.parseInt(value.substring(EXPR_PLACEHOLDER_LENGTH));
			TypedVariable expression = formElement.getExpression(index);
			// Design time gets the raw expression text. Runtime gets the marshalled TypedVariable,
			// or null if marshalling fails.
			if (isDesign) {
				// The design time requires the value of the expression
				jsonExpression = expression.getValue();
			}
			else {
				// The runtime requires the JSON representation of the expression
				try {
					jsonExpression = JSONSerializerUtil.marshallObject(expression, context);
				} catch (MarshallException e) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Cannot marshall the expression", e);
					}
					// We can simply return the current value of the JSONExpression, since it should
					// be null and still satisfy requirements
				}
			}
			return jsonExpression;
		}
		return value;
	}
	
	private static Object retrieveExpressionsJSONObject(JSONObject jo, FormElement fe, boolean isDesign, ServiceContext context) {
		//Create lists that temporarily store the fields and values that need to be changed so that
		//adding to jo can be done in a batch instead of during the iteration, preventing a 
		//ConcurrentModificationException
		List<String> modifiedFields = new ArrayList<String>();
		List<Object> modifiedValues = new ArrayList<Object>();
		Iterator i = jo.keys();
		String fieldName;
		Object fieldValue, retrievedFieldValue;
		while (i.hasNext()) {
			fieldName = (String)i.next();
			fieldValue = jo.get(fieldName);
			retrievedFieldValue = retrieveExpressions(fieldValue, fe, isDesign, context);
			// Only replaced strings differ by identity; nested containers were already updated in
			// place.
			if (fieldValue != retrievedFieldValue) {
				modifiedFields.add(fieldName);
				modifiedValues.add(retrievedFieldValue);
			}
		}
		int size = modifiedFields.size();
		for (int index = 0; index < size; index++) {
			jo.put(modifiedFields.get(index), modifiedValues.get(index));
		}
		return jo;
	}
	
	private static Object retrieveExpressionsJSONArray(JSONArray array, FormElement formElement, boolean isDesign, ServiceContext context) {
		Object fieldValue;
		for (int i = 0; i < array.length(); i++) {
			fieldValue = array.get(i);
			fieldValue = retrieveExpressions(fieldValue, formElement, isDesign, context);
			// Each slot is written back unconditionally; writing the same instance back is
			// harmless.
			array.put(i, fieldValue);
		}
		return array;
	}
	
	private static void handleLegacyElement(JSONObject element, CommonParameter[] commonParams) {
		// Handle the old forms, retrieve the mapped to into the saveAs element
		if (!element.has(FIELD_SAVEAS)) {
			if (element.has(FIELD_MAPPEDTO)) {
				String mappedTo = element.getString(FIELD_MAPPEDTO);
				if (mappedTo.length() != 0) {
					for (int j = 0; j < commonParams.length; j++) {
						if (mappedTo.equalsIgnoreCase(commonParams[j].getName())) {
							JSONObject saveAs = new JSONObject();
							saveAs.put(SAVEAS_NAME, commonParams[j].getName());
							element.put(FIELD_SAVEAS, saveAs);
							List acpMessages = commonParams[j].getValidationMessages();
							JSONArray validationMessages = getValidationMessages(acpMessages);
							element.put(FIELD_VALIDATION_MESSAGES, validationMessages);
							
							Long cpType = commonParams[j].getType();
							// Datatype.getFoundation decides which legacy type rewrite below
							// applies. Several of them overwrite typeName.
							int foundation = Datatype.getFoundation(cpType).intValue();
							if(foundation == 26) { // boolean
								element.put(FIELD_TYPENAME,TYPE_TRUE_FALSE);
								// These lines require "type" and a choices.entries array on the
								// element; getInt and getJSONObject throw if either is missing.
								int feType = element.getInt(FIELD_TYPE);
								element.put(FIELD_DISPLAY_TYPE, ProcessInputTag.getBooleanDisplay(feType));
								
								JSONObject choices = element.getJSONObject("choices");
								JSONArray entries = choices.getJSONArray("entries");
								for(int i = 0; i < entries.length(); i++) {
									JSONObject currEntry = entries.getJSONObject(i);
									// The entry with id "1" supplies the yes label, or the
									// checkbox label for type 15. Every other entry supplies the
									// no label, so with more than two entries the last one wins.
									if(currEntry.get(FIELD_ID).equals("1")) {
										if(feType == 15){ // checkbox
											element.put(FIELD_CHECKBOXLABEL, currEntry.get("label"));
											break;
										} else {
											element.put(FIELD_LABELYES, currEntry.get("label"));
										}
									} else {
										element.put(FIELD_LABELNO, currEntry.get("label"));
									}
								}
								// The choices are removed once they have been turned into labels.
								element.remove("choices");
							}
							
							if(foundation == 7) {
								element.put(FIELD_TYPENAME,TYPE_DATETIME);
								element.put(FIELD_SUBTYPE,TYPE_DATE);
							}
							
							if(foundation == 8) {
								element.put(FIELD_TYPENAME,TYPE_DATETIME);
								element.put(FIELD_SUBTYPE,TYPE_TIME);
							}
							
							if(foundation == 9) {
								element.put(FIELD_TYPENAME,TYPE_DATETIME);
								element.put(FIELD_SUBTYPE,TYPE_DATETIME);
							}
							
							// For date, time, datetime and boolean parameters, an expression
							// starting with "=" is exposed so the client can show it instead of a
							// literal value.
							if(foundation == 9 || foundation == 7
									|| foundation == 8 || foundation == 26) {
								
								String exprValue = commonParams[j].getExpression();
								if(!StringUtils.isEmpty(exprValue) && exprValue.startsWith("=")) {
									element.put("isExpression", true);
									element.put("expressionValue", exprValue);
								}
							}
							break;
						}
							
						else if(element.has(FIELD_MAPPED_TO_BEAN_ARRAY)) {
							String beanArrayName = element.getString(FIELD_MAPPED_TO_BEAN_ARRAY);
							if(beanArrayName.equals(commonParams[j].getName())) {

								TypedVariable[] beanArray = (TypedVariable[])commonParams[j].getValue();
								int beanArrayIndex = element.getInt(FIELD_MAPPED_TO_ARRAY_INDEX);
								TypedVariable mappedBean = beanArray[beanArrayIndex];
								TypedVariable[] beanValue = (TypedVariable[]) mappedBean.getValue();
								JSONObject saveAs = new JSONObject();
								for(int k = 0; k < beanValue.length; k++) {
									// saveAs gets a name only when the bean holds a member named
									// "sppv". Otherwise an empty saveAs is stored.
									if(beanValue[k].getName().equals("sppv")) {
										saveAs.put(SAVEAS_NAME, beanValue[k].getName());
									}								
								}
								element.put(FIELD_SAVEAS, saveAs);
							}
						}
					}
				}
			}
		}
		else {
			// The saveAs is already set; only attach the validation messages
			JSONObject saveAs = element.getJSONObject(FIELD_SAVEAS);
			if(saveAs.has(SAVEAS_NAME))
			{
				String mappedTo = element.getJSONObject(FIELD_SAVEAS).getString(SAVEAS_NAME);
				if (mappedTo.length() != 0) {
					for (int j = 0; j < commonParams.length; j++) {
						// Unlike the legacy path, this match is case-sensitive.
						if (mappedTo.equals(commonParams[j].getName())) {
							List acpMessages = commonParams[j].getValidationMessages();
							JSONArray validationMessages = getValidationMessages(acpMessages);
							element.put(FIELD_VALIDATION_MESSAGES, validationMessages);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the elementCounter of the first form component that has one, or 1. Elements whose
	 * extra cannot be parsed are logged and skipped.
	 */
	private static int getElementCounter(FormElement[] formElements) {
		if (formElements != null) {
			JSONObject jsonObj = null;		
			for (int i = 0; i < formElements.length; i++) {
				try {
					jsonObj = new JSONObject(formElements[i].getExtra());
					if(jsonObj != null && jsonObj.has(FIELD_TYPENAME)) {						
						String typeName = jsonObj.getString(FIELD_TYPENAME);
						if (typeName.equals("form") && jsonObj.has(FIELD_ELEMENTCOUNTER)) {
							return jsonObj.getInt(FIELD_ELEMENTCOUNTER);
						}
					}
				} catch(ParseException e) {
					LOG.error("Error retrieving field value from FormElement.", e);
				}
			}
		}
		return 1;
	}

	private static JSONObject assembleJSON(JSONArray components, JSONArray keys, JSONObject tree, ServiceContext context, int elementCounter) {
		ArrayList orphaned = new ArrayList();

		JSONObject formComponent = null;
		for (int i = 0; i < components.length(); i++) { // find any components not in a container
			JSONObject current = (JSONObject)components.get(i);
			String key = current.getString(FIELD_KEY);
			// hasParent looks for the quoted key in the serialized tree, so "Field1" does not count
			// as placed when only "Field10" is.
			if (!hasParent(key, tree, context)) {
				orphaned.add(key);
			}
			String typeName = "";
			if(current.has(FIELD_TYPENAME)) {
				typeName = current.getString(FIELD_TYPENAME);
			}
			if (typeName.equals("form")) {
				formComponent = current;
			}
		}

		// If the form doesn't exist, create one at the top of the tree.
		if (formComponent == null) {
			// When no form component exists, a default "form0" is added to the data and keys, and
			// its tree becomes the top of the layout, holding any existing tree in its column.
			JSONObject form = generateForm(elementCounter);
			components.put(form);
			keys.put(form.getString(FIELD_KEY));
			if(tree == null) {
				tree = generateFormTree();
			}
			else {
				tree = addFormToTree(tree);
			}
		}
		else {
			// The counter is written back so newly generated keys survive the next save and load.
			formComponent.put(FIELD_ELEMENTCOUNTER, elementCounter);
		}

		// put all orphaned components to a single-column container
		JSONArray orphanContainer = tree.getJSONArray(FIELD_FORM_CHILDREN).getJSONArray(0);
		for(int i = 0; i < orphaned.size(); i++) {
			orphanContainer.put(orphaned.get(i));
		}

		// Keys and components are paired by position, so both arrays must have been filled in the
		// same order.
		JSONObject data = components.toJSONObject(keys);
		JSONObject jsonForm = new JSONObject();
		jsonForm.put("data", data);
		jsonForm.put("tree", tree);
		return jsonForm;
	}

	private static JSONObject generateForm(int elementCounter) {
		JSONObject form = new JSONObject();
		form.put(FIELD_KEY, "form0");
		// This is a fixed default; the generated form is always marked mobile.
		form.put("mobile", true); // the form is a mobile form
		form.put(FIELD_ID, "form0"); // align the id's
		form.put(FIELD_TYPENAME, "form");
		// A new form starts with one column, matching the single column array built by
		// generateFormTree.
		form.put(FIELD_COLUMNS, new Integer(1)); // default
		form.put(FIELD_ELEMENTCOUNTER, new Integer(elementCounter));
		return form;
	}

	/**
	 * Builds a tree keyed "form0" whose children hold one empty column. assembleJSON appends
	 * orphans to that column.
	 */
	private static JSONObject generateFormTree() {
		JSONObject tree = new JSONObject();
		tree.put(FIELD_KEY, "form0");
		JSONArray formContent = new JSONArray();
		JSONArray column = new JSONArray();
		formContent.put(column);
		tree.put(FIELD_FORM_CHILDREN, formContent);
		return tree;
	}

	private static JSONObject addFormToTree(JSONObject tree) {
		JSONObject formTree = generateFormTree();
		JSONArray column = formTree.getJSONArray(FIELD_FORM_CHILDREN).getJSONArray(0);
		
		if(tree != null)
		{
			column.put(0, tree);
		}
		return formTree;
	}
	
	private static boolean hasParent(String id, JSONObject tree, ServiceContext context) {
		// Checks whether the id occurs as a whole string anywhere in the marshalled tree
		if (tree == null) { return false; }
		try {
			String flatTree = JSONSerializerUtil.marshall(tree, context);
			// A marshall failure is treated as "no parent", so the component is appended to the
			// orphan column.
			return flatTree.indexOf("\"" + id + "\"") >= 0;
		} catch (MarshallException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Cannot marshall the tree.", e);
			}
			// If the tree cannot be marshalled, we return false (ie, the id has no parent).
			// In this case, the form will be added anyway and all children moved to the "orphan"
			// container.
		}
		return false;
	}

	private static JSONArray getValidationMessages(List messages) {
		// A null message list yields an empty array, so validationMessages is always present once
		// a parameter matches.
		return messages != null ? new JSONArray(messages)
				: new JSONArray();
	}

	/**
	 * @param clazz class associated with the field to retrieve.
	 * @param propertyName field name to retrieve.
	 * @return Method representing the 'get' operation on class <code>clazz</code> field
	 * <code>propertyName</code>.
	 */
	private static Method getGetter(Class clazz, String propertyName) {
		// The first letter is capitalized. For example, "mappedTo" becomes getMappedTo. An empty
		// name makes substring throw, and a missing method returns null.
		propertyName = propertyName.substring(0, 1).toUpperCase()
				+ propertyName.substring(1);
		propertyName = "get" + propertyName;
		try {
			return clazz.getMethod(propertyName, (Class[])null);
		} catch(NoSuchMethodException e) {
			LOG.error("Unable to retrieve getter method.", e);
			return null;
		}
	}

	/**
	 * @param clazz class associated with the field to update.
	 * @param propertyName field name to update.
	 * @param type Data type of the property to update.
	 * @return Method representing the 'set' operation on class <code>clazz</code> field
	 * <code>propertyName</code> with data type <code>type</code>.
	 */
	private static Method getSetter(Class clazz, String propertyName, Class type) {
		// This builds the name the same way as getGetter, for example "value" becomes setValue.
		// The parameter type must match exactly, so int and Integer are different.
		propertyName = propertyName.substring(0, 1).toUpperCase()
				+ propertyName.substring(1);
		propertyName = "set" + propertyName;
		try {
			return clazz.getMethod(propertyName, type);
		} catch(NoSuchMethodException e) {
			LOG.error("Unable to retrieve setter method.", e);
			return null;
		}
	}
}
