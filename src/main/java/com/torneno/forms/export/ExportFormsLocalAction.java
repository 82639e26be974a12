package com.torneno.forms.export;

import com.torneno.common.struts.BaseViewAction;
import com.torneno.process.common.presentation.JSONSerializerUtil;
import com.torneno.process.design.validation.Errors;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Class handles requests to export a Form to the designer as an AFF download.
 */
public class ExportFormsLocalAction extends BaseViewAction
{
  private static final Logger LOG = Logger.getLogger(ExportFormsLocalAction.class);

  private static final String FORM_CONTENT = "formContent";

  private static final String PARAM_KEY_MODELER_PARAMS = "modelerParams";

  private static final String FORM_NAME = "formName";

  private static final String AFF_EXTENSION = ".aff";

  private static final String DEFAULT_FILE_NAME = "exportForm" + AFF_EXTENSION;

  private static final String EMPTY = "";

  private static final String APPLICATION_AFF = "application/aff";

  /**
   * Exports the Canonical Form via the JSON request object to the caller.
   *
   * @param mapping Struts mapping for this request
   * @param form Optional, form bean for this request
   * @param req HTTP Request
   * @param res HTTP Response
   * @return <code>ActionForward</code>.
   */
  public ActionForward main(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
  {
    Errors errors = new Errors();
    try
    {
      ServiceContext sc = WebServiceContextFactory.getServiceContext(req);
      String formContent = req.getParameter(FORM_CONTENT);
      JSONObject jsonForm = new JSONObject(formContent);

      String paramsJsonStr = req.getParameter(PARAM_KEY_MODELER_PARAMS);
      NamedTypedValue[] params =
        (NamedTypedValue[])JSONSerializerUtil.unmarshall(paramsJsonStr, NamedTypedValue[].class, sc);

      String formName = req.getParameter(FORM_NAME);
      // Only the raw parameter is checked for the leading "=", before stripping; a null formName
      // throws and lands in the generic error.
      if (formName.startsWith("="))
      {
        // If this is a defined value label (which begin with =) then use the
        // default file name.
        formName = DEFAULT_FILE_NAME;
      }
      else
      {
        // Strip illegal characters and force the correct extension.
        formName = stripBadCharacters(formName);
        // A name made only of stripped characters, such as "???", falls back to the default name.
        if (StringUtils.isEmpty(formName))
        {
          formName = DEFAULT_FILE_NAME;
        }
        else if (!formName.endsWith(AFF_EXTENSION))
        {
          formName = formName + AFF_EXTENSION;
        }
      }

      String formExportStr = FormsExporterImporter.exportForm(jsonForm, params, sc);
      downloadToDesigner(formExportStr, formName, req, res);
    }
    catch (IOException ioe)
    {
      // IOException must be caught before Exception so write failures get their own error code.
      LOG.error(ioe, ioe);
      // Errors while writing out export AFF
      errors.addError(new com.torneno.process.design.validation.Error(64));
    }
    catch (Exception e)
    {
      LOG.error(e, e);
      // Any other errors encountered
      errors.addError(new com.torneno.process.design.validation.Error(65));
    }

    // Reached only on failure; on success the response has already been written, so null means no
    // forward.
    if (errors.getNumberOfErrors() > 0)
    {
      try
      {
        ServiceContext sc = WebServiceContextFactory.getServiceContext(req);
        req.setAttribute("exportErrors", JSONSerializerUtil.marshall(errors, sc));
        return mapping.findForward("error");
      }
      catch (Exception e)
      {
        LOG.error(e, e);
        return null;
      }
    }
    return null;
  }

  /**
   * A generic downloadToDesigner utility that writes text to the response.
   *
   * @param formContent Text to download.
   * @param fileName File name to use when downloading.
   * @param req HTTP Servlet request associated with the download.
   * @param res HTTP Servlet response associated with the download.
   * @throws IOException Thrown if there was an error during the I/O
   */
  private void downloadToDesigner(String formContent, String fileName, HttpServletRequest req,
      HttpServletResponse res) throws IOException, Exception
  {
    // Nothing can be written once headers are committed, so the export is silently skipped.
    if (res == null || res.isCommitted())
    {
      return;
    }

    ServletOutputStream sos = null;
    BufferedInputStream bis = null;
    InputStream is = null;
    try
    {
      if (StringUtils.isEmpty(formContent))
      {
        formContent = EMPTY;
      }

      byte[] textBytes = formContent.getBytes("UTF-8");
      is = new ByteArrayInputStream(textBytes);
      bis = new BufferedInputStream(is);

      res.setContentType(APPLICATION_AFF);
      // Length is the UTF-8 byte count, not the character count, so multibyte text is not
      // truncated.
      res.setContentLength(textBytes.length);

      // Clear any cache-related headers that are already set.
      if (res.containsHeader("Cache-Control"))
      {
        res.setHeader("Cache-Control", "");
      }
      if (res.containsHeader("Pragma"))
      {
        res.setHeader("Pragma", "");
      }
      // Set the Content-Disposition header to attachment so that a Save As dialog pops up
      res.addHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");

      int len = 0;
      sos = res.getOutputStream();
      // Copies in 32 KB chunks; read returns -1 at end of content.
      byte[] buf = new byte[32768];
      while ((len = bis.read(buf, 0, buf.length)) != -1)
      {
        try
        {
          sos.write(buf, 0, len);
        }
        catch (IOException ioe)
        {
          LOG.info(ioe, ioe);
          throw ioe;
        }
      }
    }
    catch (IOException ioe)
    {
      LOG.info(ioe, ioe);
      throw ioe;
    }
    finally
    {
      if (sos != null)
      {
        try
        {
          sos.flush();
          sos.close();
        }
        catch (Exception ex)
        {
          LOG.warn(ex, ex);
          // A failure closing the output is rethrown, so bis is not closed in that case.
          throw ex;
        }
      }
      if (bis != null)
      {
        bis.close();
      }
    }
  }

  /**
   * Returns a string with any invalid filename characters stripped
   *
   * @param str String to clean up
   * @return Cleaned up String
   */
  private String stripBadCharacters(String str)
  {
    // Null passes through, which the caller then treats as empty.
    if (str == null)
    {
      return str;
    }

    int numChars = str.length();
    StringBuilder sb = new StringBuilder(numChars);
    for (int i = 0; i < numChars; i++)
    {
      char ch = str.charAt(i);
      // Removes quotes, slashes, colon, pipe, question mark, angle brackets, asterisk and line
      // breaks; other characters are kept.
      if ("\"\\/:|?'<>*\r\n".indexOf(ch) == -1)
      {
        sb.append(ch);
      }
    }
    return sb.toString();
  }
}
