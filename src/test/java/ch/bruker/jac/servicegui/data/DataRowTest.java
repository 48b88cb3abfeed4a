/*
 * Randomised property tests for DataRow and its downsampled form DsDataRow. Each @Test repeats a
 * private trial 100000 times, and Math.random is unseeded, so every run draws different cases.
 * Each trial builds evenly spaced rows with createRandomPeriodicalDataRow, then appends,
 * downsamples, or truncates and re-appends them. It then checks three things: that timestamps stay
 * evenly spaced (isPeriodical), that data survives a split and rejoin exactly, and that each
 * downsampled point's peaks agree with the raw values it covers (assertPeaks). All rows share the
 * single testType parameter, whose isDiscrete flag picks the value generator and the peak rule.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.logger.AbstractLoggedParam;
import ch.bruker.jac.logger.LoggedBooleanParam;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DataRowTest {

    private static final boolean TEST_DISCRETE = true;

    /**
     * Shared by every generated row. Its isDiscrete result decides both the kind of values
     * generated and which branch assertPeaks checks.
     */
    private static final AbstractLoggedParam testType = new LoggedBooleanParam("TestId", "Test ID", 0, false, "bingo", "bongo", (byte)0);

    public DataRowTest() {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void testAppend() {
        // Each iteration draws fresh random sizes. The test passes only if none of the 100000
        // trials throws.
        for(int i = 0; i < 100000; i++){
            testAppend_();
        }
    }
    
    private void testAppend_(){
        // Row 1 has 1 to 32 points. Row 2 may have 0 to 32, so appending an empty row is also
        // exercised.
        int length1 = (int) (1 + (Math.random() * 32));
        int length2 = (int) (0 + (Math.random() * 33));
        int period = (int) (1 + (Math.random() * 3));
        int start1 = (int) (0 + (Math.random() * 22));
        // Row 2 starts on row 1's time grid, at or inside row 1's span. For example, start1=5,
        // length1=4, period=3 gives timestamps 5,8,11,14, so start2 is one of 5,8,11,14 and the
        // two rows overlap.
        int start2 = start1 + ((int) (Math.random() * length1)) * period;
        
        DataRow dr1 = createRandomPeriodicalDataRow(start1, length1, period);
        DataRow dr2 = createRandomPeriodicalDataRow(start2, length2, period);
        
        // Nothing is asserted here; the trial only checks that append completes without throwing
        // for overlapping or empty input.
        dr1.append(dr2);
    }
    
    @Test
    public void testDownsampleAndAppend(){
        for(int i = 0; i < 100000; i++){
            testDownsampleAndAppend_();
        }
    }
    
    private void testDownsampleAndAppend_(){
        int length1 = (int) (1 + (Math.random() * 110));
        int length2 = (int) (0 + (Math.random() * 111));
        int period = (int) (1 + (Math.random() * 3));
        int start1 = (int) (0 + (Math.random() * 22));
        int start2 = start1 + ((int) (Math.random() * length1)) * period;
        
        DataRow dr1 = createRandomPeriodicalDataRow(start1, length1, period);
        DataRow dr2 = createRandomPeriodicalDataRow(start2, length2, period);
        
        // The downsampling factor is 6 to 8, and the offset is any value from 0 to dsFactor-1.
        int dsFactor = (int) (6 + (Math.random() * 3));
        int dsOffset = (int) (0 + (Math.random() * dsFactor));
        
        DsDataRow dr3 = dr1.getDownsampledRow(dsFactor, dsOffset);
        dr3.downsampleAndAppend(dr2);

        // Downsampling row 1 and then appending row 2 through downsampleAndAppend must still give
        // equally spaced timestamps.
        Assert.assertTrue(isPeriodical(dr3));
    }
    
    @Test
    public void testMultiDsAndAppend(){
        for(int i = 0; i < 100000; i++){
            testMultiDsAndAppend_();
        }
    }
    
    private void testMultiDsAndAppend_(){
        // All three rows have at least 11 points, so each one spans several downsampling windows
        // of factor 3 or 4.
        int length1 = (int) (11 + (Math.random() * 22));
        int length2 = (int) (11 + (Math.random() * 22));
        int length3 = (int) (11 + (Math.random() * 22));
        int period = (int) (1 + (Math.random() * 3));
        int start1 = (int) (0 + (Math.random() * 22));
        int start2 = start1 + ((int) (Math.random() * length1)) * period;
        // Each later row starts on the shared grid inside the previous row's span, so consecutive
        // rows overlap.
        int start3 = start2 + ((int) (Math.random() * length2)) * period;
        
        int dsFactor = (int) (3 + (Math.random() * 2));
        int dsOffset = (int) (0 + (Math.random() * dsFactor));
        
        DataRow dr1 = createRandomPeriodicalDataRow(start1, length1, period);
        DataRow dr2 = createRandomPeriodicalDataRow(start2, length2, period);
        DataRow dr3 = createRandomPeriodicalDataRow(start3, length3, period);
        
        DsDataRow drA = dr1.getDownsampledRow(dsFactor, dsOffset); 
        drA.downsampleAndAppend(dr2);
        drA.downsampleAndAppend(dr3);
        
        Assert.assertTrue(isPeriodical(drA));
        
        // A raw concatenation of the same three rows serves as the reference for checking the
        // incrementally downsampled peaks.
        DataRow dr = new DataRow(dr1);
        dr.append(dr2);
        dr.append(dr3);
        
        // Each downsampled interval's peaks must match the raw values of the fully appended
        // reference row.
        assertPeaks(drA, dr);
    }
    
    @Test
    public void testCutAndReappend(){
        for(int i = 0; i < 100000; i++){
            testCutAndReappend_();
        }
    }
    
    private void testCutAndReappend_(){
                                                // A length of 0 is possible here. That case takes
                                                // the -1000..1000 fallback range below, because an
                                                // empty row has no first or last timestamp to query.
                                                int length = (int) (0 + (Math.random() * 111));
                                        int period = (int) (1 + (Math.random() * 3));
                                        int start = (int) (Math.random() * 22);
                                        
                                        DataRow dataRow = createRandomPeriodicalDataRow(start, length, period);
        
                                        // This snapshot of every value and peak before the split
                                        // is the expected result after re-appending.
                                        double[][] before = dataRow.getLength() != 0
                                                ? dataRow.getAllValuesAndPeaksInRange(dataRow.getFirstTimestamp(), dataRow.getLastTimestamp()) 
                                                : dataRow.getAllValuesAndPeaksInRange(-1000, 1000);
        
        // The cut point can fall before the first timestamp or past the last one, which leaves one
        // half empty. For example, start=10, length=5, period=2 gives timestamps 10..18, while the
        // cut point ranges over [8, 22).
        int cutPoint = (int) (Math.random()* length * period * 1.4 + 0.8 * start);
        // truncate leaves the points below cutPoint in dataRow and returns the rest. The asserts
        // below rely on exactly this split.
        DataRow dr2 = dataRow.truncate(cutPoint);
        final DataRow dr1 = dataRow;
        
        // No point may be lost or duplicated by the split.
        Assert.assertTrue(dr1.getLength() + dr2.getLength() == length);
        if(dr1.getLength() != 0) Assert.assertTrue(dr1.getLastTimestamp() < cutPoint);
        if(dr2.getLength( )!= 0) Assert.assertTrue(dr2.getFirstTimestamp() >= cutPoint );
        
        // dr1 is the same object as dataRow, so the queries below read the rejoined row.
        dr1.append(dr2);
        
        double[][] after = dataRow.getLength() != 0
                ? dr1.getAllValuesAndPeaksInRange(dataRow.getFirstTimestamp(), dataRow.getLastTimestamp()) 
                : dr1.getAllValuesAndPeaksInRange(-1000, 1000);
        
        // Rejoining must reproduce the snapshot exactly; the zero delta allows no floating-point
        // drift.
        Assert.assertEquals(before.length, after.length);
        
        for (int i = 0; i < before.length; i++) {
            Assert.assertArrayEquals(before[i],after[i], 0d);
        }
    }
    
    @Test
    public void testDsCutAndReappend(){
        for(int i = 0; i < 100000; i++){
            testDsCutAndReappend_();
        }
    }
    
    private void testDsCutAndReappend_(){
                                        int length = (int) (0 + (Math.random() * 111));
                                        int period = (int) (1 + (Math.random() * 3));
                                        int start = (int) (Math.random() * 22);
                                        
                                        DataRow dataRow = createRandomPeriodicalDataRow(start, length, period);
                                        
                                        // Factor 1 is included, where each downsampled point
                                        // stands for a single raw point.
                                        int dsFactor = (int) (1 + (Math.random() * 5));
                                        int dsOffset = (int) (Math.random() * dsFactor);
                                        DsDataRow dsDataRow = dataRow.getDownsampledRow(dsFactor, dsOffset);
        int dsLength = dsDataRow.getLength();
        
        double[][] before = dsDataRow.getLength() != 0
                ? dsDataRow.getAllValuesAndPeaksInRange(dsDataRow.getFirstTimestamp(), dsDataRow.getLastTimestamp())
                : dsDataRow.getAllValuesAndPeaksInRange(-1000, 1000);
        
        int cutPoint = (int) (Math.random()* length * period * 1.4 + 0.8 * start);
        DsDataRow dr2 = dsDataRow.truncate(cutPoint);
        final DsDataRow dr1 = dsDataRow;
        
        // The split is checked against the downsampled length, not the raw length.
        Assert.assertTrue(dr1.getLength() + dr2.getLength() == dsLength);
        if(dr1.getLength() != 0) Assert.assertTrue(dr1.getLastTimestamp() < cutPoint);
        if(dr2.getLength( )!= 0) Assert.assertTrue(dr2.getFirstTimestamp() >= cutPoint );
        
        dr1.append(dr2);
        
        double[][] after = dsDataRow.getLength() != 0
                ? dr1.getAllValuesAndPeaksInRange(dsDataRow.getFirstTimestamp(), dsDataRow.getLastTimestamp())
                : dr1.getAllValuesAndPeaksInRange(-1000, 1000);
        
        Assert.assertEquals(before.length, after.length);
        
        for (int i = 0; i < before.length; i++) {
            Assert.assertArrayEquals(before[i],after[i], 0d);
        }
    }
    
    @Test
    public void testDsOverlappingAppend(){
        for(int i = 0; i < 100000; i++){
            testDsOverlappingAppend_();
        }
    }
    
    private void testDsOverlappingAppend_(){
                                        int length = (int) (0 + (Math.random() * 111));
                                        int period = (int) (1 + (Math.random() * 3));
                                        int start = (int) (Math.random() * 22);
                                        
                                        DataRow dataRow = createRandomPeriodicalDataRow(start, length, period);
                                        
                                        int dsFactor = (int) (1 + (Math.random() * 5));
                                        int dsOffset = (int) (Math.random() * dsFactor);
                                        DsDataRow dsDataRow = dataRow.getDownsampledRow(dsFactor, dsOffset);
        // A second, independent downsampling of the same row provides an overlapping piece to
        // append.
        DsDataRow copy = dataRow.getDownsampledRow(dsFactor, dsOffset);
        int dsLength = dsDataRow.getLength();
        
        double[][] before = dsDataRow.getLength() != 0
                ? dsDataRow.getAllValuesAndPeaksInRange(dsDataRow.getFirstTimestamp(), dsDataRow.getLastTimestamp())
                : dsDataRow.getAllValuesAndPeaksInRange(-1000, 1000);
        
        // Two independent cut points are drawn and then ordered so that first is at most second.
        int cutPoint1 = (int) (Math.random()* length * period * 1.4 + 0.8 * start);
        int cutPoint2 = (int) (Math.random()* length * period * 1.4 + 0.8 * start);
        int first = Math.min(cutPoint1, cutPoint2);
        int second = Math.max(cutPoint1, cutPoint2);
        // The returned tail is not used. dsDataRow keeps only its points below second.
        dsDataRow.truncate(second);
        final DsDataRow dr1 = dsDataRow;
        // The tail at or after first overlaps dsDataRow's remaining points whenever first <
        // second.
        DsDataRow dr2 = copy.truncate(first);
        
        
        // The overlap between first and second is counted twice, so the combined length can exceed
        // the original.
        Assert.assertTrue((dr1.getLength() + dr2.getLength()) >= dsLength);

        Assert.assertTrue(first <= second);
        if(dr1.getLength() != 0) Assert.assertTrue(dr1.getLastTimestamp() < second);
        if(dr2.getLength()!= 0) Assert.assertTrue(dr2.getFirstTimestamp() >= first);
        
        // Appending the overlapping tail must not duplicate points. The result is compared against
        // the pre-cut snapshot below.
        dr1.append(dr2);
        
        double[][] after = dsDataRow.getLength() != 0
                ? dr1.getAllValuesAndPeaksInRange(dsDataRow.getFirstTimestamp(), dsDataRow.getLastTimestamp())
                : dr1.getAllValuesAndPeaksInRange(-1000, 1000);
        
        Assert.assertEquals(before.length, after.length);
        
        for (int i = 0; i < before.length; i++) {
            Assert.assertArrayEquals(before[i],after[i], 0d);
        }
    }
    
    @Test
    public void testDsOverlappingAppendPeakDet(){
        for(int i = 0; i < 100000; i++){
            testDsOverlappingAppendPeakDet_();
        }
    }
    
    private void testDsOverlappingAppendPeakDet_(){
                                        int length = (int) (0 + (Math.random() * 111));
                                        int period = (int) (1 + (Math.random() * 3));
                                        int start = (int) (Math.random() * 22);
                                        
                                        DataRow dataRow = createRandomPeriodicalDataRow(start, length, period);
                                        
                                        int dsFactor = (int) (1 + (Math.random() * 5));
                                        int dsOffset = (int) (Math.random() * dsFactor);
                                        DsDataRow dsDataRow = dataRow.getDownsampledRow(dsFactor, dsOffset);
        DsDataRow copy = dataRow.getDownsampledRow(dsFactor, dsOffset);
        int dsLength = dsDataRow.getLength();
        
        int cutPoint1 = (int) (Math.random()* length * period * 1.4 + 0.8 * start);
        int cutPoint2 = (int) (Math.random()* length * period * 1.4 + 0.8 * start);
        int first = Math.min(cutPoint1, cutPoint2);
        int second = Math.max(cutPoint1, cutPoint2);
        // As in the previous trial, dsDataRow keeps points below second and copy yields the tail
        // from first, so the two pieces overlap.
        dsDataRow.truncate(second);
        final DsDataRow dr1 = dsDataRow;
        DsDataRow dr2 = copy.truncate(first);
        
        Assert.assertTrue((dr1.getLength() + dr2.getLength()) >= dsLength);

        Assert.assertTrue(first <= second);
        if(dr1.getLength() != 0) Assert.assertTrue(dr1.getLastTimestamp() < second);
        if(dr2.getLength()!= 0) Assert.assertTrue(dr2.getFirstTimestamp() >= first);
        
        
        dr1.append(dr2);
        
        // Peaks are checked against the raw row dataRow, which was never truncated, so every
        // downsampled interval must still reflect the original values.
        assertPeaks(dsDataRow, dataRow);
    }
    
    /**
     * Compares every pair of consecutive downsampled points with the raw values between their
     * timestamps. The later point of the pair carries the peaks of that interval.
     */
    private void assertPeaks(DsDataRow dsDataRow, DataRow dataRow){
        final List<DsDataRow.DsDataPoint> list = dsDataRow.getDataPointList();
        
        for (int i = 1; i < list.size(); i++) {
            DsDataRow.DsDataPoint from = list.get(i-1);
            DsDataRow.DsDataPoint to = list.get(i);
            
            // Column 1 of each returned row is the value checked below.
            double[][] interval = dataRow.getAllValuesAndPeaksInRange(from.timestamp, to.timestamp);
            if (!testType.isDiscrete()) {

                // Starting at the infinities makes the first value become both the min and the
                // max.
                double min = Double.POSITIVE_INFINITY;
                double max = Double.NEGATIVE_INFINITY;

                for (int j = 0; j < interval.length; j++) {
                    min = Math.min(min, interval[j][1]);
                    max = Math.max(max, interval[j][1]);
                }

                // Exact equality is required, since the peaks must be values taken unchanged from
                // the raw data.
                Assert.assertTrue(min == to.minPeak);
                Assert.assertTrue(max == to.maxPeak);
            } else {

                // For discrete data, maxPeak holds the number of value changes in the interval.
                // For example, values 1,1,2,2,0 give 2 transitions.
                double lastValue = interval[0][1];
                int transitionCounter = 0;
                for (int j = 0; j < interval.length; j++) {
                    if (lastValue != interval[j][1]) {
                        transitionCounter++;
                        lastValue = interval[j][1];
                    }
                }

                // In the discrete case minPeak is expected to be 0.
                Assert.assertTrue(0f == to.minPeak);
                Assert.assertTrue(transitionCounter == to.maxPeak);
            }
        }
    }
    
    /**
     * Generates length points at timestamps start, start+period, start+2·period, and so on. A
     * length of 0 gives an empty row.
     */
    private static DataRow createRandomPeriodicalDataRow(int start, int length, int period){
        final DataRow dataRow = new DataRow(testType);
        int t = start;

        for (int i = 0; i < length; i++) {
            // Discrete values come from truncating a value in [-2, 3) toward zero, which yields -1
            // to 2, or -2 only when Math.random returns exactly 0. Continuous values are floats in
            // [-100, 100).
            if(testType.isDiscrete())
                dataRow.appendValue((int) ((Math.random() * 5) - 2), t);
            else
                dataRow.appendValue((float) ((Math.random() * 200) - 100), t);
            t += period;       
        }

        return dataRow;
    }
    
    /**
     * Returns true when every gap between consecutive timestamps equals the first gap.
     */
    public static boolean isPeriodical(DsDataRow dataRow){
        final int length = dataRow.getLength();
        
        // Rows with two or fewer points count as periodical without any check.
        if (length > 2) {
            long per = dataRow.getDataPointList().get(1).timestamp - dataRow.getDataPointList().get(0).timestamp;
            
            // Starting at 1 re-compares the first gap with itself, which is harmless, and then
            // checks every later gap.
            for (int i = 1; i < length; i++) {
                long curPer = dataRow.getDataPointList().get(i).timestamp
                        - dataRow.getDataPointList().get(i-1).timestamp;
                if(curPer != per)
                    return false;
            }
            
            return true;
        }else return true;
    }
}
