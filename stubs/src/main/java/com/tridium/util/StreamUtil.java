/*
 * Stand-in for the host framework: reads a stream as UTF-8 text.
 */
package com.tridium.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamUtil
{
  public static String readFully(InputStream in)
    throws IOException
  {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }
}
