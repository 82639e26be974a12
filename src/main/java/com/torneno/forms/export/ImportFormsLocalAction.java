/*
 * Handles a POST that uploads an exported form file and runs it through the forms import checks.
 * The file is read into a string and passed to FormsExporterImporter.importForm, together with the
 * modeler's params JSON and the createparams flag. The resulting FormImportResult is wrapped in a
 * Response, marshalled to JSON and stored under the "response" request attribute. The action then
 * forwards to "success". If anything fails, a Response that carries only an error with code 385 is
 * stored instead.
 */
package com.torneno.forms.export;

import com.torneno.asi.components.common.Decorators;
import com.torneno.common.struts.BaseViewAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.process.common.presentation.JSONSerializerUtil;
import com.torneno.process.common.presentation.Response;
import com.torneno.process.design.importexport.ProcessModelImportForm;
import com.torneno.process.design.validation.Errors;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * A <code>LocalAction</code> for uploading a local form file and parsing it for import.
 */
@SupportedHttpMethods({SupportedHttpMethods.Method.POST})
public class ImportFormsLocalAction extends BaseViewAction {
	
	private static final Logger LOG = Logger.getLogger(ImportFormsLocalAction.class);

	private static final String TASK_FORM = "taskForm";
	private static final String FORM_TYPE = "formType";
	private static final String MODELER_PARAMS = "modelerParams";
	private static final String CREATE_PARAMS = "createparams";

	/** Key used to store the importing process response **/
	private static final String ATTR_KEY_RESPONSE = "response";

	/** {@inheritDoc} */
	@Override
	public ActionForward main(ActionMapping mapping, 
							  ActionForm form, 
							  HttpServletRequest request, 
							  HttpServletResponse response) {

		ServiceContext serviceContext = WebServiceContextFactory.getServiceContext(request);
	
		try {
			ProcessModelImportForm importForm = (ProcessModelImportForm) form;
			// Boolean parsing yields true only for "true" in any letter case, so a missing or
			// other value means params are never created and unmatched Save Into mappings are
			// cleared.
			boolean createParams = (new Boolean(request.getParameter(CREATE_PARAMS)));
			String modelerParams = request.getParameter(MODELER_PARAMS);

			FormFile file = importForm.getFile();
			Reader reader = new InputStreamReader(new BufferedInputStream(file.getInputStream()), "UTF-8");
			StringBuilder buffer = new StringBuilder();
			int value = 0;

            // The file is read as UTF-8, the encoding the export writes.
            try {
                // read() returns one UTF-16 char (0 to 65535) or -1 at end of stream, so the cast
                // keeps every char.
                while ((value = reader.read()) > - 1) {
                    buffer.append((char) value);
                }
            }
            finally {
                // Closing in finally releases the upload stream even when reading throws.
                reader.close();
            }
            String formExportJsonStr = buffer.toString();

            // modelerParams must be parseable JSON, or importForm throws and the error branch
            // runs.
            FormImportResult ir = FormsExporterImporter.importForm(formExportJsonStr, modelerParams, createParams, serviceContext);
						
			Response responseModel = new Response(ir, null, serviceContext);
			request.setAttribute(ATTR_KEY_RESPONSE, JSONSerializerUtil.marshall(responseModel, serviceContext));
		
		}
		catch (Exception e) {
			LOG.error(e.getMessage(), e);
			try {
				Errors errors = new Errors();
				errors.addError(new com.torneno.process.design.validation.Error(385));
				Response responseModel = new Response(null, errors, serviceContext);
				request.setAttribute(ATTR_KEY_RESPONSE, JSONSerializerUtil.marshall(responseModel, serviceContext));
			}
			catch (Exception ee) {
				// If marshalling the error response also fails, it is only logged and no response
				// attribute is set.
				LOG.error(ee,ee);
			}
		}
		
		Decorators.setReplaceContents(request, false);
		return mapping.findForward("success");
	}
}
