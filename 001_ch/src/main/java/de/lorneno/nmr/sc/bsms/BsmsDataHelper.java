/*
 * Moves BsmsData object references in and out of CORBA Any values and marshalling streams, and
 * narrows generic references to BsmsData. All entry points share one cached interface TypeCode and
 * the repository ID in _id. A reference that is not already a BsmsData gets a new _BsmsDataStub
 * sharing its delegate.
 */
package de.lorneno.nmr.sc.bsms;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

public class BsmsDataHelper
{
  public static void insert (Any a, BsmsData that)
  {
    a.insert_Object (that, type ());
  }

  public static BsmsData extract (Any a)
  {
    // A type mismatch is reported as MARSHAL before extraction, and a BAD_PARAM from narrow is
    // rethrown as MARSHAL with its message.
    if (!a.type ().equal (type ()))
      throw new MARSHAL ();
    try
    {
      return narrow (a.extract_Object ());
    }
    catch (BAD_PARAM e)
    {
      throw new MARSHAL (e.getMessage ());
    }
  }

  private static TypeCode _tc = null;
  public static TypeCode type ()
  {
    // Created lazily from the singleton ORB on the first call and kept for all later calls.
    if (_tc == null)
    {
      ORB orb = ORB.init ();
      _tc = orb.create_interface_tc (BsmsDataHelper.id (), "BsmsData");
    }
    return _tc;
  }

  public static String id ()
  {
    return _id;
  }

  private static final String _id = "IDL:sc.nmr.lorneno.de/bsms/BsmsData:1.0";

  public static BsmsData read (InputStream istream)
  {
    return (BsmsData)istream.read_Object (_BsmsDataStub.class);
  }

  public static void write (OutputStream ostream, BsmsData value)
  {
    ostream.write_Object( (ObjectImpl)value);
  }

  /**
   * null maps to null and a local BsmsData is returned as is. Otherwise _is_a checks the ID and
   * throws BAD_PARAM on a mismatch.
   */
  public static BsmsData narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof BsmsData)
      return (BsmsData)obj;
    else if (!obj._is_a (id ()))
      throw new BAD_PARAM ();
    else
    {
      _BsmsDataStub stub = new _BsmsDataStub ();
      stub._set_delegate(((ObjectImpl)obj)._get_delegate ());
      return stub;
    }
  }

  public static BsmsData unchecked_narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof BsmsData)
      return (BsmsData)obj;
    else
    {
      _BsmsDataStub stub = new _BsmsDataStub ();
      stub._set_delegate(((ObjectImpl)obj)._get_delegate ());
      return stub;
    }
  }

}
