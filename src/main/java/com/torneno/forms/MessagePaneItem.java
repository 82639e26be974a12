package com.torneno.forms;

/**
 * A message for the client's message pane: its type (such as "warning"), the key of the form element
 * it is about, and its text.
 */
public class MessagePaneItem
{
  /**
   * All three are set once by the constructor; an item never changes after it is built.
   */
  private final String type;
  private final String key;
  private final String message;

  public MessagePaneItem(String type, String key, String message)
  {
    this.type = type;
    this.key = key;
    this.message = message;
  }

  public String getType()
  {
    return type;
  }

  public String getKey()
  {
    return key;
  }

  public String getMessage()
  {
    return message;
  }
}
