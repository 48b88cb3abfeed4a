package ch.bruker.jac.servicegui.data;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * An error message of a system log and the hardware time it was logged at.
 */
public class ErrorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long hardwareTimestamp;
	private String errorMessage;

	public ErrorMessage(long hardwareTimestamp, String errorMessage) {
		this.hardwareTimestamp = hardwareTimestamp;
		this.errorMessage = errorMessage;
	}

	/**
	 * Appends the text of a continuation line.
	 */
	public void appendToErrorMessage(String continuation) {
		errorMessage += continuation;
	}

	public long getHardwareTimestamp() {
		return hardwareTimestamp;
	}

	/**
	 * @return the text without the blanks that pad the last log line
	 */
	public String getErrorMessage() {
		return errorMessage.stripTrailing();
	}

	/**
	 * @return the messages from startHwTime (included) to endHwTime (excluded)
	 */
	public static List<ErrorMessage> getRange(List<ErrorMessage> messages, int startHwTime, int endHwTime) {
		List<ErrorMessage> range = new Vector<ErrorMessage>();
		for (ErrorMessage message : messages) {
			if (message.hardwareTimestamp >= startHwTime && message.hardwareTimestamp < endHwTime) {
				range.add(message);
			}
		}
		return range;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ErrorMessage && ((ErrorMessage) other).hardwareTimestamp == hardwareTimestamp
				&& ((ErrorMessage) other).getErrorMessage().equals(getErrorMessage());
	}

	@Override
	public int hashCode() {
		return Long.hashCode(hardwareTimestamp) * 31 + getErrorMessage().hashCode();
	}
}
