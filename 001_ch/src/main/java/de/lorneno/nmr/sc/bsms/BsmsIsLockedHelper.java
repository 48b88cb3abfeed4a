/*
 * Marshals BsmsIsLocked exceptions to and from CORBA streams and Any values, and builds their
 * exception TypeCode. read and write handle the repository ID string followed by the four fields
 * in a fixed order. When OpenORB's Any class is loadable, extract prefers a Holder stored in the
 * Any and caches a freshly read one back into it.
 */
package de.lorneno.nmr.sc.bsms;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public class BsmsIsLockedHelper
{
  /**
   * Fixed at class load. It keeps extract from touching OpenORB's Any type unless the context
   * class loader could load that class.
   */
  private static final boolean HAS_OPENORB;

  static
  {
    // check whether the OpenORB classes can be loaded in this VM
    boolean hasOpenORB = false;
    try {
      Thread.currentThread().getContextClassLoader().loadClass("org.openorb.CORBA.Any");
      hasOpenORB = true;
    } catch (ClassNotFoundException cnfe) {
    }

    HAS_OPENORB = hasOpenORB;
  }

  public static void insert (Any a, BsmsIsLocked that)
  {
    // Stores a Holder wrapping the exception object, which the OpenORB branch of extract can hand
    // back directly.
    a.insert_Streamable(new BsmsIsLockedHolder (that));
  }

  public static BsmsIsLocked extract (Any a)
  {
    if (!a.type().equal(type()))
      throw new MARSHAL();
    /**
     * For OpenORB's Any: if a streamable of the holder type was inserted, its
     * value is returned directly
     */
    if (HAS_OPENORB && a instanceof org.openorb.CORBA.Any) {

      org.openorb.CORBA.Any any = (org.openorb.CORBA.Any) a;

      try {
        Streamable s = any.extract_Streamable();

        if (s instanceof BsmsIsLockedHolder) {
          return ((BsmsIsLockedHolder)(s)).value;
        }

      } catch (BAD_INV_ORDER bad) {
        // ignore and use classical mappings
      }

      // When no Holder was stored, or extract_Streamable threw BAD_INV_ORDER, the value is decoded
      // from the Any's stream. It is then written back as a Holder so a later extract skips
      // decoding.
      BsmsIsLockedHolder h = new BsmsIsLockedHolder (read (a.create_input_stream ()));
      a.insert_Streamable (h);
      return h.value;
    }
    /** classical CORBA way */
    return read(a.create_input_stream());
  }

  private static TypeCode _tc = null;
  private static boolean _working = false;
  public static TypeCode type ()
  {
    if (_tc == null) {
      synchronized (TypeCode.class) {
        // Rechecked under the lock so that a thread that waited for the lock does not build the
        // TypeCode a second time.
        if (_tc != null)
          return _tc;

        // A call that re-enters type() while the TypeCode is still being built gets a recursive
        // TypeCode for this ID instead of recursing endlessly.
        if (_working)
          return ORB.init().create_recursive_tc(_id);

        _working = true;

        ORB orb = ORB.init ();
        StructMember[] _members = new StructMember[4];

        _members[0] = new StructMember ();
        _members[0].name = "keyOwner";
        _members[0].type = orb.get_primitive_tc(TCKind.tk_string);
      
        _members[1] = new StructMember ();
        _members[1].name = "lockDuration";
        _members[1].type = orb.get_primitive_tc(TCKind.tk_long);
      
        _members[2] = new StructMember ();
        _members[2].name = "parId";
        _members[2].type = orb.get_primitive_tc(TCKind.tk_string);
      
        _members[3] = new StructMember ();
        _members[3].name = "parGroup";
        _members[3].type = orb.get_primitive_tc(TCKind.tk_string);
      
        // The member order here must match the field order used by read and write.
        _tc = orb.create_exception_tc (BsmsIsLockedHelper.id (), "BsmsIsLocked", _members);
        _working = false;
      }
    }
    return _tc;
  }

  public static String id ()
  {
    return _id;
  }

  private static final String _id = "IDL:sc.nmr.lorneno.de/bsms/BsmsIsLocked:1.0";

  public static BsmsIsLocked read (InputStream istream)
  {
    // Expects the repository ID string before the fields, the same layout write produces. A
    // different ID raises MARSHAL.
    BsmsIsLocked new_one = new BsmsIsLocked ();

    // read and check the repository ID
    if (!istream.read_string().equals(id()))
      throw new MARSHAL();

    new_one.keyOwner = istream.read_string ();
    new_one.lockDuration = istream.read_long ();
    new_one.parId = istream.read_string ();
    new_one.parGroup = istream.read_string ();

    return new_one;
  }

  public static void write (OutputStream ostream, BsmsIsLocked value)
  {
    // write the repository ID
    ostream.write_string(id());

    ostream.write_string (value.keyOwner);
    ostream.write_long (value.lockDuration);
    ostream.write_string (value.parId);
    ostream.write_string (value.parGroup);
  }

}
