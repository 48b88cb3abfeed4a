/*
 * Defines a closed set of three values naming which system call failed, each backed by an int code
 * 0, 1 or 2 and held as one shared instance. The constructor is private and from_int hands back
 * those constants, so callers can compare with ==; readResolve keeps that true after Java
 * deserialization.
 */
package de.lorneno.nmr.sc.bsms.BsmsDataPackage;

/**
 * The FailedSystemRequest enumeration lists the system calls
 * used in the server implementation that may fail.
 */
public final class FailedSystemRequest
    implements org.omg.CORBA.portable.IDLEntity
{
    public static final int _OpenRequest = 0;
    public static final FailedSystemRequest OpenRequest = new FailedSystemRequest(_OpenRequest);
    public static final int _ReadRequest = 1;
    public static final FailedSystemRequest ReadRequest = new FailedSystemRequest(_ReadRequest);
    public static final int _WriteRequest = 2;
    public static final FailedSystemRequest WriteRequest = new FailedSystemRequest(_WriteRequest);

    /**
     * Swaps a deserialized copy for the matching shared constant, so identity comparisons keep
     * working.
     */
    public Object readResolve()
        throws java.io.ObjectStreamException
    {
        return from_int(value());
    }

    public int value()
    {
        return _FailedSystemRequest_value;
    }

    /**
     * Any code other than 0, 1 or 2 throws BAD_OPERATION; for example, from_int(3) fails this way.
     */
    public static FailedSystemRequest from_int(int value)
    {
        switch (value)
        {
        case _OpenRequest:	return OpenRequest;
        case _ReadRequest:	return ReadRequest;
        case _WriteRequest:	return WriteRequest;
        default:
            throw new org.omg.CORBA.BAD_OPERATION();
        }
    }

    public String toString()
    {
        switch (_FailedSystemRequest_value)
        {
        case _OpenRequest:	return "OpenRequest";
        case _ReadRequest:	return "ReadRequest";
        case _WriteRequest:	return "WriteRequest";
        default:
            throw new org.omg.CORBA.BAD_OPERATION();
        }
    }

    private final int _FailedSystemRequest_value;
    private FailedSystemRequest(int value)
    {
        _FailedSystemRequest_value = value;
    }
}
