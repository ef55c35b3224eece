/*
 * Stand-in for the host framework: a gzipped file; getGzippedMimeType is the type of its content.
 */
package com.tridium.file.types.gzip;

import javax.baja.file.BIFile;

public interface BIGzipFile
  extends BIFile
{
  String getGzippedMimeType();
}
