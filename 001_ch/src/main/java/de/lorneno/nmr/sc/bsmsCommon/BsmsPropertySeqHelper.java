/*
 * Marshals an array of BsmsProperty as BsmsPropertySeq, an unbounded sequence aliased under its
 * own repository id. write sends the element count as an unsigned long and then each property
 * through BsmsPropertyHelper; read allocates an array of that count and fills it in the same
 * order. insert and extract carry the array in an Any, with the OpenORB holder caching used by the
 * other helpers.
 */
package de.lorneno.nmr.sc.bsmsCommon;

/**
 * The BsmsPropertySeq is a sequence of BsmsProperties.
 */
public class BsmsPropertySeqHelper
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

    public static void insert(org.omg.CORBA.Any a, BsmsProperty[] t)
    {
        a.insert_Streamable(new BsmsPropertySeqHolder(t));
    }

    public static BsmsProperty[] extract(org.omg.CORBA.Any a)
    {
        if ( !a.type().equal(type()) )
             throw new org.omg.CORBA.MARSHAL();
        if (HAS_OPENORB && a instanceof org.openorb.CORBA.Any)
        {
            org.openorb.CORBA.Any o = (org.openorb.CORBA.Any)a;
            try
            {
                org.omg.CORBA.portable.Streamable s = o.extract_Streamable();
                if (s instanceof BsmsPropertySeqHolder)
                    return ((BsmsPropertySeqHolder)s).value;
            }
            catch (org.omg.CORBA.BAD_INV_ORDER ex)
            {}
            BsmsPropertySeqHolder h = new BsmsPropertySeqHolder(read(a.create_input_stream()));
            o.insert_Streamable(h);
            return h.value;
        }
        return read(a.create_input_stream());
    }

    private static org.omg.CORBA.TypeCode _tc = null;
    public static org.omg.CORBA.TypeCode type() 
    {
        if (_tc == null)
        {
            org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
            // Because the element TypeCode comes from BsmsPropertyHelper.type(), the first call
            // here may also build the property and value TypeCodes.
            _tc = orb.create_alias_tc(id(),"BsmsPropertySeq", 
                orb.create_sequence_tc(0,de.lorneno.nmr.sc.bsmsCommon.BsmsPropertyHelper.type()
                        ));
        }
        return _tc;
    }

    private final static String _id = "IDL:sc.nmr.lorneno.de/bsmsCommon/BsmsPropertySeq:1.0";
    public static String id()
    {
        return _id;
    }

    public static BsmsProperty[] read(org.omg.CORBA.portable.InputStream _is) 
    {
         // A stream with count 2 yields a two-element array read as two parId/value pairs, and
         // count 0 yields an empty array.
         int _l1 = _is.read_ulong();
         BsmsProperty[] _new = new BsmsProperty[_l1];
         for (int _i1 = 0; _i1 < _new.length; ++_i1)
             _new[_i1] = de.lorneno.nmr.sc.bsmsCommon.BsmsPropertyHelper.read(_is);
         return _new;
    }

    public static void write(org.omg.CORBA.portable.OutputStream _os, BsmsProperty[] value) 
    {
        _os.write_ulong(value.length);
        // Each element is passed to BsmsPropertyHelper.write, which reads its fields, so no
        // element may be null.
        for (int _i1 = 0; _i1 < value.length; ++_i1)
            de.lorneno.nmr.sc.bsmsCommon.BsmsPropertyHelper.write(_os, value[_i1]);
    }

}
