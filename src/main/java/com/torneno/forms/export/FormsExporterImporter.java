package com.torneno.forms.export;

import com.torneno.common.I18nUtils;
import com.torneno.forms.MessagePaneItem;
import com.torneno.ix.data.binders.datatype.FormElementBinder;
import com.torneno.process.xmlconversion.TypedValueConverter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.process.AppianTypeCache;
import com.torneno.suiteapi.process.forms.FormElement;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.InvalidPropertyException;
import com.torneno.type.json.JsonArray;
import com.torneno.type.json.JsonObject;
import com.torneno.type.util.DatatypeUtils;
import com.torneno.type.util.Datatypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Class to handle the special operations that have to be done on a form before it's exported and
 * after it's imported.
 */
public final class FormsExporterImporter {
    
    private static final Logger LOG = Logger.getLogger(FormsExporterImporter.class);
    
    private static final String FORM_DATA = "data";
    private static final String DEFAULT_VALUE = "defaultValue";
    private static final String TYPE_NAME = "typeName";
    private static final String TYPE_NAME_PASSWORD = "password";
    private static final String PICKED_ITEMS = "pickedItems";
    private static final String ID = "id";
    private static final String DISPLAY = "display";
    private static final String PROP_FORM_ELEMENT_SAVEAS = "saveAs";
    private static final String PROP_SAVEAS_PARAM_NAME = "name";
    private static final String PROP_SAVEAS_DATATYPE_ID = "type";
    private static final String PROP_SAVEAS_DATATYPE_NAME = "typeName";
    private static final String PROP_SAVEAS_DATATYPE_NAMESPACE = "typeNamespace";
    private static final String PROP_SAVEAS_NESTED_PROPERTIES = "propertyIndex";
    private static final String PROP_SAVEAS_NESTED_PROPERTIES_INDEX = "index";
    private static final String PROP_SAVEAS_NESTED_PROPERTIES_NAME = "name";
    private static final String PROP_FORM_ELEMENT_MAPPEDTO = "mappedTo";
    private static final String PROP_FORM_ELEMENT_MAPPEDTO_BEAN_ARRAY = "mappedToBeanArray";
    private static final String PROP_FORM_ELEMENT_MAPPEDTO_ARRAY_INDEX = "mappedToArrayIndex";
    private static final String PROP_FORM_ELEMENT_KEY = "key";
    private static final String PROP_FORM_ELEMENT_LABEL = "label";
    private static final String PROP_FORM_ELEMENT_MULTIPLE = "multiple";
    private static final String PROP_FORM_ELEMENT_REQUIRED = "required";
    
    
    // Properties names of Legacy processes Parameters
    private static final String PROP_PARAM_NAME = "key";
    private static final String PROP_PARAM_TYPE = "type";
    private static final String PROP_PARAM_MULTIPLE = "multiple";
    private static final String PROP_PARAM_REQUIRED = "required";
    
