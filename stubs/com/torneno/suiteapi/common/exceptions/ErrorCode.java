// Part of the platform stand-in (stubs/): error codes and their messages.
package com.torneno.suiteapi.common.exceptions;

public enum ErrorCode {
  INLINE_FILE_UPLOAD_NO_TEMP_DOCS_KC_PRIVILEGES("You do not have the privileges to upload documents."),
  INLINE_FILE_UPLOAD_MAX_SIZE_EXCEEDED("The file is larger than the maximum upload size of {0}."),
  INLINE_FILE_UPLOAD_NO_TEMP_DOCS_KC("No knowledge center for temporary documents is configured ({0})."),
  INLINE_FILE_UPLOAD_FAILED("The file could not be uploaded.");

  private final String pattern;

  ErrorCode(String pattern) {
    this.pattern = pattern;
  }

  public String getMessage(LocaleFormatter formatter, Object... params) {
    return formatter.format(pattern, params);
  }
}
