/*
 * User exception carrying the lock details: owner, duration, parameter ID and parameter group.
 * Each constructor passes the repository ID to UserException as the message, with an optional
 * reason appended after a space.
 */
package de.lorneno.nmr.sc.bsms;

import org.omg.CORBA.UserException;

public final class BsmsIsLocked extends UserException
{
  public String keyOwner = null;
  public int lockDuration = (int)0;
  public String parId = null;
  public String parGroup = null;

  public BsmsIsLocked ()
  {
    super(BsmsIsLockedHelper.id());
  } // ctor

  public BsmsIsLocked (String _keyOwner, int _lockDuration, String _parId, String _parGroup)
  {
    super(BsmsIsLockedHelper.id());
    keyOwner = _keyOwner;
    lockDuration = _lockDuration;
    parId = _parId;
    parGroup = _parGroup;
  } // ctor


  public BsmsIsLocked (String $reason, String _keyOwner, int _lockDuration, String _parId, String _parGroup)
  {
    // For example, a reason of "busy" gives the ID followed by " busy".
    super(BsmsIsLockedHelper.id() + " " + $reason);
    keyOwner = _keyOwner;
    lockDuration = _lockDuration;
    parId = _parId;
    parGroup = _parGroup;
  } // ctor

} // class BsmsIsLocked
