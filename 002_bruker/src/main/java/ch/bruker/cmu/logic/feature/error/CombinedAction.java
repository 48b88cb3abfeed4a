/*
 * Accumulates the actions of failing errors into the single action that CmuErrorSet exposes. The
 * owner calls clear, then addAction once for each failing member. Each call can only raise the
 * result, so the order of adds does not change the LEDs, severity, buzzer or alarm flags. It only
 * decides the order of target states and which text is kept for a duplicate error number. copy
 * takes a snapshot with fresh collections.
 */
package ch.bruker.cmu.logic.feature.error;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Merge of the actions of all currently failing errors: union of target states, worst LED colour,
 * highest severity, buzzer and alarm output if any action requests them, and email texts.
 */
public class CombinedAction<StateType, EmailHeaderType> implements CmuActionIfc<StateType, EmailHeaderType> {

    /**
     * Concatenated across the added actions without removing duplicates.
     */
    private Vector<StateType> targetStates = new Vector<>();
    private boolean buzzerOn = false;
    private boolean alarmOutputOn = false;

    private CmuIoLedColor systemLed = CmuIoLedColor.LED_GREEN;
    private CmuIoLedColor compressorLed = CmuIoLedColor.LED_GREEN;
    private CmuIoLedColor micsLed = CmuIoLedColor.LED_GREEN;

    private CmuAction.SeverityLevel severityLevel = CmuAction.SeverityLevel.OK;
    private Vector<ErrorText<EmailHeaderType>> errorTexts = new Vector<ErrorText<EmailHeaderType>>();

    /**
     * Collects only the entries set to true, and only from actions that have their buzzer on.
     */
    private Map<Integer, Boolean> buzzerOnMap = new HashMap<>();

    public void addAction(final CmuActionIfc<StateType, EmailHeaderType> action) {
        // A null action, such as the one a CmuError without an action returns, adds nothing.
        if (action == null) {
            return;
        }

        targetStates.addAll(action.getSystemTargetStates());

        if (action.getBuzzerOn()) {
            buzzerOn = true;
            for(final Map.Entry<Integer, Boolean> e : action.getBuzzerOnMap().entrySet()) {
                if(e.getValue()) {
                    buzzerOnMap.put(e.getKey(), e.getValue());
                }
            }
        }

        alarmOutputOn |= action.getAlarmOutputOn();
        systemLed = addColor(systemLed, action.getSystemLed());
        compressorLed = addColor(compressorLed, action.getCompressorLed());
        micsLed = addColor(micsLed, action.getMicsLed());

        // Keeps the highest severity, judged by enum declaration order.
        if (severityLevel.ordinal() < action.getSeverityLevel().ordinal()) {
            severityLevel = action.getSeverityLevel();
        }
        // Texts come only from actions that send email. ErrorText equality compares the error
        // number, so the first text for a number is kept and later ones with the same number are
        // dropped.
        if (action.sendEmail()) {
            for(final ErrorText<EmailHeaderType> e : action.getErrorTexts()) {
                if (!errorTexts.contains(e)) {
                    errorTexts.add(e);
                }
            }
        }
    }

    /**
     * Searches only the collected email texts, so an error whose action does not send email is not
     * found.
     */
    public boolean contains(final int errorNumber) {
        for(final ErrorText<EmailHeaderType> e : errorTexts) {
            if(e.errorNumber == errorNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the defaults; this is needed before rebuilding from a new set of failing errors,
     * since addAction only ever raises values.
     */
    public void clear() {
        targetStates.clear();
        buzzerOn = false;
        alarmOutputOn = false;
        systemLed = CmuIoLedColor.LED_GREEN;
        compressorLed = CmuIoLedColor.LED_GREEN;
        micsLed = CmuIoLedColor.LED_GREEN;
        severityLevel = CmuAction.SeverityLevel.OK;
        errorTexts.clear();
        buzzerOnMap.clear();
    }

    /**
     * Error texts are copied one by one, and states and buzzer entries go into new collections.
     * Later clear or addAction calls on this object therefore leave the copy unchanged, while the
     * state objects themselves are shared.
     */
    public CombinedAction<StateType, EmailHeaderType> copy() {
        final CombinedAction<StateType, EmailHeaderType> a = new CombinedAction<StateType, EmailHeaderType>();

        a.buzzerOn = buzzerOn;
        a.alarmOutputOn = alarmOutputOn;
        a.compressorLed = compressorLed;

        a.errorTexts = new Vector<ErrorText<EmailHeaderType>>(errorTexts.size());
        for (final ErrorText<EmailHeaderType> e : errorTexts) {
            a.errorTexts.add(e.copy());
        }

        a.micsLed = micsLed;
        a.severityLevel = severityLevel;
        a.systemLed = systemLed;
        a.targetStates.addAll(targetStates);
        a.buzzerOnMap.putAll(buzzerOnMap);

        return a;
    }

    /**
     * Red beats yellow, which beats green: green plus yellow gives yellow, yellow plus red gives
     * red, and red plus yellow stays red; a green input never lowers the colour.
     */
    private CmuIoLedColor addColor(final CmuIoLedColor combinedColor, final CmuIoLedColor newColor) {
        CmuIoLedColor color = combinedColor;
        switch (newColor) {
            case LED_GREEN: {
                break;
            }
            case LED_RED: {
                color = CmuIoLedColor.LED_RED;
                break;
            }
            case LED_YELLOW: {
                if(combinedColor == CmuIoLedColor.LED_GREEN) {
                    color = CmuIoLedColor.LED_YELLOW;
                }
                break;
            }
        }

        return color;
    }

    @Override
    public CmuIoLedColor getSystemLed() {
        return systemLed;
    }

    @Override
    public CmuIoLedColor getCompressorLed() {
        return compressorLed;
    }

    @Override
    public CmuIoLedColor getMicsLed() {
        return micsLed;
    }

    @Override
    public boolean getBuzzerOn() {
        return buzzerOn;
    }

    @Override
    public boolean getAlarmOutputOn() {
        return alarmOutputOn;
    }

    @Override
    public Map<Integer, Boolean> getBuzzerOnMap() {
        return buzzerOnMap;
    }

    @Override
    public CmuAction.SeverityLevel getSeverityLevel() {
        return severityLevel;
    }

    @Override
    public Vector<StateType> getSystemTargetStates() {
        return targetStates;
    }

    @Override
    public Vector<ErrorText<EmailHeaderType>> getErrorTexts() {
        return errorTexts;
    }

    /**
     * Always true, so when this combined action is added to another one, its collected texts pass
     * on.
     */
    @Override
    public boolean sendEmail() {
        return true;
    }

}
