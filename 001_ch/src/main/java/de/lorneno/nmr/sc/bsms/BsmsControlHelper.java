/*
 * Converts BsmsControl object references to and from CORBA Any values and marshalling streams, and
 * narrows plain CORBA references to BsmsControl. Every path shares the lazily built interface
 * TypeCode and the repository ID. A reference that is not already a BsmsControl is wrapped in a
 * new _BsmsControlStub that reuses the original delegate.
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

public class BsmsControlHelper
{
  public static void insert (Any a, BsmsControl that)
  {
    a.insert_Object (that, type ());
  }

  public static BsmsControl extract (Any a)
  {
    // An Any of a different type is rejected before extraction, and a BAD_PARAM from narrow is
    // reported as MARSHAL as well.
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
    // The TypeCode is built on the first call from the default singleton ORB and cached for later
    // calls.
    if (_tc == null)
    {
      ORB orb = ORB.init ();
      _tc = orb.create_interface_tc (BsmsControlHelper.id (), "BsmsControl");
    }
    return _tc;
  }

  public static String id ()
  {
    return _id;
  }

  private static final String _id = "IDL:sc.nmr.lorneno.de/bsms/BsmsControl:1.0";

  public static BsmsControl read (InputStream istream)
  {
    return (BsmsControl)istream.read_Object (_BsmsControlStub.class);
  }

  public static void write (OutputStream ostream, BsmsControl value)
  {
    ostream.write_Object( (ObjectImpl)value);
  }

  /**
   * Returns null for null and the object itself if it already implements BsmsControl. Otherwise it
   * asks the object through _is_a whether it supports the repository ID and throws BAD_PARAM if it
   * does not.
   */
  public static BsmsControl narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof BsmsControl)
      return (BsmsControl)obj;
    else if (!obj._is_a (id ()))
      throw new BAD_PARAM ();
    else
    {
      _BsmsControlStub stub = new _BsmsControlStub ();
      stub._set_delegate(((ObjectImpl)obj)._get_delegate ());
      return stub;
    }
  }

  /**
   * Same as narrow but without the _is_a query, so any other reference is wrapped in a stub
   * unchecked.
   */
  public static BsmsControl unchecked_narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof BsmsControl)
      return (BsmsControl)obj;
    else
    {
      _BsmsControlStub stub = new _BsmsControlStub ();
      stub._set_delegate(((ObjectImpl)obj)._get_delegate ());
      return stub;
    }
  }

}
