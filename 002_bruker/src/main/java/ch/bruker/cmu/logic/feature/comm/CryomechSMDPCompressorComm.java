/*
 * Polls a serial-line compressor by feeding command strings to a CompressorRs232ComHandler. After
 * construction, intitialize must supply the handler and the address parameter before loop is
 * called. loop runs as a two-state machine: first a one-time sweep over InitialReadWriteState,
 * then, on each call, a fixed number of commands. These come from the commandFifo queue filled by
 * sendCommand or, when that is empty, from the rotating CyclicReadWriteState list. restart rewinds
 * both iterators and returns to the initial sweep.
 */
package ch.bruker.cmu.logic.feature.comm;

import ch.bruker.cmu.hal.CompressorRs232ComHandler;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.util.com.CryoMechSyconComProtocol;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class CryomechSMDPCompressorComm {
    private CompressorRs232ComHandler compressorCommandParam;
    private final static int PARAMETERS_PER_SECOND = 2; //Number of commands sent per loop call
    /**
     * EnumSet iterates in declaration order, so the order of the constants sets the order of
     * requests.
     */
    EnumSet<InitialReadWriteState> initialReadWriteStateSet;
    EnumSet<CyclicReadWriteState> cyclicReadWriteStateSet;
    Iterator<InitialReadWriteState> initialReadWriteStateIterator;
    Iterator<CyclicReadWriteState> cyclicReadWriteStateIterator;
    InitialReadWriteState initialReadWriteState;
    CyclicReadWriteState cyclicReadWriteState;
    private CompressorCommState compressorCommState;
    private Int32Parameter compressorAddressParam;
    /**
     * Commands queued by sendCommand, which are sent ahead of cyclic polling.
     */
    Queue<CryoMechSyconComProtocol.CryomechSMDPCommandEnum> commandFifo = new LinkedList<CryoMechSyconComProtocol.CryomechSMDPCommandEnum>();


    public CryomechSMDPCompressorComm(Configuration config) {
        initialReadWriteStateSet = EnumSet.allOf(InitialReadWriteState.class);
        cyclicReadWriteStateSet = EnumSet.allOf(CyclicReadWriteState.class);
        // Runs before intitialize, so the handler is still null here and restart's null check
        // skips clearing its queue.
        restart();
    }

    public void intitialize(CompressorRs232ComHandler compressorCommandParam, Int32Parameter compressorAddressParam) {
        this.compressorCommandParam = compressorCommandParam;
        this.compressorAddressParam = compressorAddressParam;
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
                    // InitialReadWriteState declares no constants, so this loop sends nothing and
                    // the first call only switches to cyclic mode.
                    while (initialReadWriteStateIterator.hasNext()) {
                        initialReadWriteState = initialReadWriteStateIterator.next();
                        CryoMechSyconComProtocol.CryomechSMDPCommandEnum command = initialReadWriteState.cprReadWriteCommand;
                        // The address parameter's value is read on every send, so a changed
                        // address applies from the next command on.
                        compressorCommandParam.compressorCommand(CryoMechSyconComProtocol.getCommand(command, compressorAddressParam.getValue()), command.direction);
                    }
                    compressorCommState = CompressorCommState.CYCLIC_RW;
                    break;
                case CYCLIC_RW:
                    // With an empty queue the nine cyclic entries go out in pairs: COMPR_ON and
                    // HELIUM_T, then INPUT_WATER_T and OUTPUT_WATER_T, and so on. The fifth call
                    // sends ERROR_CODE_STATUS and then starts again at COMPR_ON. A queued command
                    // takes one slot without advancing the rotation.
                    for(int i = 0; i < PARAMETERS_PER_SECOND; i++) {
                        if(!commandFifo.isEmpty()){
                            CryoMechSyconComProtocol.CryomechSMDPCommandEnum command = commandFifo.remove();
                            compressorCommandParam.compressorCommand(CryoMechSyconComProtocol.getCommand(command, compressorAddressParam.getValue()), command.direction);
                        }else {
                            // Rewinding the iterator before next() keeps the cyclic list repeating
                            // endlessly.
                            if (!cyclicReadWriteStateIterator.hasNext()) {
                                cyclicReadWriteStateIterator = cyclicReadWriteStateSet.iterator();
                            }
                            cyclicReadWriteState = cyclicReadWriteStateIterator.next();
                            CryoMechSyconComProtocol.CryomechSMDPCommandEnum command = cyclicReadWriteState.cprReadWriteCommand;
                            compressorCommandParam.compressorCommand(CryoMechSyconComProtocol.getCommand(command, compressorAddressParam.getValue()), command.direction);
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the caller keeps looping. If a send throws
            // during the initial sweep, the state stays INITIAL_RW and the next call resumes the
            // iterator at the following entry.
            e.printStackTrace();

        }
    }

    /**
     * A command already waiting in the queue is not added again, so repeated requests made before
     * loop drains it cost one send. Always returns true.
     */
    public boolean sendCommand(CryoMechSyconComProtocol.CryomechSMDPCommandEnum command){
        if(!commandFifo.contains(command)) {
            commandFifo.add(command);
        }
        return true;
    }

    enum InitialReadWriteState
    {
        ;

        public final CryoMechSyconComProtocol.CryomechSMDPCommandEnum cprReadWriteCommand;

        private InitialReadWriteState(CryoMechSyconComProtocol.CryomechSMDPCommandEnum cprReadWriteCommand) {
            this.cprReadWriteCommand = cprReadWriteCommand;
        }
    }

    enum CyclicReadWriteState
    {
        COMPR_ON(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.COMPR_ON),
        HELIUM_T(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.HELIUM_T),
        INPUT_WATER_T(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.INPUT_WATER_T),
        OUTPUT_WATER_T(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.OUTPUT_WATER_T),
        OIL_T(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.OIL_T),
        HE_LOW_P_AVG(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.HE_LOW_P_AVG),
        HE_HIGH_P_AVG(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.HE_HIGH_P_AVG),
        READ_OP_MINUTES(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.READ_OP_MINUTES),
        ERROR_CODE_STATUS(CryoMechSyconComProtocol.CryomechSMDPCommandEnum.ERROR_CODE_STATUS)
        ;

        public final CryoMechSyconComProtocol.CryomechSMDPCommandEnum cprReadWriteCommand;

        private CyclicReadWriteState(CryoMechSyconComProtocol.CryomechSMDPCommandEnum cprReadWriteCommand) {
            this.cprReadWriteCommand = cprReadWriteCommand;
        }
    }

    enum CompressorCommState {
        INITIAL_RW,
        CYCLIC_RW
    }
}
