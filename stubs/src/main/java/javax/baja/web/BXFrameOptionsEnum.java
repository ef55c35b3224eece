/*
 * Stand-in for the host framework: who may frame the pages; any sends no header.
 */
package javax.baja.web;

public enum BXFrameOptionsEnum
{
  deny,
  sameorigin,
  any
}
