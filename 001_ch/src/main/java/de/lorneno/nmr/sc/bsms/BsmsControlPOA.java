/*
 * Server-side skeleton for BsmsControl. The ORB calls _invoke with an operation name and the
 * request stream, and _invoke dispatches to a private handler. Each handler reads the arguments in
 * wire order, calls the abstract operation a subclass implements, and writes either a normal reply
 * or a user-exception reply through the ResponseHandler. _this yields the servant's object
 * reference narrowed to BsmsControl.
 */
package de.lorneno.nmr.sc.bsms;

import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsParameterIDSeqHelper;
import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsPropertyExt;
import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsPropertyExtSeqHelper;
import de.lorneno.nmr.sc.bsmsCommon.BsmsProperty;
import de.lorneno.nmr.sc.bsmsCommon.BsmsPropertySeqHelper;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class BsmsControlPOA extends Servant
 implements BsmsControlOperations, InvokeHandler
{

  /**
   * Narrowing through the helper turns the servant's plain object reference into a typed
   * BsmsControl. The overload below obtains it with an explicitly given ORB.
   */
  public BsmsControl _this() 
  {
    return BsmsControlHelper.narrow(
    super._this_object());
  }

  public BsmsControl _this(ORB orb) 
  {
    return BsmsControlHelper.narrow(
    super._this_object(orb));
  }

  /**
   * The same string as BsmsControlHelper.id(); _all_interfaces reports it whatever the POA or
   * object ID.
   */
  private static String[] __ids = {
    "IDL:sc.nmr.lorneno.de/bsms/BsmsControl:1.0"};

  @Override
  public String[] _all_interfaces (POA poa, byte[] objectId)
  {
    return __ids;
  }

  @Override
  public final OutputStream _invoke (String $method,
                                InputStream in,
                                ResponseHandler $rh)
  {
    // Names are compared exactly, one after another. Any name not listed, such as a misspelled
    // operation, raises BAD_OPERATION carrying that name.
    if ($method.equals ("defineParameterGroup"))
      return _invoke_defineParameterGroup (in, $rh);
    if ($method.equals ("getParameters"))
      return _invoke_getParameters (in, $rh);
    if ($method.equals ("isLocked"))
      return _invoke_isLocked (in, $rh);
    if ($method.equals ("lockBsms"))
      return _invoke_lockBsms (in, $rh);
    if ($method.equals ("pushParameters"))
      return _invoke_pushParameters (in, $rh);
    if ($method.equals ("releaseBsms"))
      return _invoke_releaseBsms (in, $rh);
    if ($method.equals ("undefineParameterGroup"))
      return _invoke_undefineParameterGroup (in, $rh);
    if ($method.equals ("unlockBsms"))
      return _invoke_unlockBsms (in, $rh);
    throw new BAD_OPERATION ($method);
  } // _invoke

  /**
   * Reads two strings, then writes the int returned by lockBsms as an unsigned long.
   * BsmsParGrpNotAvailable and BsmsIsLocked become exception replies, and any other exception
   * escapes this method.
   */
  private OutputStream _invoke_lockBsms (InputStream in, ResponseHandler $rh)
  {
    String arg0_in = in.read_string ();
    String arg1_in = in.read_string ();
    OutputStream out;
    try {
      int $result = this.lockBsms (arg0_in, arg1_in);
      // The reply stream is created only after the operation returns, so a thrown user exception
      // never leaves a half-written normal reply.
      out = $rh.createReply();
      out.write_ulong ($result);
    } catch (BsmsParGrpNotAvailable $ex) {
      out = $rh.createExceptionReply ();
      BsmsParGrpNotAvailableHelper.write (out,$ex);
    } catch (BsmsIsLocked $ex) {
      out = $rh.createExceptionReply ();
      BsmsIsLockedHelper.write (out,$ex);
    }
    return out;
  }

  /**
   * The second argument is read as an unsigned long. unlockBsms returns nothing, so a successful
   * reply has no body.
   */
  private OutputStream _invoke_unlockBsms (InputStream in, ResponseHandler $rh)
  {
    String arg0_in = in.read_string ();
    int arg1_in = in.read_ulong ();
    OutputStream out;
    try {
      this.unlockBsms (arg0_in, arg1_in);
      out = $rh.createReply();
    } catch (BsmsParGrpNotAvailable $ex) {
      out = $rh.createExceptionReply ();
      BsmsParGrpNotAvailableHelper.write (out,$ex);
    } catch (BsmsIsLocked $ex) {
      out = $rh.createExceptionReply ();
      BsmsIsLockedHelper.write (out,$ex);
    }
    return out;
  }

  /**
   * isLocked fills the two holders as out parameters. The reply carries the boolean result, then
   * the holder string, then the holder int, in that order.
   */
  private OutputStream _invoke_isLocked (InputStream in, ResponseHandler $rh)
  {
    String arg0_in = in.read_string ();
    StringHolder arg1_out = new StringHolder ();
    IntHolder arg2_out = new IntHolder ();
    OutputStream out;
    try {
      boolean $result = this.isLocked (arg0_in, arg1_out, arg2_out);
      out = $rh.createReply();
      out.write_boolean ($result);
      out.write_string (arg1_out.value);
      out.write_long (arg2_out.value);
    } catch (BsmsParGrpNotAvailable $ex) {
      out = $rh.createExceptionReply ();
      BsmsParGrpNotAvailableHelper.write (out,$ex);
    }
    return out;
  }

  /**
   * Reads no arguments and catches no user exceptions, so a normal reply is empty and anything
   * thrown by releaseBsms escapes.
   */
  private OutputStream _invoke_releaseBsms (InputStream in, ResponseHandler $rh)
  {
    this.releaseBsms ();
    OutputStream out = $rh.createReply();
    return out;
  }

  /**
   * Reads a sequence of parameter ID strings and replies with a BsmsPropertyExt sequence. A
   * BsmsParamNotAvailable becomes an exception reply.
   */
  private OutputStream _invoke_getParameters (InputStream in, ResponseHandler $rh)
  {
    String arg0_in[] = BsmsParameterIDSeqHelper.read (in);
    OutputStream out;
    try {
      BsmsPropertyExt $result[] = this.getParameters (arg0_in);
      out = $rh.createReply();
      BsmsPropertyExtSeqHelper.write (out,$result);
    } catch (BsmsParamNotAvailable $ex) {
      out = $rh.createExceptionReply ();
      BsmsParamNotAvailableHelper.write (out,$ex);
    }
    return out;
  }

  /**
   * Reads an unsigned long, then a BsmsProperty sequence. Either BsmsParamNotAvailable or
   * BsmsIsLocked from pushParameters becomes an exception reply.
   */
  private OutputStream _invoke_pushParameters (InputStream in, ResponseHandler $rh)
  {
    int arg0_in = in.read_ulong ();
    BsmsProperty arg1_in[] = BsmsPropertySeqHelper.read (in);
    OutputStream out;
    try {
      this.pushParameters (arg0_in, arg1_in);
      out = $rh.createReply();
    } catch (BsmsParamNotAvailable $ex) {
      out = $rh.createExceptionReply ();
      BsmsParamNotAvailableHelper.write (out,$ex);
    } catch (BsmsIsLocked $ex) {
      out = $rh.createExceptionReply ();
      BsmsIsLockedHelper.write (out,$ex);
    }
    return out;
  }

  /**
   * Reads a string, then a parameter ID sequence. Each of the two user exceptions is written with
   * its own helper.
   */
  private OutputStream _invoke_defineParameterGroup (InputStream in, ResponseHandler $rh)
  {
    String arg0_in = in.read_string ();
    String arg1_in[] = BsmsParameterIDSeqHelper.read (in);
    OutputStream out;
    try {
      this.defineParameterGroup (arg0_in, arg1_in);
      out = $rh.createReply();
    } catch (BsmsParGrpNotAvailable $ex) {
      out = $rh.createExceptionReply ();
      BsmsParGrpNotAvailableHelper.write (out,$ex);
    } catch (BsmsParamNotAvailable $ex) {
      out = $rh.createExceptionReply ();
      BsmsParamNotAvailableHelper.write (out,$ex);
    }
    return out;
  }

  /**
   * Replies with the BsmsPropertyExt sequence that undefineParameterGroup returns for the given
   * string.
   */
  private OutputStream _invoke_undefineParameterGroup (InputStream in, ResponseHandler $rh)
  {
    String arg0_in = in.read_string ();
    OutputStream out;
    try {
      BsmsPropertyExt $result[] = this.undefineParameterGroup (arg0_in);
      out = $rh.createReply();
      BsmsPropertyExtSeqHelper.write (out,$result);
    } catch (BsmsParGrpNotAvailable $ex) {
      out = $rh.createExceptionReply ();
      BsmsParGrpNotAvailableHelper.write (out,$ex);
    }
    return out;
  }

} // class BsmsControlPOA
