/*
 * Marshals a plain Java short array as the aliased CORBA type shortSeq, an unbounded sequence of
 * 16-bit shorts. write sends the length as an unsigned long and then the elements, and read
 * rebuilds an array of exactly that length. insert and extract move the array through an Any, with
 * the same OpenORB caching as the other helpers.
 */
package de.lorneno.nmr.sc.bsms.BsmsDataPackage;

/**
 * The shortSeq is a short sequence.
 */
public class shortSeqHelper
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

    public static void insert(org.omg.CORBA.Any a, short[] t)
    {
        a.insert_Streamable(new shortSeqHolder(t));
    }

    public static short[] extract(org.omg.CORBA.Any a)
    {
        if ( !a.type().equal(type()) )
             throw new org.omg.CORBA.MARSHAL();
        // With OpenORB, a stored holder's array is returned directly; otherwise the stream is
        // decoded and the result is cached in the Any.
        if (HAS_OPENORB && a instanceof org.openorb.CORBA.Any)
        {
            org.openorb.CORBA.Any o = (org.openorb.CORBA.Any)a;
            try
            {
                org.omg.CORBA.portable.Streamable s = o.extract_Streamable();
                if (s instanceof shortSeqHolder)
                    return ((shortSeqHolder)s).value;
            }
            catch (org.omg.CORBA.BAD_INV_ORDER ex)
            {}
            shortSeqHolder h = new shortSeqHolder(read(a.create_input_stream()));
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
            // A bound of 0 makes the sequence unbounded.
            _tc = orb.create_alias_tc(id(),"shortSeq", 
                orb.create_sequence_tc(0, orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_short)
                        ));
        }
        return _tc;
    }

    private final static String _id = "IDL:sc.nmr.lorneno.de/bsms/BsmsData/shortSeq:1.0";
    public static String id()
    {
        return _id;
    }

    public static short[] read(org.omg.CORBA.portable.InputStream _is) 
    {
         // For example, [5, -2] arrives as length 2 followed by 5 and -2, and an empty array is
         // just length 0.
         int _l1 = _is.read_ulong();
         short[] _new = new short[_l1];
         _is.read_short_array(_new, 0, _new.length);
         return _new;
    }

    public static void write(org.omg.CORBA.portable.OutputStream _os, short[] value) 
    {
        _os.write_ulong(value.length);
        _os.write_short_array(value, 0, value.length);
    }
}
