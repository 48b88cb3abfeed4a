/*
 * Keeps a bounded list of a FloatParameter's values and renders it as text: updateHistory drops
 * the oldest entries, then appends the parameter's current value, and getValue trims again and
 * joins the values, each followed by a semicolon.
 */
package ch.bruker.jac.config;

import java.util.LinkedList;
import java.util.Locale;

/**
 * History of the values of a FloatParameter as string.
 *
 */
public class FloatHistoryStringParameter extends HistoryStringParameter
{
	/**
	 * Needed for serializing
	 */
	private static final long serialVersionUID = 2367325256694834542L;
	
	/**
	 * The Parameter used to generate the history
	 */
	private FloatParameter param;
	
	/**
	 * Needed to reconstruct the history again
	 */
	private LinkedList<Float> history = new LinkedList<Float>();
	
	public FloatHistoryStringParameter(FloatParameter paramToMakeHistoryOf)
	{
		param = paramToMakeHistoryOf;
		setDisplayedNameAndUnit(param.getName(),param.getUnit());
	}

	@Override
	public synchronized void updateHistory()
	{
		// Uses >= so that after the append the list holds at most historySize values; with a limit
		// of 3 and 3 stored, one is dropped first.
		while(historySize != null && history.size() >= historySize.getValue())
		{
			history.removeFirst();
		}
		history.addLast(param.getValue());
	}
	
	@Override
	public synchronized String getValue()
	{
		try
		{
			// Uses > because the limit may have been lowered since the last update.
			while(historySize != null && history.size() > historySize.getValue())
			{
				history.removeFirst();
			}
			
			String format = "%" + param.getFormat() + "f"; 

			StringBuffer buf = new StringBuffer();
			for(int i = 0; i < history.size(); i++)
			{
				// Locale.US keeps a dot as the decimal separator, so a comma never collides with
				// the separators.
				buf.append( String.format(Locale.US, format, history.get(i)) );
				buf.append(";");
			}
			return buf.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// A format failure yields an empty string rather than a partial list.
		return "";
	}
}
