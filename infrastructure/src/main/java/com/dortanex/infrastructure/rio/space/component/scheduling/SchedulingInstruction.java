/*
 * Serializable holder for one parsed schedule: the worker method name, schedule name and cron
 * expression taken from an '@schedule' parameter, plus optional JSON text that PublishEntry uses
 * to populate the entry it publishes.
 */
package com.dortanex.infrastructure.rio.space.component.scheduling;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class SchedulingInstruction implements Serializable
{
    @NotNull
    public String getWorkerMethodName()
    {
        return workerMethodName;
    }

    public void setWorkerMethodName( String workerMethodName )
    {
        this.workerMethodName = workerMethodName;
    }

    @NotNull
    public String getCronSchedule()
    {
        return cronSchedule;
    }

    public void setCronSchedule( String cronSchedule )
    {
        this.cronSchedule = cronSchedule;
    }

    private String workerMethodName;
    private String scheduleName;
    private String cronSchedule;

    public String getPopulateEntryWith() {
        return populateEntryWith;
    }

    public void setPopulateEntryWith(String populateEntryWith) {
        this.populateEntryWith = populateEntryWith;
    }

    /**
     * May be null, in which case PublishEntry skips JSON population.
     */
    private String populateEntryWith;

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    /**
     * populateEntryWith is left out of this text. Because equals and hashCode are not overridden,
     * a HashSet of these keeps every instance as distinct.
     */
    @Override
    public String toString()
    {
        return "SchedulingInstruction{" +
                "workerMethodName='" + workerMethodName + '\'' +
                ", scheduleName='" + scheduleName + '\'' +
                ", cronSchedule='" + cronSchedule + '\'' +
                '}';
    }
}
