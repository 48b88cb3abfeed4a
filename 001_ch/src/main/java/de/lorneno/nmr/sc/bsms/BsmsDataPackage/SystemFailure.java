/*
 * Carries a failed system call as a CORBA user exception: which request failed, the numeric error
 * code and a message. The no-argument form leaves request null, and SystemFailureHelper.write
 * dereferences it, so set request before marshalling.
 */
package de.lorneno.nmr.sc.bsms.BsmsDataPackage;

/**
 * The SystemFailure is thrown whenever a system call fails.
 */
public final class SystemFailure
    extends org.omg.CORBA.UserException
{
    public de.lorneno.nmr.sc.bsms.BsmsDataPackage.FailedSystemRequest request;
    public int my_errno;
    public String errorMsg;

    public SystemFailure() 
    {
        super(SystemFailureHelper.id());
    } // ctor

    public SystemFailure(FailedSystemRequest request, int my_errno, String errorMsg)
    {
        super(SystemFailureHelper.id());
        this.request = request;
        this.my_errno = my_errno;
        this.errorMsg = errorMsg;
    } // ctor

    public SystemFailure(String orb_reason, FailedSystemRequest request, int my_errno, String errorMsg)
    {
        // The ORB reason is appended after the repository id to form the message.
        super(SystemFailureHelper.id() + " " + orb_reason);
        this.request = request;
        this.my_errno = my_errno;
        this.errorMsg = errorMsg;
    } // ctor

}