    private FormsExporterImporter() {}
    
 
    /**
	 * Updates the form to be exported, before it's stringified
     * - SaveAs properties will get the "TypeNamespace" and "TypeName" properties added
     * - Passwords' defaultValues will be cleared, for security
	 * 
	 * @param jsonForm form whose structure might be updated - can be either JSONObject or 
     * 			         Appian Forms' convenience JSON object
	 * @param params params of the process
	 * @return updated form's structure
	 */
    public static String exportForm(Object jsonForm, NamedTypedValue[] params, ServiceContext serviceContext) throws Exception {

		// convert org.json.JSONObject (for Legacy Forms) to our "JSON object" value space
		if (jsonForm instanceof JSONObject) {
			jsonForm = JsonObject.newJsonObject(((JSONObject)jsonForm).toString());
		}
		
		// Passwords are cleared before the form is stringified, so no password default value
		// reaches the export string.
		clearPasswords(jsonForm, serviceContext);
		
		// This rewrites each "Save Into" to carry a type name and namespace in place of a numeric
		// type id, which importForm resolves again on the target system.
		addParamsTypeData(jsonForm, params, serviceContext);

		// stringify
		return JsonObject.toString(jsonForm);
    }
    
    
	/**
	 * Clear the defaultValue of all form elements that use the "password" wrapper datatype
	 * 
	 * @param jsonForm form to be updated
	 */
    private static void clearPasswords(Object jsonForm, ServiceContext serviceContext) {
		
		// Each entry under "data" is one form element keyed by its key; an element lacking either
		// a default value or a type name is left untouched.
		Object formData = JsonObject.getJsonObject(jsonForm, FORM_DATA);
		Iterator<String> iterator = JsonObject.keys(formData);
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object element = JsonObject.getJsonObject(formData, key);
		    // check if the FE doesn't have default value or it's missing type name, which shouldn't be the case
		    if (!JsonObject.isNull(element, DEFAULT_VALUE) && !JsonObject.isNull(element, TYPE_NAME)) {
		    	// if this FE is a password, clear the value or it will be "leaked" in the export
		    	String typeName = (String) JsonObject.get(element, TYPE_NAME);
				if (StringUtils.equals(TYPE_NAME_PASSWORD, typeName)) {
					// An empty string is written rather than removing the key, so the element
					// keeps a defaultValue property after export.
					JsonObject.put(element, DEFAULT_VALUE, "");
				}
	 		}
		}
	}


	/**
	 * For each form element, if it's "Save Into" field is set, add data for the corresponding typeName and typeNamespace.
	 * This is the portable way of saving the data type for params (and their properties for nested properties).
	 * 
	 * @param jsonForm form to be updated
	 * @param params params of the process
	 * @throws InvalidTypeException if the datatypes of the params cannot be resolved
	 */
	private static void addParamsTypeData(Object jsonForm, NamedTypedValue[] params, ServiceContext serviceContext) throws InvalidTypeException {
	    
		// This maps a param name to its datatype. It relies on getTypes returning datatypes in the
		// same order as the ids, so dts[i] belongs to params[i].
		Map paramDatatypesMap = new HashMap();
	    // With null or no params the map stays empty, and a form element whose "Save Into" names
	    // no param is skipped below.
	    if (params != null && params.length > 0) {
		    Long[] paramDtIds = TypedValue.getInstanceTypeIds(params);
		    TypeService ts = ServiceLocator.getTypeService(serviceContext);
		    Datatype[] dts = ts.getTypes(paramDtIds);
		    for (int i = 0; i < params.length; i++) {
		    	paramDatatypesMap.put(params[i].getName(), dts[i]);
		    }
	    }
	    	    
	    Object jsonFormData = JsonObject.getJsonObject(jsonForm, FORM_DATA);
	    Iterator<String> iterator = JsonObject.keys(jsonFormData);
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object jsonFe = JsonObject.getJsonObject(jsonFormData, key);

			Object jsonSaveAs = getSaveAsProperty(jsonFe);
			if (JsonObject.isNull(jsonSaveAs)) {
				continue;
			}
			
			if (isMappedToBeanArray(jsonFe)) {
				// We can't deal with datatype for mapping to array elements, 
				// so we won't fill the typeName and typeNamespace for this case
				continue;
			}
			
			String saveAsParamName = (String) JsonObject.get(jsonSaveAs, PROP_SAVEAS_PARAM_NAME);
			// The lookup is by name only; the type id stored in the form element is not consulted
			// here.
			Datatype paramDt = (Datatype) paramDatatypesMap.get(saveAsParamName);
			if (paramDt == null) {
				continue;
			}
			QName paramDtQName = Datatypes.getDatatypeExternalQName(paramDt);
			JsonObject.put(jsonSaveAs, PROP_SAVEAS_DATATYPE_NAMESPACE, paramDtQName.getNamespaceURI());
			JsonObject.put(jsonSaveAs, PROP_SAVEAS_DATATYPE_NAME, paramDtQName.getLocalPart());
			// After export only the name and namespace remain, and importForm treats a present
			// "type" id as marking a form from Legacy Forms.
			if (JsonObject.has(jsonSaveAs, PROP_SAVEAS_DATATYPE_ID)) {
				// by definition we leave the datatype name and namespace only on export
				JsonObject.remove(jsonSaveAs, PROP_SAVEAS_DATATYPE_ID);
			}
		}
	}


	/**
	 * Returns null when the element has no saveAs, when saveAs is null, or when its param name is
	 * missing or empty, so callers can skip such elements with one check.
	 */
	private static Object getSaveAsProperty(Object jsonFormElement) {
		if (!JsonObject.has(jsonFormElement, PROP_FORM_ELEMENT_SAVEAS)) {
			return null;
		}
		Object saveAs = JsonObject.getJsonObject(jsonFormElement, PROP_FORM_ELEMENT_SAVEAS);
		if (JsonObject.isNull(saveAs) 
				|| !JsonObject.has(saveAs, PROP_SAVEAS_PARAM_NAME) 
				|| (StringUtils.isEmpty((String) JsonObject.get(saveAs, PROP_SAVEAS_PARAM_NAME)))) {
				return null;
		}
		return saveAs;
	}


	/**
	 * This detaches the element from any param. The bean-array fields are reset to null and -1
	 * rather than removed, which leaves isMappedToBeanArray false for the element.
	 */
	private static void clearFormElementSaveAs(Object jsonFe) {
		JsonObject.remove(jsonFe, PROP_FORM_ELEMENT_SAVEAS);
		if (JsonObject.has(jsonFe, PROP_FORM_ELEMENT_MAPPEDTO)) {
			// remove the legacy stringified string 
			JsonObject.remove(jsonFe, PROP_FORM_ELEMENT_MAPPEDTO);
		}
		JsonObject.put(jsonFe, PROP_FORM_ELEMENT_MAPPEDTO_BEAN_ARRAY, null);
		JsonObject.put(jsonFe, PROP_FORM_ELEMENT_MAPPEDTO_ARRAY_INDEX, -1);
	}


	/**
	 * @param jsonFe
	 * @return true if the FE has the mappedToBeanArray property set, false otherwise
	 */
	private static boolean isMappedToBeanArray(Object jsonFe) { 
		// A key that is present but holds an empty string counts as not mapped, matching the reset
		// values written by clearFormElementSaveAs.
		return (JsonObject.has(jsonFe, PROP_FORM_ELEMENT_MAPPEDTO_BEAN_ARRAY) 
				&& !StringUtils.isEmpty((String) JsonObject.get(jsonFe, PROP_FORM_ELEMENT_MAPPEDTO_BEAN_ARRAY)));
	}
	
    
	/**
     * Checks the imported form against the params of the process and updates the form if a property
     * isn't correct or the data is inconsistent.
     * 
     * @param formJsonString the JSON representation of the form
     * @param existingParamsJsonString the JSON representation of the params of the process
     * @param createMissingParams whether we should allow the passed JSON string to be updated in order to re-add missing params.
     * It should only be set to true for the publish step and false for the configure step of the Forms Importer.
     * @param serviceContext service context 
	 * @return the original imported form's data plus the params to be auto-created, if any
     * @throws Exception
     */
    public static FormImportResult importForm(String formJsonString, String existingParamsJsonString, boolean createMissingParams, ServiceContext serviceContext) throws Exception {
    	
    	// The form string is parsed leniently, while the params string is first run through
    	// org.json, so malformed params raise an exception out of this method.
    	Object importedJsonForm = FormElementBinder.safeNewJsonObject(formJsonString);
    	Object existingParams = JsonObject.newJsonObject(new JSONObject(existingParamsJsonString).toString());
    	
    	// the defaultValues cleanup is done before the FEs' "SaveAs" properties are checked
    	filterFEsDefaultValues(importedJsonForm, serviceContext);
    	
    	// do the params consistency checking and return the results
    	return filterFEsSaveAs(importedJsonForm, existingParams, createMissingParams, serviceContext);
    }


    /**
     * Update the form elements SaveAs property in the form according to the existing params of the process.
     * 
     * @param importedJsonForm JSON object representing the forms' form
     * @param existingParams JSON object representing the forms' params
     * @param createMissingParams whether we should allow the passed JSON string to be updated in order to re-add missing params.
     * It should only be set to true for the publish step and false for the configure step of the Forms Importer.
     * @param serviceContext service context 
	 * @return the FormImportResult containing the filtered form, params to be created and import messages
     * @throws InvalidTypeException if the datatype of the "Save Into" is not in the system 
     */
	private static FormImportResult filterFEsSaveAs(Object importedJsonForm, Object existingParams,
			boolean createMissingParams, ServiceContext serviceContext) throws InvalidTypeException {
		
		// Params are re-keyed by their "key" property, which is the name "Save Into" refers to. If
		// two params share a key, the later one wins.
		Map<String, Object> existingParamsMap = new HashMap<String, Object>();
		if (existingParams != null) {
	    	Iterator<String> iterator = JsonObject.keys(existingParams);
	    	while (iterator.hasNext()) {
	    		String iteratorKey = iterator.next();
	    		Object param = JsonObject.getJsonObject(existingParams, iteratorKey);
	    		String paramName = (String) JsonObject.get(param, PROP_FORM_ELEMENT_KEY);
				existingParamsMap.put(paramName, param);
			}
		}

		Object paramsToBeCreated = JsonObject.newJsonObject();
		
		List messagesList = new ArrayList();
		
	    // The extended service is needed for ts.getType by id as well as for the lookup by QName.
	    ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(serviceContext, "extended-type-service");
		
	    Object jsonFormData = JsonObject.getJsonObject(importedJsonForm, FORM_DATA);
	    Iterator<String> iterator = JsonObject.keys(jsonFormData);
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object jsonFe = JsonObject.getJsonObject(jsonFormData, key);

			Object jsonSaveAs = getSaveAsProperty(jsonFe);
			if (jsonSaveAs == null) {
				continue;
			}
			if (isMappedToBeanArray(jsonFe)) {
				// We can't deal with datatype for mapping to array elements, 
				// so we just don't enforce that it continues mapped
				continue;
			}
			
			String saveAsParamName = (String) JsonObject.get(jsonSaveAs, PROP_SAVEAS_PARAM_NAME);
			Long saveAsParamInstanceType;
			
			// The two branches resolve saveAsParamInstanceType in different ways, and both strip
			// the type fields that were used, so only the param name stays in saveAs.
			if (JsonObject.has(jsonSaveAs, PROP_SAVEAS_DATATYPE_ID)) {
				// we have a "type" id here, it means that this is not a Portable form
				// (exported from a Legacy Forms form) so we maintain compatibility and just trust the id
				saveAsParamInstanceType = new Long(JsonObject.getInt(jsonSaveAs, PROP_SAVEAS_DATATYPE_ID));
				JsonObject.remove(jsonSaveAs, PROP_SAVEAS_DATATYPE_ID);
				
				Datatype paramDt = ts.getType(saveAsParamInstanceType);
				// The type id found is a scalar, but the FE is multiple: use the list type of the datatype
				if (!paramDt.isListType() && paramDt.getList() != null && getFormElementIsMultiple(jsonFe)) {
					// If we're here, we have a List FE that's saved into a scalar parameter
					saveAsParamInstanceType = paramDt.getList();
				}
			} else {
				// The portable way of identifying the CDT of the form element is by using the type name and namespace
				String saveAsParamTypeName = (String) JsonObject.get(jsonSaveAs, PROP_SAVEAS_DATATYPE_NAME);
				String saveAsParamTypeNamespace = (String) JsonObject.get(jsonSaveAs, PROP_SAVEAS_DATATYPE_NAMESPACE);
				QName paramQName = new QName(saveAsParamTypeNamespace, saveAsParamTypeName);
				
				Datatype paramDt = TypedValueConverter.getLatestDatatypeByQName(ts, paramQName);
				// A missing or deactivated type clears the binding in both steps, but a warning
				// message is only collected when createMissingParams is set, i.e. in the publish
				// step.
				if (paramDt == null || DatatypeUtils.isDeactivated(paramDt)) {
					// So if the type namespace/name is not found in the system (or is deactivated) we'll clear the "Save As"
					clearFormElementSaveAs(jsonFe);
					if (createMissingParams) {
						LOG.warn("The datatype \"" + paramQName + "\" of the \"Save Into\" "
								+ "property of the following form element does not exist, so "
								+ "the \"Save Into\" property of this form element will be cleared. "
								+ "Form element: "+jsonFe);
						MessagePaneItem msg = getMessageForMissingSaveAsParamDatatype(jsonFe, saveAsParamName, paramQName, serviceContext.getLocale());
						messagesList.add(msg);
					}
					continue;
				}
				// This always takes the latest type for the QName, so a form exported against an
				// older version of a type binds to the current one.
				saveAsParamInstanceType = paramDt.getId();
				
				JsonObject.remove(jsonSaveAs, PROP_SAVEAS_DATATYPE_NAME);
				JsonObject.remove(jsonSaveAs, PROP_SAVEAS_DATATYPE_NAMESPACE);
			}
			
			if (existingParamsMap.containsKey(saveAsParamName)) {
				Object existingParam = existingParamsMap.get(saveAsParamName);
				Long paramInstanceType = getParameterInstanceType(existingParam);
				// Long.equals compares by value, so two distinct Long objects holding the same id
				// still match.
				if (!saveAsParamInstanceType.equals(paramInstanceType)) { 
					// clear the field - the param exists but has a different type than the form element
					clearFormElementSaveAs(jsonFe);
				}
				else {
					// mark the form element as "required" if the underlying parameter is required
					setFormElementAsRequiredIfParamIsRequired(jsonFe, existingParam);
				}
			} else if (!createMissingParams) {
				// In the configure step no param may be created, so a reference to an unknown
				// param is dropped.
				clearFormElementSaveAs(jsonFe);
			}
			else /* params may be created -> we are in the "publish/push" step of the Forms Importer */ {
				// note: we'll be merging any repeated params with the same name
				if (!JsonObject.has(paramsToBeCreated, saveAsParamName)) {
					Object newParam = getNewParameter(saveAsParamName, saveAsParamInstanceType, jsonFe);
					JsonObject.put(paramsToBeCreated, saveAsParamName, newParam);
				}
			}	
		}
		
		// The toArray cast holds because only MessagePaneItem objects are ever added to
		// messagesList.
		MessagePaneItem[] messages = (MessagePaneItem[]) messagesList.toArray(new MessagePaneItem[0]);
		return new FormImportResult(importedJsonForm, paramsToBeCreated, messages);
	}

	
	/**
	 * The "multiple" flag may be stored as a boolean or as 1/0. A missing key counts as false; any
	 * other failure of getBoolean falls back to reading an int, where 1 means true.
	 */
	private static boolean getFormElementIsMultiple(Object jsonFe) {
		boolean feIsMultiple;
	    try { // Boolean
	    	feIsMultiple = JsonObject.getBoolean(jsonFe, PROP_FORM_ELEMENT_MULTIPLE);
	    }
	    catch (NoSuchElementException e) {
	    	feIsMultiple = false;
	    }
	    catch (Exception e) { // Integer
	    	feIsMultiple = (JsonObject.getInt(jsonFe, PROP_FORM_ELEMENT_MULTIPLE) == 1); 
	    }
		return feIsMultiple;
	}
	
	
	/**
	 * Create the corresponding legacy Parameter for the given name, type and corresponding form element
	 * @return the new parameter as a JSON object
	 */
	private static Object getNewParameter(String paramName, Long paramInstanceType, Object jsonFe) {
		
		// The required flag is parsed the same way as "multiple": a boolean, or an int where 1
		// means true, and false when absent.
		boolean feRequired;
		
		try { // Boolean
			feRequired = JsonObject.getBoolean(jsonFe, PROP_FORM_ELEMENT_REQUIRED);
	    }
	    catch (NoSuchElementException e) {
	    	feRequired = false;
	    }
	    catch (Exception e) { // Integer
	    	feRequired = (JsonObject.getInt(jsonFe, PROP_FORM_ELEMENT_REQUIRED) == 1); 
	    }
		
		Object parameter = JsonObject.newJsonObject();
		
		JsonObject.put(parameter, PROP_PARAM_NAME, paramName);

		TypedValue tv = new TypedValue();
		tv.setInstanceType(paramInstanceType);
		// The param carries the pre-DMI type id and a separate multiple flag, the inverse of
		// getParameterInstanceType. For example, a list instance type gives multiple=1.
		JsonObject.put(parameter, PROP_PARAM_TYPE, DatatypeUtils.getPreDmiType(tv));
		JsonObject.put(parameter, PROP_PARAM_MULTIPLE, DatatypeUtils.isList(tv.getInstanceType()) ? 1 : 0);
		JsonObject.put(parameter, PROP_PARAM_REQUIRED, feRequired);
		
		return parameter;
	}


	/**
	 * Gets the instanceType of the Datatype represented by the given legacy Parameter
	 * 
	 * @param parameter the JSON object "represeting" the legacy Parameter
	 * @return the instance type id of the Datatype represented by the parameter
	 */
	private static Long getParameterInstanceType(Object parameter) {
		
        Long type = new Long(JsonObject.getInt(parameter, PROP_PARAM_TYPE));
		// Any nonzero value means multiple; toInstanceType then combines the base type and the
		// flag back into one instance type id.
		boolean multiple = (0!=JsonObject.getInt(parameter, PROP_PARAM_MULTIPLE));
		return DatatypeUtils.toInstanceType(type, multiple);
		
	}
	
	
	/**
	 * Sets the FE as "required" if the underlying parameter is "required"
	 * 
	 * @param jsonFe FE whose structure might be updated
     * @param jsonParam JSON object of the underlying parameter
	 */
	private static void setFormElementAsRequiredIfParamIsRequired(Object jsonFe, Object jsonParam) {
		// The param's flag is read as a boolean, but it is written onto the element as the string
		// "true". A param that is not required never unsets the element's own flag.
		boolean paramIsRequired = JsonObject.getBoolean(jsonParam, PROP_FORM_ELEMENT_REQUIRED); 
		if (paramIsRequired) {
			JsonObject.put(jsonFe, PROP_FORM_ELEMENT_REQUIRED, paramIsRequired + "");
		}
	}
	
	
	/**
	 * Get the message to be displayed in the Forms Importer when the "Save Into" of a form element
	 * is set, but the datatype that the form element points to is missing in the Forms Importer's system 
	 * 
	 * @param jsonFe form element to whom the "Save Into" property has been reset 
	 * @param saveAsParamName the name of the param of the problematic "Save Into" property
	 * @param saveAsParamQName params datatype's QName
	 * @param targetLocale locale of the target server
	 */
	private static MessagePaneItem getMessageForMissingSaveAsParamDatatype(Object jsonFe, 
			String saveAsParamName, QName saveAsParamQName, Locale targetLocale) {
		
		String feKey = (String) JsonObject.get(jsonFe, PROP_FORM_ELEMENT_KEY);
		String feLabel = (String) JsonObject.get(jsonFe, PROP_FORM_ELEMENT_LABEL);
		String typeName = saveAsParamQName.getLocalPart();
		String typeNamespace = saveAsParamQName.getNamespaceURI();

		ValidationItem vi = new ValidationItem(ValidationCode.FORMS_IMPORT_INVALID_TYPE_REF,
				new Object[]{saveAsParamName, feLabel, typeName, typeNamespace});
		String messageText = vi.getMessageWithValidationCode(targetLocale);
		// The form element key is passed along with the message, so the message can be tied to
		// that element.
		return new MessagePaneItem("warning", feKey, messageText);
	}
	
	
    /**
	 * Updates defaultValues for the UserSelectorWidget and RichPicker
	 * if the user doesn't exist anymore or the process is associated with a different system
	 * 
	 * @param jsonForm form (in JSON) which might get updated (e.g., when a form element is detected to be running 
	 * on a different system than it was exported) 
	 */
    private static void filterFEsDefaultValues(Object jsonForm, ServiceContext serviceContext) {
		Object formData = JsonObject.getJsonObject(jsonForm, FORM_DATA);
		// Two passes are made so that all user and group ids are collected and resolved with one
		// populate call instead of one lookup per element.
		AppianTypeCache cache = new AppianTypeCache();
		Iterator<String> iterator = JsonObject.keys(formData);
		// first cycle through to determine which User and Group IDs need to be populated
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object element = JsonObject.getJsonObject(formData, key);
			try {
				if (JsonObject.isNull(element, DEFAULT_VALUE)) {
					continue;			
				}
				// The default value is itself a JSON string. Elements whose default value does not
				// parse, or has no "type" or "id" in its picked items, fall into the catch and are
				// skipped.
				Object defaultValue = FormElementBinder.safeNewJsonObject((String) JsonObject.get(element, DEFAULT_VALUE));
				if (JsonObject.isNull(defaultValue, PICKED_ITEMS)) {
					continue;
				}
				Object result = JsonObject.get(defaultValue, PICKED_ITEMS);
				// Whatever pickedItems holds is wrapped as a single entry of a new array before it
				// is iterated.
				Object pickedItems = JsonArray.newInstance(new Object[]{result});			
				if (pickedItems == null || JsonArray.length(pickedItems) == 0) {
					continue;
				}
				for (int i=0; i<JsonArray.length(pickedItems); i++) {
					Object value = JsonArray.get(pickedItems, i);
					Integer type = Integer.valueOf((String)JsonObject.get(value, "type"));
					// Type 4 entries have string ids and all other types have Long ids, so the
					// cache is filled with the matching id class.
					if (4 == type.intValue()) {
						// groups are saved using group.id, local user ids are saved using user.id
						cache.addAppianType(type, (String)JsonObject.get(value, ID));
					} else {
						cache.addAppianType(type, (Long)JsonObject.get(value, ID));
					}				
				}
			} catch(Exception nsee) {}  // eat this, it just means we're trying to do operations on something that isn't a user
		}
		cache.populate(serviceContext);
		// populate the picked items for all of the form elements using the user cache
		iterator = JsonObject.keys(formData);
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object element = JsonObject.getJsonObject(formData, key);
			try {
				if (JsonObject.isNull(element, DEFAULT_VALUE)) {
					continue;			
				}
				Object defaultValue = FormElementBinder.safeNewJsonObject((String) JsonObject.get(element, DEFAULT_VALUE));
				if (JsonObject.isNull(defaultValue, PICKED_ITEMS)) {
					continue;
				}
				Object result = JsonObject.get(defaultValue, PICKED_ITEMS);
				Object pickedItems = JsonArray.newInstance(new Object[]{result});			
				if (pickedItems == null || JsonArray.length(pickedItems) == 0) {
					continue;
				}
				List validValues = new ArrayList();
				for (int i=0; i<JsonArray.length(pickedItems); i++) {
					Object value = JsonArray.get(pickedItems, i);
					Integer type = Integer.valueOf((String)JsonObject.get(value, "type"));
					// Only items whose id was resolved by cache.populate are kept, so users or
					// groups missing on this system drop out of the default value.
					Map objectMap = cache.getMap(type);
					Object validObject= null;
					if (type.intValue() == 4) {
						// groups are saved using group.id, local user ids are saved using user.id
						validObject = objectMap.get(JsonObject.get(value, ID));
					} else {
						validObject = objectMap.get(JsonObject.get(value, ID));
					}				
					if (validObject != null) {
						validValues.add(value);
					}
				}
				// The kept items are written back even when none survive; in that case the display
				// text is removed as well.
				Object array = JsonArray.newInstance(new List[]{validValues});
				JsonObject.put(defaultValue, PICKED_ITEMS, array); 
				if (array == null || JsonArray.length(array) == 0) {
					JsonObject.remove(defaultValue, DISPLAY);					
					JsonObject.put(element, DEFAULT_VALUE, JsonObject.toString(defaultValue));
				} else {
					// The display text is the kept items' display values joined by the locale's
					// multi-value delimiter and wrapped in double quotes. For example, two items A
					// and B with ',' give "A,B" with the quotes included.
					StringBuilder displayBuffer = new StringBuilder("\"");
					if (JsonArray.length(array) == 1) {
						displayBuffer.append((String) JsonObject.get(JsonArray.get(array, 0), DISPLAY));
					} else if (JsonArray.length(array) > 1) {
						char delimiter = I18nUtils.getUiMultipleValuesDelimiter(serviceContext.getLocale());
						for (int i=0; i<JsonArray.length(array)-1; i++) {
							displayBuffer.append((String) JsonObject.get(JsonArray.get(array, i), DISPLAY));
							displayBuffer.append(delimiter);
						}					
						displayBuffer.append((String) JsonObject.get(JsonArray.get(array, JsonArray.length(array)-1), DISPLAY));
					}
					displayBuffer.append("\"");
					JsonObject.put(defaultValue, DISPLAY, displayBuffer.toString());					
					// This branch stores defaultValue.toString(), while the empty branch stores
					// JsonObject.toString(defaultValue).
					JsonObject.put(element, DEFAULT_VALUE, defaultValue.toString());					
				}
			} catch(Exception nsee) {}  // eat this, it just means we're trying to do operations on something that isn't a user
		}
	}

	/**
	 *  Add index information to saveAs.propertyIndex.
	 *  
	 * @param fe form element
	 * @param paramDatatypeIdsMap params datatype ids map
	 * @param ts type service
	 * @throws InvalidTypeException if saveAs.propertyIndex does not resolve to a valid nested property path
	 * @throws InvalidPropertyException if saveAs.propertyIndex fails property validations
	 */
	public static void populateSaveAsNestedPropertyIndexes(FormElement fe, Map paramDatatypeIdsMap,
			TypeService ts) throws InvalidTypeException, InvalidPropertyException {
		String feExtraField = fe.getExtra();
		Object jsonExtraField;
		try {
			// A parse failure is rethrown as IllegalStateException that names the form element; fe
			// is left unchanged in that case.
			jsonExtraField = FormElementBinder.safeNewJsonObject(feExtraField);	
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException("Cannot parse JSON representation of " + fe, e);
		}
		
		Object jsonSaveAs = getSaveAsProperty(jsonExtraField);
		populateSaveAsNestedPropertyIndexes(jsonSaveAs, paramDatatypeIdsMap, ts);
		
		// The extra field is always re-serialized, even when saveAs is absent and nothing was
		// changed.
		fe.setExtra(JsonObject.toString(jsonExtraField));
	}
	
	private static void populateSaveAsNestedPropertyIndexes(Object jsonSaveAs, Map paramDatatypeIdsMap,
			TypeService ts) throws InvalidTypeException, InvalidPropertyException {

		if (JsonObject.isNull(jsonSaveAs)) {
			return;
		}
		
		String saveAsParamName = (String) JsonObject.get(jsonSaveAs, PROP_SAVEAS_PARAM_NAME);
		// The datatype id is looked up by param name; the map is expected to hold Long values.
		Long saveAsDatatypeId = (Long) paramDatatypeIdsMap.get(saveAsParamName);
		
		if (!JsonObject.has(jsonSaveAs, PROP_SAVEAS_NESTED_PROPERTIES)){
			// nothing to do if indexes have not been set
			return;
		}
		
		Object jsonPropertyIndex = JsonObject.getJsonArray(jsonSaveAs, PROP_SAVEAS_NESTED_PROPERTIES);
		
		if (jsonPropertyIndex == null || JsonArray.length(jsonPropertyIndex) == 0) {
			// nothing to do
			return;
		}
		
		int numPropertyIndexes = JsonArray.length(jsonPropertyIndex);
		String[] propertyNames = new String[numPropertyIndexes];
		for (int i = 0; i < numPropertyIndexes; i++) {
			Object jsonPi = JsonArray.get(jsonPropertyIndex, i);
			propertyNames[i] = (String) JsonObject.get(jsonPi, PROP_SAVEAS_NESTED_PROPERTIES_NAME);
		}

		// The returned indexes are expected to line up one-to-one with propertyNames, so index i
		// is written back to entry i of the propertyIndex array.
		int[] propertyIndexes = DatatypeUtils.getNestedPropertyIndexes(saveAsDatatypeId, propertyNames, ts);
		
		for (int i = 0; i < numPropertyIndexes; i++) {
			Object jsonPi = JsonArray.get(jsonPropertyIndex, i);
			JsonObject.put(jsonPi, PROP_SAVEAS_NESTED_PROPERTIES_INDEX, propertyIndexes[i]);
		}
	}

}
