/*
 * Stand-in for the host framework: the file space of a zip file.
 */
package javax.baja.file.zip;

import javax.baja.file.BFileSpace;

public abstract class BZipSpace
  extends BFileSpace
{
}
