// Part of the platform stand-in (stubs/): the form bean of an uploaded import file.
package com.torneno.process.design.importexport;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class ProcessModelImportForm extends ActionForm {

  private FormFile file;

  public FormFile getFile() {
    return file;
  }

  public void setFile(FormFile file) {
    this.file = file;
  }
}
