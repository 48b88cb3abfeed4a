package de.lorneno.nmr.sc.bsmsCommon;

/**
 * The BsmsIoError exception reports a failed statement. It provides
 * the id of the failed statement and a statement string.
 */
public final class BsmsIoError
    extends org.omg.CORBA.UserException
{
    public int statementId;
    public String statement;

    public BsmsIoError() 
    {
        super(BsmsIoErrorHelper.id());
    } // ctor

    /**
     * statement may be null here, but write sends it as a string.
     */
    public BsmsIoError(int statementId, String statement)
    {
        super(BsmsIoErrorHelper.id());
        this.statementId = statementId;
        this.statement = statement;
    } // ctor

    public BsmsIoError(String orb_reason, int statementId, String statement)
    {
        // The message is the repository id, a space, then the ORB reason.
        super(BsmsIoErrorHelper.id() + " " + orb_reason);
        this.statementId = statementId;
        this.statement = statement;
    } // ctor

}
