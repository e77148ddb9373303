package com.caltarex.uaprof;

/**
 * Exception dedicated to UAProf processing
 */
public class ProfileException extends UAProfException
{
  /**
   * Constructor with a problem message.
   * 
   * @param msg
   *          the problem description
   */
  public ProfileException(String msg)
  {
    super(msg);
  }

  /**
   * Constructor with a problem message encapsulating a throwable.
   * 
   * @param msg
   *          the problem description.
   * @param th
   *          a Throwable.
   */
  public ProfileException(String msg, Throwable th)
  {
    super(msg, th);
  }
}
