/*
 * Stand-in for the host framework: a service that Sys looks up by type.
 */
package javax.baja.sys;

public interface BIService
{
}
