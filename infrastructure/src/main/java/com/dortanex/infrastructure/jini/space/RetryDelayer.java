package com.dortanex.infrastructure.jini.space;

public class RetryDelayer {
	
	private Integer currentNumberOfIterations = 0;
	private final Long waitTime; // In ms!
	private final Integer maxNumberOfIterations;
	
	public RetryDelayer () {
		this.waitTime = 5 * 1000L;
		this.maxNumberOfIterations = 4;
	}
	public RetryDelayer (Integer maxNumberOfIterations, Long waitTime) {
		this.waitTime = waitTime;
		this.maxNumberOfIterations = maxNumberOfIterations;
	}
	
	/**
	 * Sleeps on every maxNumberOfIterations-th call, then resets the count. With the defaults that
	 * is 5000 ms after every fourth call. If interrupted, the count is not reset, so the next call
	 * sleeps again, and the thread's interrupt status is set again for the caller to see.
	 */
	public void indicateRetry () {
		currentNumberOfIterations ++;
		if (currentNumberOfIterations.intValue () >= maxNumberOfIterations) {
			try { 
				Thread.sleep(waitTime.longValue ());
				currentNumberOfIterations = 0;
				} 
			catch (InterruptedException e)  { 
				Thread.currentThread().interrupt();
				return;
				}
		}
	}
	
}
