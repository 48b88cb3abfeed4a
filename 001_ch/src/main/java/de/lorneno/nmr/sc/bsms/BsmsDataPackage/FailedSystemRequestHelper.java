/*
 * Marshals FailedSystemRequest for CORBA. write sends the int code as an unsigned long, and read
 * turns it back through from_int. insert and extract carry that form in an Any tagged with the
 * enum TypeCode.
 */
package de.lorneno.nmr.sc.bsms.BsmsDataPackage;

public class FailedSystemRequestHelper
{
    public static void insert(org.omg.CORBA.Any a, FailedSystemRequest t)
    {
        a.type(type());
        write(a.create_output_stream(), t);
    }

    public static FailedSystemRequest extract(org.omg.CORBA.Any a)
    {
        // A type mismatch is rejected with MARSHAL before any bytes are read.
        if ( !a.type().equal(type()) )
            throw new org.omg.CORBA.MARSHAL();
        return read(a.create_input_stream());
    }

    private static org.omg.CORBA.TypeCode _tc = null;
    public static org.omg.CORBA.TypeCode type() 
    {
        if (_tc == null)
        {
             org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
             // Member names must stay in code order, because position i in this list names the
             // value sent as i.
             String[] _members = { "OpenRequest",
                 "ReadRequest",
                 "WriteRequest" };
            _tc = orb.create_enum_tc(id(),"FailedSystemRequest", _members);
        }
        return _tc;
    }

    private final static String _id = "IDL:sc.nmr.lorneno.de/bsms/BsmsData/FailedSystemRequest:1.0";
    public static String id()
    {
        return _id;
    }

    public static FailedSystemRequest read(org.omg.CORBA.portable.InputStream istream)
    {
        return FailedSystemRequest.from_int(istream.read_ulong());
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, FailedSystemRequest value)
    {
        ostream.write_ulong(value.value());
    }
}
