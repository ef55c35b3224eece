/*
 * Stand-in for the host framework: the base class of its objects.
 */
package javax.baja.sys;

public abstract class BObject
{
}
