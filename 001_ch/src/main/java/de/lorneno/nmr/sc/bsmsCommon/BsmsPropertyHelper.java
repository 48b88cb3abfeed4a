/*
 * Marshals BsmsProperty, a struct pairing a parId string with a value handled by
 * BsmsValueTypeHelper. Unlike the exception helpers, its wire form has no leading repository id,
 * just parId and then the value, and read must consume them in that order. insert and extract move
 * a property through an Any, reusing a cached holder under OpenORB; type() builds the struct
 * TypeCode once and nests the value's TypeCode inside it.
 */
package de.lorneno.nmr.sc.bsmsCommon;

public class BsmsPropertyHelper
{
    private static final boolean HAS_OPENORB;
    static
    {
        boolean x = false;
        try
        {
            Thread.currentThread().getContextClassLoader().loadClass("org.openorb.CORBA.Any");
            x = true;
        }
        catch (ClassNotFoundException ex){}
        HAS_OPENORB = x;
    }

    public static void insert(org.omg.CORBA.Any a, BsmsProperty t)
    {
        a.insert_Streamable(new BsmsPropertyHolder(t));
    }

    public static BsmsProperty extract(org.omg.CORBA.Any a)
    {
        if ( !a.type().equal(type()) )
             throw new org.omg.CORBA.MARSHAL();
        if (HAS_OPENORB && a instanceof org.openorb.CORBA.Any)
        {
            org.openorb.CORBA.Any o = (org.openorb.CORBA.Any)a;
            try
            {
                org.omg.CORBA.portable.Streamable s = o.extract_Streamable();
                if (s instanceof BsmsPropertyHolder)
                    return ((BsmsPropertyHolder)s).value;
            }
            catch (org.omg.CORBA.BAD_INV_ORDER ex)
            {}
            // On a cache miss, the Any's stream is decoded and the result is stored, so the next
            // extract skips decoding.
            BsmsPropertyHolder h = new BsmsPropertyHolder(read(a.create_input_stream()));
            o.insert_Streamable(h);
            return h.value;
        }
        return read(a.create_input_stream());
    }

    private static org.omg.CORBA.TypeCode _tc = null;
    private static boolean _working = false;
    public static org.omg.CORBA.TypeCode type() 
    {
        if (_tc == null)
        {
            synchronized (org.omg.CORBA.TypeCode.class)
            {
                if (_tc != null)
                    return _tc;
                // If building the value's TypeCode calls back into this type(), the recursive
                // TypeCode stops endless recursion; Java monitors are reentrant, so the nested
                // call does not block.
                if (_working)
                    return org.omg.CORBA.ORB.init().create_recursive_tc(id());
                _working = true;
                org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
                org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[2];
                _members[0] = new org.omg.CORBA.StructMember();
                _members[0].name = "parId";
                _members[0].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_string);

                _members[1] = new org.omg.CORBA.StructMember();
                _members[1].name = "value";
                _members[1].type = de.lorneno.nmr.sc.bsmsCommon.BsmsValueTypeHelper.type();
                // Built as a struct rather than an exception, which matches read and write
                // carrying no repository id.
                _tc = orb.create_struct_tc(id(),"BsmsProperty", _members);
                _working = false;
            }
        }
        return _tc;
    }

    private final static String _id = "IDL:sc.nmr.lorneno.de/bsmsCommon/BsmsProperty:1.0";
    public static String id()
    {
        return _id;
    }

    public static BsmsProperty read(org.omg.CORBA.portable.InputStream istream)
    {
        // Fields are filled in wire order; if reading the value fails, the exception propagates
        // and the partial object is dropped.
        BsmsProperty value = new BsmsProperty();
        value.parId = istream.read_string();
        value.value = de.lorneno.nmr.sc.bsmsCommon.BsmsValueTypeHelper.read(istream);
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, BsmsProperty value)
    {
        ostream.write_string(value.parId);
        de.lorneno.nmr.sc.bsmsCommon.BsmsValueTypeHelper.write(ostream, value.value);
    }
}
