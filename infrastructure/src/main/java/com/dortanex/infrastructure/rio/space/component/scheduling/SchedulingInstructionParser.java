/*
 * Turns a component parameter map into SchedulingInstruction objects. Each key matching '@schedule
 * <method> as <name>' must map to a Map holding 'cronSchedule' and optionally 'populateEntryWith';
 * keys that do not match are ignored. The first bad entry aborts the whole parse with
 * InvalidSchedulingInstruction, so callers get either all instructions or none.
 */
package com.dortanex.infrastructure.rio.space.component.scheduling;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulingInstructionParser
{
    /**
     * An empty map yields an empty set; a null map fails with NullPointerException at entrySet.
     */
    public static Set<SchedulingInstruction> parseFromParameters( Map<String,Object> parameters ) throws InvalidSchedulingInstruction
    {
        Set<SchedulingInstruction> schedulingInstructions = new HashSet<SchedulingInstruction>();
        for ( Map.Entry<String,Object> mapEntry : parameters.entrySet() ) {
            Matcher m = schedulePattern.matcher(mapEntry.getKey());
            // matches() requires the whole key to fit: '@schedule doWork as nightly run' gives
            // group 1 'doWork' and group 2 'nightly run', while a key with trailing text before
            // '@schedule' is skipped.
            if ( m.matches() ) {
                if ( mapEntry.getValue() instanceof Map ) {
                    // The cast is unchecked; a non-String value under 'cronSchedule' or
                    // 'populateEntryWith' only fails with ClassCastException when it is assigned
                    // to the String setter.
                    Map<String,String> values = ( Map<String,String> ) mapEntry.getValue();
                    SchedulingInstruction schedulingInstruction = new SchedulingInstruction();
                    schedulingInstruction.setWorkerMethodName( m.group(1) );
                    schedulingInstruction.setScheduleName( m.group(2) );
                    schedulingInstruction.setPopulateEntryWith( values.get("populateEntryWith") );
                    // Checked before add, so a missing cron schedule never leaves a partly filled
                    // instruction in the result.
                    if ( values.get("cronSchedule") == null )
                        throw new InvalidSchedulingInstruction("An @schedule instruction must specify a 'cronSchedule'");
                    schedulingInstruction.setCronSchedule( values.get("cronSchedule") );
                    schedulingInstructions.add( schedulingInstruction );
                } else {
                    throw new InvalidSchedulingInstruction( "The parameter value for an @schedule instruction must be a map" );
                }
            }
        }
        return schedulingInstructions;
    }

    // Matches parameter keys of the form "@schedule <workerMethodName> as <scheduleName>"
    private static Pattern schedulePattern = Pattern.compile("@schedule\\s+([^ ]+)\\s+as\\s+(.+)");
    private static final Logger logger = LoggerFactory.getLogger(SchedulingInstructionParser.class);

}
