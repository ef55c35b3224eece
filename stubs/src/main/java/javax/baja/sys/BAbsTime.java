/*
 * Stand-in for the host framework: a point in time in milliseconds.
 */
package javax.baja.sys;

public final class BAbsTime
{
  public static BAbsTime make(long millis)
  {
    return new BAbsTime(millis);
  }

  public static BAbsTime now()
  {
    return new BAbsTime(System.currentTimeMillis());
  }

  private BAbsTime(long millis)
  {
    this.millis = millis;
  }

  public long getMillis()
  {
    return millis;
  }

  private final long millis;
}
