/*
 * Stand-in for the host framework: a file holding text.
 */
package javax.baja.file.types.text;

import javax.baja.file.BIFile;

public interface BITextFile
  extends BIFile
{
}
