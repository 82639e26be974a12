package com.torneno.forms.export;

import com.torneno.forms.MessagePaneItem;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An object that will capture the result of the whole form import process. This way we
 * don't have to draw up method calls to return explicitly named objects that
 * may or may never exist as others are needed. We also won't have to draw changes
 * to methods signatures when new objects come and go during the import process.
 *
 */

public class FormImportResult
{
  private Object jsonForm;

  private Object newParams;

  private MessagePaneItem[] importMessages;

  public FormImportResult()
  {
    //NOOP
  }

  public FormImportResult(Object jsonForm)
  {
    this.jsonForm = jsonForm;
  }

  public FormImportResult(Object jsonForm, Object newParams, MessagePaneItem[] importMessages)
  {
    this.jsonForm = jsonForm;
    this.newParams = newParams;
    this.importMessages = importMessages;
  }

  public Object getJsonForm()
  {
    return jsonForm;
  }

  public void setJsonForm(Object jsonForm)
  {
    this.jsonForm = jsonForm;
  }

  public Object getNewParams()
  {
    return newParams;
  }

  public void setNewParams(Object newParams)
  {
    this.newParams = newParams;
  }

  public MessagePaneItem[] getImportMessages()
  {
    return importMessages;
  }

  public void setImportMessages(MessagePaneItem[] messages)
  {
    this.importMessages = messages;
  }

  @Override
  public String toString()
  {
    // Short prefix style prints the class name without a package, followed by the three fields.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("jsonForm", jsonForm).append(
        "newParams", newParams).append("importMessages", importMessages).toString();
  }
}
