package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.AbstractComportDevice;
import ch.bruker.util.BUtil;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** for each fix node, hold if an automatic firmware download has been done
 *  and how many errors in the last limit time occured
 */
public final class BfbFixNodeTreeAttributes implements BfbFixNodeIfc {
    
    /**
     * Entries are created on the first error or firmware notice for a position and are never
     * removed; the clear methods only reset their contents. A TreeMap without a comparator needs
     * BfbTreePosition to be Comparable.
     */
    private Map<BfbTreePosition, BfbFixNodeAttribute> fixNodeAttributes = new TreeMap<>();

    /** @return  true if 5 or more errors occured on this position within the last 60000 millisec
     */
    public synchronized boolean notifyError(BfbTreePosition position) {
        // Create the entry on first use so later checks for this position see its error history.
        BfbFixNodeAttribute entry = fixNodeAttributes.get(position);
        if (entry == null) {
            entry = new BfbFixNodeAttribute();
            fixNodeAttributes.put(position, entry);
        }
        entry.notifyError();
        BUtil.println("Errors on "+position.getPositionString()+" occurred at: "+entry.getErrorTimesString());
        // Returns true from the 5th error inside the 60000 ms window. For example, errors at 0,
        // 10, 20, 30 and 40 s give true on the call at 40 s.
        return hasTooManyErrors(position);
    }

    @Override
    public synchronized boolean notifyAutoFirmwareDownload(BfbTreePosition position, boolean autoDownload) {
        BfbFixNodeAttribute entry = fixNodeAttributes.get(position);
        if (entry == null) {
            entry = new BfbFixNodeAttribute();
            fixNodeAttributes.put(position, entry);
        }
        entry.notifyAutoFirmwareDownload(autoDownload);
        // Also returns the current error state, so the caller gets both answers from one call.
        return hasTooManyErrors(position);
    }

    public synchronized boolean hasTooManyErrors(BfbTreePosition position) {
        BfbFixNodeAttribute entry = fixNodeAttributes.get(position);
        if (entry != null) {
            return entry.hasTooManyErrors();
        }
        return false;
    }

    @Override
    public synchronized boolean firmwareAutomaticallyDownloaded(BfbTreePosition position) {
        BfbFixNodeAttribute entry = fixNodeAttributes.get(position);
        if (entry != null) {
            return entry.firmwareAutomaticallyDownloaded();
        }
        return false;
    }

    /**
     * Clears every entry on the same com port as the given position, not only that position.
     */
    public synchronized void clearTree(BfbTreePosition position) {
        Set<BfbTreePosition> set = fixNodeAttributes.keySet();
        for (BfbTreePosition pos: set) {
            if (pos.getComPort().equals(position.getComPort())) {
                fixNodeAttributes.get(pos).clear();
            }
        }
    }

    public synchronized void clearTree(AbstractComportDevice device) {
        Set<BfbTreePosition> set = fixNodeAttributes.keySet();
        for (BfbTreePosition pos: set) {
            if (pos.getComPort().equals(device)) {
                fixNodeAttributes.get(pos).clear();
            }
        }
    }

    /**
     * Only error times are reset here; the auto-download flags on this com port stay as they are.
     */
    public synchronized void clearTreeErrors(BfbTreePosition position) {
        Set<BfbTreePosition> set = fixNodeAttributes.keySet();
        for (BfbTreePosition pos: set) {
            if (pos.getComPort().equals(position.getComPort())) {
                fixNodeAttributes.get(pos).clearErrors();
            }
        }
    }

    public synchronized void clearFirmwareAutomaticallyDownloaded(BfbTreePosition position) {
        Set<BfbTreePosition> set = fixNodeAttributes.keySet();
        for (BfbTreePosition pos: set) {
            if (pos.getComPort().equals(position.getComPort())) {
                fixNodeAttributes.get(pos).clearFirmwareAutoDownloaded();
            }
        }
    }
    
    
    
    
    // ========================================================================================
    
    private class BfbFixNodeAttribute {
        
        private LinkedList<Long> errorTimes              = new LinkedList<>();    // list of errors times, that are stored for some time
        private boolean          firmwareAutoDownloaded   = false;               // firmware was downloaded automatically
        
        
        
        /** add a new error to the list (of errors), keeping at most the last 10 */
        public synchronized void notifyError() {
            // Times are appended in call order, oldest first. The window check relies on that
            // order.
            errorTimes.addLast(System.currentTimeMillis());
            // Keeping 10 times is enough, because the check needs only 5 recent errors. Dropping
            // older ones never changes its result.
            if (errorTimes.size() > 10L) {
                errorTimes.removeFirst();
            }
        }
        
        /** notify that an autofirmware download has been done */
        public synchronized void notifyAutoFirmwareDownload(boolean autoDownload) {
            firmwareAutoDownloaded = autoDownload;
        }

        /** @return  true if too many errors occured on this position */
        public synchronized boolean hasTooManyErrors() {
            // The window is exclusive: an error exactly 60000 ms old no longer counts.
            long      millisTimeLimit = System.currentTimeMillis() - 60000L;
            int       errorsInLimit   = 0;
            // Walks from newest to oldest and stops at the first time outside the window.
            for (int i = errorTimes.size() - 1; i >= 0; i--) {
                if (errorTimes.get(i) > millisTimeLimit) {
                    errorsInLimit++;
                } else {
                    break;
                }
            }
            if (errorsInLimit >= 5L) {
                return true;
            }
            return false;
        }
        
        /** @return  true if firmware has already been downloaded automatically */
        public synchronized boolean firmwareAutomaticallyDownloaded() {
            return firmwareAutoDownloaded;
        }
        
        /** @return  a string containting all the times that errors occurred */
        public synchronized String getErrorTimesString() {
            // A new formatter on each call, so no formatter state is shared between calls.
            SimpleDateFormat format      = new SimpleDateFormat("yyyyMMdd;HH:mm:ss");
            String           timesString = "";
            
            // Lists the times newest first.
            for (int i = errorTimes.size() - 1; i >= 0; i--) {
                timesString += format.format(errorTimes.get(i))+" ";
            }
            return timesString;
        }
        
        /** clear the error times.
         *  does NOT clear firmwareAutoDownloaded.
         */
        public synchronized void clearErrors() {
            errorTimes.clear();
        }
        
        public synchronized void clearFirmwareAutoDownloaded() {
            firmwareAutoDownloaded = false;
        }
        
        /** clears all entries */
        public synchronized void clear() {
            errorTimes.clear();
            firmwareAutoDownloaded = false;
        }
    }
    
}
