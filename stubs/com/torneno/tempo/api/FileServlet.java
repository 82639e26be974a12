// Part of the platform stand-in (stubs/): the file servlet's upload exceptions.
package com.torneno.tempo.api;

public class FileServlet {

  public static class MaxSizeExceededException extends Exception {

    private final int maxSize;

    public MaxSizeExceededException(int maxSize) {
      super("The file is larger than " + maxSize + " bytes");
      this.maxSize = maxSize;
    }

    public int getMaxSize() {
      return maxSize;
    }
  }

  public static class NoKcIdException extends Exception {

    public NoKcIdException() {
      super("No temporary documents knowledge center is configured");
    }
  }
}
