/*
 * User exception holding a parameter group string and a statement string. Its UserException
 * message is the repository ID, followed by a space and the reason when the three-argument
 * constructor is used.
 */
package de.lorneno.nmr.sc.bsms;

import org.omg.CORBA.UserException;

public final class BsmsParGrpNotAvailable extends UserException
{
  public String parGroup = null;
  public String statement = null;

  public BsmsParGrpNotAvailable ()
  {
    super(BsmsParGrpNotAvailableHelper.id());
  } // ctor

  public BsmsParGrpNotAvailable (String _parGroup, String _statement)
  {
    super(BsmsParGrpNotAvailableHelper.id());
    parGroup = _parGroup;
    statement = _statement;
  } // ctor


  public BsmsParGrpNotAvailable (String $reason, String _parGroup, String _statement)
  {
    super(BsmsParGrpNotAvailableHelper.id() + " " + $reason);
    parGroup = _parGroup;
    statement = _statement;
  } // ctor

} // class BsmsParGrpNotAvailable
