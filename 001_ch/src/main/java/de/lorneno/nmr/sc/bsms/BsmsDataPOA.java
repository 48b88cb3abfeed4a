/*
 * Server-side skeleton for BsmsData. _invoke maps the operation name to one of two private
 * handlers. Each handler unmarshals the request, calls the subclass's bsmsReadVal or bsmsWriteVal,
 * and marshals either the reply or a SystemFailure exception reply.
 */
package de.lorneno.nmr.sc.bsms;

import de.lorneno.nmr.sc.bsms.BsmsDataPackage.SystemFailure;
import de.lorneno.nmr.sc.bsms.BsmsDataPackage.SystemFailureHelper;
import de.lorneno.nmr.sc.bsms.BsmsDataPackage.shortSeqHelper;
import de.lorneno.nmr.sc.bsms.BsmsDataPackage.shortSeqHolder;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class BsmsDataPOA extends Servant
 implements BsmsDataOperations, InvokeHandler
{

  public BsmsData _this() 
  {
    return BsmsDataHelper.narrow(
    super._this_object());
  }

  public BsmsData _this(ORB orb) 
  {
    return BsmsDataHelper.narrow(
    super._this_object(orb));
  }

  /**
   * The same repository ID as BsmsDataHelper.id(), returned by _all_interfaces regardless of POA
   * or object ID.
   */
  private static String[] __ids = {
    "IDL:sc.nmr.lorneno.de/bsms/BsmsData:1.0"};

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
    // Any other operation name is rejected with BAD_OPERATION carrying that name.
    if ($method.equals ("bsmsReadVal"))
      return _invoke_bsmsReadVal (in, $rh);
    if ($method.equals ("bsmsWriteVal"))
      return _invoke_bsmsWriteVal (in, $rh);
    throw new BAD_OPERATION ($method);
  } // _invoke

  /**
   * bsmsReadVal returns its result through a shortSeqHolder out parameter. The holder's value is
   * written as a short sequence only when no SystemFailure was thrown.
   */
  private OutputStream _invoke_bsmsReadVal (InputStream in, ResponseHandler $rh)
  {
    String arg0_in = in.read_string ();
    shortSeqHolder arg1_out = new shortSeqHolder ();
    OutputStream out;
    try {
      this.bsmsReadVal (arg0_in, arg1_out);
      out = $rh.createReply();
      shortSeqHelper.write (out,arg1_out.value);
    } catch (SystemFailure $ex) {
      out = $rh.createExceptionReply ();
      SystemFailureHelper.write (out,$ex);
    }
    return out;
  }

  /**
   * Reads a string and then a short sequence, in the order the client marshals them. Success
   * produces an empty reply.
   */
  private OutputStream _invoke_bsmsWriteVal (InputStream in, ResponseHandler $rh)
  {
    String arg0_in = in.read_string ();
    short arg1_in[] = shortSeqHelper.read (in);
    OutputStream out;
    try {
      this.bsmsWriteVal (arg0_in, arg1_in);
      out = $rh.createReply();
    } catch (SystemFailure $ex) {
      out = $rh.createExceptionReply ();
      SystemFailureHelper.write (out,$ex);
    }
    return out;
  }

} // class BsmsDataPOA
