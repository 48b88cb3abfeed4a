/*
 * Builds shared "nice" value axes for the two units used most often among displayed data rows. The
 * most frequent unit gets the left axis and the second most frequent gets the right. For each
 * unit, the nominal ranges of its displayed rows are merged, rounded to an axis of ten equal
 * divisions, and written back to every displayed row of that unit as its effective display range.
 * Everything is computed in the constructor, so the rows are changed as soon as the object is
 * created.
 */
package ch.bruker.jac.servicegui.graphical;

import ch.bruker.jac.logger.ValueRange;
import ch.bruker.util.Histogram;

import java.util.List;

public class AutoAxisFeature {
    
    private final List<DisplayableDataRow> sortedDataRows;

    /**
     * One axis of ten divisions starting at baseline, labelled at its eleven tick marks.
     */
    public static class Axis {

        public final double baseline;
        public final double division;
        public final int decimalPlaces;
        
        
        public Axis( final double baseline, final double division, final int decimalPlaces) {
            this.baseline = baseline;
            this.division = division;
            this.decimalPlaces = decimalPlaces;
        }
        
        
        public String[] getLabels( String unit) {
            // Eleven labels cover tick 0 to tick 10. With baseline 0, division 0.5, one decimal
            // and unit "V", the labels are "0.0 V", "0.5 V" … "5.0 V". String.format uses the
            // default locale's decimal separator.
            String[] labels = new String[11];
            
            for (int i = 0; i < labels.length; i++) {
                double numericLabel = this.baseline + i*this.division;
                labels[i] = String.format( "%." + this.decimalPlaces+"f", numericLabel) + " " + unit;
            }
            return labels;
        }
        
        
        public ValueRange getRange() {
            // The range ends at the last labelled tick, so rows scaled to it line up with the
            // labels.
            return new ValueRange( this.baseline, this.baseline + 10.0*this.division);
        }
        
        
        @Override
        public String toString() {
            return "Axis: [" + this.baseline + "/" + this.division + ", " + this.decimalPlaces + "]";
        }
    }
    
    /**
     * Start as empty arrays, so a side with no qualifying unit returns no labels instead of null.
     */
    private String[] leftAxisLabels = new String[0];
    private String[] rightAxisLabels = new String[0];

    
    public AutoAxisFeature( final List<DisplayableDataRow> sortedDataRows) {
        this.sortedDataRows = sortedDataRows;
        findAndApplyAxesOfMostUsedUnits();
    }
    
    
    public String[] getLeftAxisLabels() {
        return this.leftAxisLabels;
    }

    
    public String[] getRightAxisLabels() {
        return this.rightAxisLabels;
    }
    
    
    /**
     * Counts the units of displayed rows, ignoring rows with an empty unit. A null entry at sorted
     * position 0 or 1 leaves that side's labels empty.
     */
    private void findAndApplyAxesOfMostUsedUnits() {
        
        Histogram<String> histogram = new Histogram<String>();
        for (DisplayableDataRow dataRow : this.sortedDataRows) {
            
            if ( ! dataRow.isDisplayed()) 
                continue;
            
            if ( dataRow.getUnit().equals( "")) 
                continue;
            
            histogram.add( dataRow.getUnit());
            
        }
        
        Histogram.Entry<String> histoGramEntry1 = histogram.getSortedElement( 0);
        Histogram.Entry<String> histoGramEntry2 = histogram.getSortedElement( 1);
        
        if (histoGramEntry1 != null)
            this.leftAxisLabels = findAndApplyCommonAxisForUnit( histoGramEntry1.element);
        
        if (histoGramEntry2 != null)
            this.rightAxisLabels = findAndApplyCommonAxisForUnit( histoGramEntry2.element);

    }
    

    private String[] findAndApplyCommonAxisForUnit( final String unit) {
        ValueRange range = determineMinMax( unit);
        Axis axis = computeNiceAxis( range);
        adaptEffectiveRanges( unit, axis);
        return axis.getLabels( unit);
    }


    private void adaptEffectiveRanges( final String unit, final Axis axis) {
        
        for (DisplayableDataRow dataRow : this.sortedDataRows) {
    
            if ( ! dataRow.isDisplayed()) 
                continue;
    
            if ( dataRow.getUnit().equals( unit)) 
                dataRow.setEffDisplayRange( axis.getRange());
        }
        
    }


    /**
     * Centres the rounded span on the data, then snaps the start to a multiple of the step.
     * Example: range 3..47 gives diff 44, diffNice 50, step 5, lower (44-50)/2+3 = 0, lowerNice 0.
     * Decimals are ceil(max(-log10(step), 0)): 0 for step 5 and 1 for step 0.2.
     */
    private Axis computeNiceAxis( final ValueRange range) {

        double diff = range.max - range.min;
        
        double diffNice = roundUpNice( diff);
        
        double stepNice = diffNice/10.0;

        double lower = (diff - diffNice)/2 + range.min;
        
        double lowerNice = Math.round( lower/stepNice)*stepNice;
        
        int roundDigits = (int)Math.ceil( Math.max( -Math.log10( stepNice), 0));
        
        return new Axis( lowerNice, stepNice, roundDigits);
    }

    
    /**
     * Scales the value by powers of ten until it lies within [0.9, 9], rounds it up to the next
     * whole number 1..9, and scales it back. Examples: 44 becomes 4.4 at exponent 1, giving 5 and
     * therefore 50; 0.37 becomes 3.7 at exponent -1, giving 0.4; 9.5 becomes 0.95 at exponent 1,
     * giving 10.
     */
    private static double roundUpNice( final double value) {
        int[] nice = {1,2,3,4,5,6,7,8,9};
        double factor = 1.0;
        int exponent = 0;
        double upper = 1.0*(nice[nice.length-1]);
        double lower = 0.1*upper;
        
        int direction = 1;
        if (value < lower) direction = -1;

        while (value/Math.pow( 10, exponent) < lower  ||  value/Math.pow( 10, exponent) > upper) {
            exponent += direction;
        }
        
        double valueNorm = value/Math.pow( 10, exponent);
        
        double valueNice = nice[nice.length-1];
        for (int i = 0; i < nice.length; i++) {
            if (valueNorm <= 1.0*nice[i]) {
                valueNice = nice[i];
                break;
            }
        }
        
        return valueNice*Math.pow( 10, exponent);
    }


    /**
     * Union of the nominal display ranges of displayed rows with this unit, starting from
     * infinities so that the first row sets both bounds.
     */
    private ValueRange determineMinMax( final String unit) {
        
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        
        for (DisplayableDataRow dataRow : sortedDataRows) {
            
            if ( ! dataRow.isDisplayed()) 
                continue;
            
            if ( ! dataRow.getUnit().equals( unit)) 
                continue;
            
            ValueRange range = dataRow.getNomDisplayRange();

            min = Math.min( min, range.min);
            max = Math.max( max, range.max);
        }
        return new ValueRange( min, max);
    }

    
}
