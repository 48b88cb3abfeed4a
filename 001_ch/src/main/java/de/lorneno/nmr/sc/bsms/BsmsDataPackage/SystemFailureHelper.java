/*
 * Converts SystemFailure to and from CORBA streams and Any values, and builds its exception
 * TypeCode on first use. The wire form is the repository id, then request, my_errno and errorMsg,
 * and read and write must keep that order in step. With OpenORB on the class path, extract reuses
 * or caches the decoded value inside the Any.
 */
package de.lorneno.nmr.sc.bsms.BsmsDataPackage;

public class SystemFailureHelper
{
    private static final boolean HAS_OPENORB;
    static
    {
        boolean x = false;
        try
        {
            // Only whether the class loads matters; if it is absent, the flag stays false and
            // extract always decodes from the stream.
            Thread.currentThread().getContextClassLoader().loadClass("org.openorb.CORBA.Any");
            x = true;
        }
        catch (ClassNotFoundException ex){}
        HAS_OPENORB = x;
    }

    public static void insert(org.omg.CORBA.Any a, SystemFailure t)
    {
        a.insert_Streamable(new SystemFailureHolder(t));
    }

    public static SystemFailure extract(org.omg.CORBA.Any a)
    {
        if ( !a.type().equal(type()) )
             throw new org.omg.CORBA.MARSHAL();
        if (HAS_OPENORB && a instanceof org.openorb.CORBA.Any)
        {
            org.openorb.CORBA.Any o = (org.openorb.CORBA.Any)a;
            try
            {
                // A cached SystemFailureHolder is returned directly; BAD_INV_ORDER is treated as
                // no cached value and falls through to decoding.
                org.omg.CORBA.portable.Streamable s = o.extract_Streamable();
                if (s instanceof SystemFailureHolder)
                    return ((SystemFailureHolder)s).value;
            }
            catch (org.omg.CORBA.BAD_INV_ORDER ex)
            {}
            // The decoded value is stored back in the Any, so a later extract returns this same
            // object.
            SystemFailureHolder h = new SystemFailureHolder(read(a.create_input_stream()));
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
            // Locking the shared TypeCode class serialises construction across helpers; the second
            // null check skips work another thread has finished.
            synchronized (org.omg.CORBA.TypeCode.class)
            {
                if (_tc != null)
                    return _tc;
                // If type() is re-entered while the TypeCode is still being built, for example
                // from a member type that refers back here, it returns a recursive TypeCode by id
                // instead of looping.
                if (_working)
                    return org.omg.CORBA.ORB.init().create_recursive_tc(id());
                _working = true;
                org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
                org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[3];
                _members[0] = new org.omg.CORBA.StructMember();
                _members[0].name = "request";
                _members[0].type = de.lorneno.nmr.sc.bsms.BsmsDataPackage.FailedSystemRequestHelper.type();

                _members[1] = new org.omg.CORBA.StructMember();
                _members[1].name = "my_errno";
                _members[1].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_long);
                
                _members[2] = new org.omg.CORBA.StructMember();
                _members[2].name = "errorMsg";
                _members[2].type = orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_string);
                _tc = orb.create_exception_tc(id(),"SystemFailure", _members);
                _working = false;
            }
        }
        return _tc;
    }

    private final static String _id = "IDL:sc.nmr.lorneno.de/bsms/BsmsData/SystemFailure:1.0";
    public static String id()
    {
        return _id;
    }

    public static SystemFailure read(org.omg.CORBA.portable.InputStream _is) 
    {
         SystemFailure _new = new SystemFailure();
         // The stream must start with this exception's repository id; any other id throws MARSHAL
         // before any field is read.
         if (!_is.read_string().equals(id()))
             throw new org.omg.CORBA.MARSHAL();
         _new.request = de.lorneno.nmr.sc.bsms.BsmsDataPackage.FailedSystemRequestHelper.read(_is);
         _new.my_errno = _is.read_long();
         _new.errorMsg = _is.read_string();
         return _new;
    }

    public static void write(org.omg.CORBA.portable.OutputStream _os, SystemFailure value) 
    {
        _os.write_string(id());
        de.lorneno.nmr.sc.bsms.BsmsDataPackage.FailedSystemRequestHelper.write(_os, value.request);
        _os.write_long(value.my_errno);
        _os.write_string(value.errorMsg);
    }

}
