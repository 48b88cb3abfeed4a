/*
 * Records one error message with its number, time and email header. Equality and hash use the
 * number alone, so collections treat two texts of the same error as duplicates. compareTo orders
 * texts by time, for chronological sorting.
 */
package ch.bruker.cmu.logic.feature.error;

public class ErrorText<EmailHeaderType> implements Comparable<ErrorText<EmailHeaderType>> {
    private long errorTime;
    public final int errorNumber;
    public String errorText;

    private final EmailHeaderType emailHeader;

    public ErrorText(final int errorNumber, final String errorText, final EmailHeaderType emailHeader) {
        // Stamps the creation time in milliseconds since the epoch.
        this.errorTime = System.currentTimeMillis();
        this.errorNumber = errorNumber;
        this.errorText = errorText;
        this.emailHeader = emailHeader;
    }

    public ErrorText(final long errorTime, final int errorNumber, final String errorText, final EmailHeaderType emailHeader) {
        this.errorTime = errorTime;
        this.errorNumber = errorNumber;
        this.errorText = errorText;
        this.emailHeader = emailHeader;
    }

    /**
     * Keeps the original time rather than taking a new timestamp as the shorter constructor does.
     */
    public ErrorText<EmailHeaderType> copy() {
        return new ErrorText<EmailHeaderType>(errorTime, errorNumber, errorText, emailHeader);
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof ErrorText) {
            if (((ErrorText<EmailHeaderType>) o).errorNumber == errorNumber) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return errorNumber;
    }

    public long getErrorTime() {
        return errorTime;
    }

    public EmailHeaderType getEmailHeader() {
        return emailHeader;
    }

    @Override
    public int compareTo(final ErrorText<EmailHeaderType> o) {
        return Long.valueOf(errorTime).compareTo(Long.valueOf(o.errorTime));
    }
}
