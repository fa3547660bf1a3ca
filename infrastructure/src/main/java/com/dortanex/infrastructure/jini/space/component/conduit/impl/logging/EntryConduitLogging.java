/*
 * Builds a multi-line log summary of one worker invocation: the worker name, then one line per
 * input and per new output. An input whose exact class also appears among the outputs is labelled
 * modified, otherwise consumed. Outputs are listed only when no input has their class, so a
 * modified entry appears once. Each line shows the class simple name fitted to 20 characters and
 * the id and traceId public fields; it also shows the lease for everything not consumed.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.logging;

import com.dortanex.infrastructure.jini.space.component.conduit.impl.LeaseTimeCalculator;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.ProcessingMethodModel;

import java.lang.reflect.Field;
import java.util.List;

import net.jini.core.entry.Entry;

public class EntryConduitLogging {

    private enum ActionType {
        consumed,
        modified,
        produced
    }

    public static String renderInputsOutputsSummary(ProcessingMethodModel workerModel,
                                                    String workerName,
                                                    List<Entry> inputs,
                                                    List<Entry> outputs) {
        int objNameMaxLen = 20;
        String s = workerName;
        for (Entry input : inputs) {
            s += renderEntryLine(input, containsClass(outputs, input.getClass()) ? ActionType.modified : ActionType.consumed, objNameMaxLen);
        }
        for (Entry output : outputs) {
            if (!containsClass(inputs, output.getClass())) {
                s += renderEntryLine(output, ActionType.produced, objNameMaxLen);
            }
        }
        return s;
    }

    private static String renderEntryLine(Entry object, ActionType actionType, int objNameMaxLen) {
        long leaseMs = LeaseTimeCalculator.calculateLeaseTime(object);
        // leases longer than half of Long.MAX_VALUE are shown as unlimited
        String lease = Long.MAX_VALUE / 2 < leaseMs ? "forever" : (leaseMs / 60000) + "min";

        // The lease argument is always passed, but only the non-consumed pattern has a slot for
        // it, and String.format ignores the extra argument. Example: "\n ~modified Order id=7
        // traceId=abc @1min" for a 90000 ms lease, since minutes are truncated.
        return String.format("\n ~%s %-" + objNameMaxLen + "s %s %s" + (!actionType.equals(ActionType.consumed) ? " @%s" : ""),
                actionType,
                trimTo(object.getClass().getSimpleName(), objNameMaxLen),
                renderSimpleProp(object, "id"),
                renderSimpleProp(object, "traceId"),
                lease);
    }

    /**
     * Keeps len-1 characters plus an ellipsis, so a 25-character name becomes 19 characters
     * followed by "…", matching the 20-character column.
     */
    private static Object trimTo(String s, int len) {
        if (s!=null && s.length()>len) {
            return s.substring(0, len-1) + "\u2026";
        } else {
            return s;
        }
    }

    /**
     * A missing or inaccessible field is rendered inline rather than thrown, so one odd entry
     * cannot break the summary.
     */
    private static String renderSimpleProp(Entry object, String fieldName) {
        try {
            Field f = object.getClass().getField(fieldName);
            return fieldName + "=" + String.valueOf(f.get(object));
        } catch (NoSuchFieldException e) {
            return fieldName + "=(no such field)";
        } catch (IllegalAccessException e) {
            return fieldName + "=(access denied)";
        }
    }

    /**
     * Compares exact classes, so a subclass instance does not match; a null list or class gives
     * false.
     */
    private static boolean containsClass (List<?> objects, Class cls) {
        if (objects!=null && cls!=null) {
            for (Object o : objects)
                if (o.getClass().equals(cls)) return true;
        }
        return false;
    }
}
