/*
 * Converts BsmsIoError, a CORBA user exception holding a statement id and statement text, to and
 * from streams and Any values, and builds its exception TypeCode on first use. The wire form is
 * the repository id, then statementId as an unsigned long, then the statement string. extract
 * checks the TypeCode; under OpenORB it then reuses or caches the decoded value inside the Any,
 * and elsewhere it decodes from the stream on each call.
 */
package de.lorneno.nmr.sc.bsmsCommon;

public class BsmsIoErrorHelper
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

    public static void insert(org.omg.CORBA.Any a, BsmsIoError t)
    {
        a.insert_Streamable(new BsmsIoErrorHolder(t));
    }

    public static BsmsIoError extract(org.omg.CORBA.Any a)
    {
        if ( !a.type().equal(type()) )
             throw new org.omg.CORBA.MARSHAL();
        if (HAS_OPENORB && a instanceof org.openorb.CORBA.Any)
        {
            org.openorb.CORBA.Any o = (org.openorb.CORBA.Any)a;
            try
            {
                org.omg.CORBA.portable.Streamable s = o.extract_Streamable();
                if (s instanceof BsmsIoErrorHolder)
                    return ((BsmsIoErrorHolder)s).value;
            }
            catch (org.omg.CORBA.BAD_INV_ORDER ex)
            {}
            // Decoding happens only when no holder of this type is cached, and the new holder
            // replaces what the Any held.
            BsmsIoErrorHolder h = new BsmsIoErrorHolder(read(a.create_input_stream()));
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
            // Double-checked under a lock shared with the other helpers; _working returns a
            // recursive TypeCode if construction re-enters type().
            synchronized (org.omg.CORBA.TypeCode.class)
            {
                if (_tc != null)
                    return _tc;
                if (_working)
                    return org.omg.CORBA.ORB.init().create_recursive_tc(id());
                _working = true;
                org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
                org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[2];
                _members[0] = new org.omg.CORBA.StructMember();
                _members[0].name = "statementId";
                // statementId is declared unsigned but held in a Java int, so ids above 2147483647
                // appear negative; for example, 4294967295 reads back as -1.
                _members[0].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong);

                _members[1] = new org.omg.CORBA.StructMember();
                _members[1].name = "statement";
                _members[1].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_string);
                _tc = orb.create_exception_tc(id(),"BsmsIoError", _members);
                _working = false;
            }
        }
        return _tc;
    }

    private final static String _id = "IDL:sc.nmr.lorneno.de/bsmsCommon/BsmsIoError:1.0";
    public static String id()
    {
        return _id;
    }

    public static BsmsIoError read(org.omg.CORBA.portable.InputStream _is) 
    {
         BsmsIoError _new = new BsmsIoError();
         // A different repository id at the head of the stream throws MARSHAL, so write must emit
         // id() first.
         if (!_is.read_string().equals(id()))
             throw new org.omg.CORBA.MARSHAL();
         _new.statementId = _is.read_ulong();
         _new.statement = _is.read_string();
         return _new;
    }

    public static void write(org.omg.CORBA.portable.OutputStream _os, BsmsIoError value) 
    {
        _os.write_string(id());
        _os.write_ulong(value.statementId);
        _os.write_string(value.statement);
    }

}
