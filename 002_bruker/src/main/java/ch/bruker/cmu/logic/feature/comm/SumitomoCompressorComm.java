/*
 * Runs the same polling scheme for a Sumitomo compressor. intitialize supplies the
 * CompressorRs232ComHandler, and then each loop call either completes the one-time initial sweep
 * or sends two commands. Commands queued through sendCommand take precedence over the rotating
 * list of status reads. Command text comes from SumitomoComProtocol.getCommand without any device
 * address. restart returns to the initial sweep and rewinds both iterators.
 */
package ch.bruker.cmu.logic.feature.comm;

import ch.bruker.cmu.hal.CompressorRs232ComHandler;
import ch.bruker.jac.config.Configuration;
import ch.bruker.util.com.SumitomoComProtocol;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class SumitomoCompressorComm {
    private CompressorRs232ComHandler compressorCommandParam;
    /**
     * Number of commands sent per loop call in cyclic mode.
     */
    private final static int PARAMETERS_PER_SECOND = 2;
    EnumSet<InitialReadWriteState> initialReadWriteStateSet;
    EnumSet<CyclicReadWriteState> cyclicReadWriteStateSet;
    Iterator<InitialReadWriteState> initialReadWriteStateIterator;
    Iterator<CyclicReadWriteState> cyclicReadWriteStateIterator;
    InitialReadWriteState initialReadWriteState;
    CyclicReadWriteState cyclicReadWriteState;
    Queue<SumitomoComProtocol.SumitomoCommandEnum> commandFifo = new LinkedList<SumitomoComProtocol.SumitomoCommandEnum>();


    CompressorCommState compressorCommState;



    public SumitomoCompressorComm(Configuration config) {
        initialReadWriteStateSet = EnumSet.allOf(InitialReadWriteState.class);
        cyclicReadWriteStateSet = EnumSet.allOf(CyclicReadWriteState.class);
        // Runs before intitialize has set a handler, so restart's null check skips clearing the
        // handler queue.
        restart();
    }

    public void intitialize(CompressorRs232ComHandler compressorCommandParam) {
        this.compressorCommandParam = compressorCommandParam;
    }

    public void restart() {
        compressorCommState = CompressorCommState.INITIAL_RW;
        initialReadWriteStateIterator = initialReadWriteStateSet.iterator();
        cyclicReadWriteStateIterator = cyclicReadWriteStateSet.iterator();
        if (compressorCommandParam != null) {
            compressorCommandParam.clearCommandQueue();
        }

    }

    public void loop(){
        try {
            switch (compressorCommState) {
                case INITIAL_RW:
                    // InitialReadWriteState has no constants, so this sweep is empty and the first
                    // call just enters cyclic mode.
                    while (initialReadWriteStateIterator.hasNext()) {
                        initialReadWriteState = initialReadWriteStateIterator.next();
                        SumitomoComProtocol.SumitomoCommandEnum command = initialReadWriteState.cprReadWriteCommand;
                        compressorCommandParam.compressorCommand(SumitomoComProtocol.getCommand(command), command.direction);
                    }
                    compressorCommState = CompressorCommState.CYCLIC_RW;
                    break;
                case CYCLIC_RW:
                    // With four cyclic entries and two sends per call, an empty queue alternates
                    // between READ_ALL_PRESS plus READ_ALL_TEMP and READ_STATUS plus READ_FW_OPH.
                    // A queued command takes one slot, and the other slot sends the next cyclic
                    // entry, which shifts the pairing.
                    for(int i = 0; i < PARAMETERS_PER_SECOND; i++) {
                        if(!commandFifo.isEmpty()){
                            SumitomoComProtocol.SumitomoCommandEnum command = commandFifo.remove();
                            compressorCommandParam.compressorCommand(SumitomoComProtocol.getCommand(command), command.direction);
                        }else {
                            // Rewinding the iterator once it is exhausted lets the status reads
                            // repeat without end.
                            if (!cyclicReadWriteStateIterator.hasNext()) {
                                cyclicReadWriteStateIterator = cyclicReadWriteStateSet.iterator();
                            }
                            cyclicReadWriteState = cyclicReadWriteStateIterator.next();
                            SumitomoComProtocol.SumitomoCommandEnum command = cyclicReadWriteState.cprReadWriteCommand;
                            compressorCommandParam.compressorCommand(SumitomoComProtocol.getCommand(command), command.direction);
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            // Failures are only printed, so the caller's loop is not interrupted. A throw during
            // the sweep leaves the state at INITIAL_RW for the next call.
            e.printStackTrace();

        }
    }

    /**
     * Duplicate requests still waiting are dropped, so the queue holds one entry per command. The
     * result is always true.
     */
    public boolean sendCommand(SumitomoComProtocol.SumitomoCommandEnum command){
        if(!commandFifo.contains(command)) {
            commandFifo.add(command);
        }
        return true;
    }

    enum InitialReadWriteState
    {
        ;

        public final SumitomoComProtocol.SumitomoCommandEnum cprReadWriteCommand;

        private InitialReadWriteState(SumitomoComProtocol.SumitomoCommandEnum cprReadWriteCommand) {
            this.cprReadWriteCommand = cprReadWriteCommand;
        }
    }

    enum CyclicReadWriteState
    {
        READ_ALL_PRESS(SumitomoComProtocol.SumitomoCommandEnum.READ_ALL_PRESS),
        READ_ALL_TEMP(SumitomoComProtocol.SumitomoCommandEnum.READ_ALL_TEMP),
        READ_STATUS(SumitomoComProtocol.SumitomoCommandEnum.READ_STATUS),
        READ_FW_OPH(SumitomoComProtocol.SumitomoCommandEnum.READ_FW_OPH);

        public final SumitomoComProtocol.SumitomoCommandEnum cprReadWriteCommand;

        private CyclicReadWriteState(SumitomoComProtocol.SumitomoCommandEnum cprReadWriteCommand) {
            this.cprReadWriteCommand = cprReadWriteCommand;
        }
    }

    enum CompressorCommState {
        INITIAL_RW,
        CYCLIC_RW
    }
}
