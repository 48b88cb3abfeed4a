/*
 * Runs a recursive digital filter one sample at a time: each input is weighted by b over recent
 * inputs, then recent outputs weighted by a from a[1] on are subtracted. NaN or infinite input
 * clears both histories and is returned unchanged.
 */
package ch.bruker.cmurz.logic.feature;

import java.util.LinkedList;
import java.util.Vector;

public class IRFilter
{
  Vector<Double>            b;
  Vector<Double>            a;

  /**
   * Newest first; li keeps at most b.size() inputs, lo at most a.size()-1 outputs.
   */
  LinkedList<Double>        li, lo;

  public IRFilter(Vector<Double> b, Vector<Double> a)
  {
    this.b = b;
    this.a = a;
    li = new LinkedList<Double>();
    lo = new LinkedList<Double>();
  }

  public double calculateNextValue(double input)
  {
    double output = 0.0;

    if ((Double.isInfinite(input)) || (Double.isNaN(input)))
    {
      this.li.clear();
      this.lo.clear();
      return input;
    }
    // Calculate next output sample
    li.addFirst(Double.valueOf(input));
    if (li.size() > b.size())
    {
      li.removeLast();
    }

    // Numerator
    for (int i = 0; (i < b.size()) && (i < li.size()); i++)
    {
      output += li.get(i) * b.elementAt(i);
    }
    // Denominator
    for (int i = 0; ((i + 1) < a.size()) && (i < lo.size()); i++)
    {
      output -= lo.get(i) * a.elementAt(i + 1);
    }

    lo.addFirst(output);
    if (lo.size() + 1 > a.size())
    {
      lo.removeLast();
    }

    return output;
  }

  public boolean useFilterValue()
  {
    // True once both histories are full; with b of size 3, the third input is the first to count.
    return ((lo.size() + 1 >= a.size()) && (li.size() >= b.size()));
  }
}
