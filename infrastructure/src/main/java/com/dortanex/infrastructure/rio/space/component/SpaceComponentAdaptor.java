/*
 * Adapts a plain space component to the Rio service-bean lifecycle: each Rio callback on this
 * class runs the component's public no-argument void methods carrying the matching annotation.
 * Before advertising, it checks that the JavaSpace and TransactionManager associations are set,
 * starts an optional single-threaded Quartz scheduler that runs PublishEntry cron jobs, and starts
 * a SimpleEntryConduit that drives the component against the space. Unadvertising shuts the
 * scheduler down, then stops the conduit and deregisters its watches. Context, parameters, space
 * and transaction manager must all be set before startWorker, since scheduling and the conduit
 * read them.
 */
package com.dortanex.infrastructure.rio.space.component;

import com.dortanex.infrastructure.jini.space.component.conduit.EntryConduit;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduit;
import com.dortanex.infrastructure.rio.space.component.scheduling.InvalidSchedulingInstruction;
import com.dortanex.infrastructure.rio.space.component.scheduling.PublishEntry;
import com.dortanex.infrastructure.rio.space.component.scheduling.SchedulingInstruction;
import com.dortanex.infrastructure.rio.space.component.scheduling.SchedulingInstructionParser;
import com.dortanex.infrastructure.rio.space.component.util.InjectionHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import net.jini.core.entry.Entry;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.rioproject.associations.Association;
import org.rioproject.bean.Initialized;
import org.rioproject.bean.PostUnAdvertise;
import org.rioproject.bean.PreAdvertise;
import org.rioproject.bean.PreDestroy;
import org.rioproject.bean.SetParameters;
import org.rioproject.bean.SetServiceBeanContext;
import org.rioproject.bean.Started;
import org.rioproject.core.jsb.ServiceBeanContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SpaceComponentAdaptor<T> {

	/**
	 * The component is stored first, so later parameter injection and lifecycle callbacks have a
	 * target.
	 */
	public SpaceComponentAdaptor(T spaceComponent) {
		setSpaceComponent(spaceComponent);
	}

	@SetServiceBeanContext
	public void setServiceBeanContext(ServiceBeanContext context) {
		this.serviceBeanContext = context;
	}

	@Initialized
	public void initialized() {
		notifyWorker(Initialized.class);
	}

	@Started
	public void started() {
		// Components see PostConstruct callbacks before their Started callbacks.
		try {
			notifyWorker(PostConstruct.class);
			notifyWorker(Started.class);
		} catch (RuntimeException e) {
			// Logged with the component's identity and rethrown unchanged, so the container still
			// sees the failure.
			logger.error("Failed to configure worker " + this.spaceComponent + ": " + e.getMessage(), e);
			throw e;
		}
	}

	@PreAdvertise
	public void startWorker() {
		// Both references are checked before anything is created, so a missing one starts no
		// scheduler and no conduit.
		if (this.space == null)
			throw new RuntimeException("No reference to a JavaSpace provided");
		if (this.transactionManager == null)
			throw new RuntimeException("No reference to a TransactionManager provided");
		try {
			startSchedulingServices();
			// compareAndSet keeps a conduit that is already running. A new SimpleEntryConduit is
			// still constructed on every call, even when it is then discarded.
			conduitReference.compareAndSet(null,
					new SimpleEntryConduit(serviceBeanContext.getServiceElement().getName()));
			if (conduitReference.get() != null) {
				logger.debug("Starting worker: " + this.serviceBeanContext.getServiceElement().getName());
				// The associations are resolved here, so the conduit gets the JavaSpace and
				// TransactionManager services themselves, along with the raw configuration
				// parameters.
				conduitReference.get().start(spaceComponent, this.space.getService(),
						transactionManager.getService(), parameters);
				logger.info("Started worker: " + this.serviceBeanContext.getServiceElement().getName());
			}

			// The component's PreAdvertise callbacks run after its conduit is started and before
			// watches are registered.
			notifyWorker(PreAdvertise.class);

			if (serviceBeanContext != null) {
				try {
					logger.debug("Registering watches for: " + spaceComponent);
					// A refused registration is only logged as a warning, and the worker keeps
					// running.
					serviceBeanContext.getWatchRegistry().register(conduitReference.get().getWatches());
				} catch (Exception e) {
					logger.warn("Watches registration refused for " + spaceComponent + ": " + e.getMessage());
				}
			}
		} catch (Exception e) {
			// A failure is logged and rethrown, so the caller does not advertise a worker that never
			// runs.
			logger.error("Failed to start worker " + spaceComponent + ": " + e.getMessage(), e);
			throw new RuntimeException("Failed to start worker " + spaceComponent, e);
		}
	}

	/**
	 * Starts a single-threaded Quartz scheduler and schedules a cron job for each scheduling instruction found
	 * in the configuration parameters.
	 */
	private void startSchedulingServices() throws SchedulerException {
		try {
			// An empty set means no Quartz scheduler is created at all.
			Set<SchedulingInstruction> schedulingInstructions = SchedulingInstructionParser
					.parseFromParameters(parameters);
			if (!schedulingInstructions.isEmpty()) {
				Properties quartzProperties = new Properties();
				// The scheduler's instance name is the service element name. With a thread count
				// of 1, this bean's scheduled jobs run one at a time.
				quartzProperties.put("org.quartz.scheduler.instanceName",
						this.serviceBeanContext.getServiceElement().getName());
				quartzProperties.put("org.quartz.threadPool.threadCount", "1");
				SchedulerFactory schedFact = new StdSchedulerFactory(quartzProperties);
				// compareAndSet reuses a scheduler left from an earlier start instead of creating
				// a second one.
				scheduler.compareAndSet(null, schedFact.getScheduler());
				scheduler.get().start();
				for (SchedulingInstruction instruction : schedulingInstructions) {
					// Throws a RuntimeException if the named worker method is missing or
					// unsuitable. startWorker's catch wraps it, so advertising fails.
					Class clazz = determineRequestParameterForWorkerMethod(getSpaceComponent(), instruction);
					JobDataMap jobDataMap = new JobDataMap();
					jobDataMap.putAll(buildScheduledEntryJobDataMap(instruction,
							this.space.getService(), clazz));
					// Job and trigger share one identity: the schedule name within a group named
					// after the service element.
					JobDetail jobDetail = JobBuilder.newJob(PublishEntry.class)
							.withIdentity(instruction.getScheduleName(),
									this.serviceBeanContext.getServiceElement().getName())
							.usingJobData(jobDataMap).build();
					Trigger trigger = TriggerBuilder.newTrigger()
							.withIdentity(instruction.getScheduleName(),
									this.serviceBeanContext.getServiceElement().getName())
							.withSchedule(CronScheduleBuilder.cronSchedule(instruction.getCronSchedule()))
							.forJob(jobDetail).build();
					scheduler.get().scheduleJob(jobDetail, trigger);
				}
			}
		} catch (InvalidSchedulingInstruction invalidSchedulingInstruction) {
			// Parse errors surface as SchedulerException, so startWorker's catch reports them like
			// any other start failure.
			throw new SchedulerException(invalidSchedulingInstruction);
		}
	}

	/**
	 * Returns the Entry type of the first parameter of the named worker method.
	 */
	public Class determineRequestParameterForWorkerMethod(T spaceComponent, SchedulingInstruction instruction) {
		try {
			// getDeclaredMethods sees only methods declared on the component's own class, not
			// inherited ones. The first method with the right name and at least one parameter
			// decides the result. For example, process(MyEntry e) yields MyEntry.class, while
			// process(String s) throws.
			Method[] allMethods = spaceComponent.getClass().getDeclaredMethods();
			for (Method m : allMethods) {
				if (m.getName().equals(instruction.getWorkerMethodName())) {
					Class<?>[] params = m.getParameterTypes();
					if (params.length > 0) {
						Class firstRequestParameterClass = Class.forName(params[0].getName());
						if (Entry.class.isAssignableFrom(firstRequestParameterClass)) {
							return firstRequestParameterClass;
						} else {
							throw new RuntimeException(
									"The operation " + instruction.getWorkerMethodName() + " is not a valid worker method");
						}
					}
				}
			}
			// Reached when no declared method has that name, or every method with that name takes
			// no parameters.
			throw new RuntimeException(
					"A request to schedule a worker method for which the method does not exist "
							+ ": method name " + instruction.getWorkerMethodName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	Map<String, Object> buildScheduledEntryJobDataMap(SchedulingInstruction instruction, JavaSpace05 service,
			Class firstParameterOfWorkerMethod) {
		// Builds the data handed to each PublishEntry job: the instruction, the JavaSpace and the
		// request Entry class, stored under fixed string keys.
		Map<String, Object> jobDataMap = new JobDataMap();
		jobDataMap.put("schedulingInstruction", instruction);
		jobDataMap.put("space", service);
		jobDataMap.put("requestEntryClass", firstParameterOfWorkerMethod);
		return jobDataMap;
	}

	private void stopSchedulingServices() {
		// The reference is null when no instructions were scheduled or after an earlier stop.
		if (scheduler.get() != null) {
			try {
				if (scheduler.get().isStarted()) {
					logger.debug("Stopping Quartz scheduler");
					// shutdown(true) waits for running jobs to finish before returning.
					scheduler.get().shutdown(true);
					// A shut-down scheduler cannot start again: the next advertise builds a new one.
					scheduler.set(null);
				} else {
					logger.warn("Quartz scheduler has already been stopped");
				}
			} catch (SchedulerException e) {
				// A failed shutdown is only logged, so teardown of the conduit still proceeds.
				logger.error("Failed to stop Quartz scheduler: " + e.getMessage(), e);
			}
		}
	}

	@PostUnAdvertise
	public void stopConduit() {
		// getAndSet(null) detaches the conduit atomically, so a repeated stop finds null and skips
		// the stop and deregistration.
		EntryConduit conduit = conduitReference.getAndSet(null);
		// The scheduler shuts down, waiting for jobs, before the conduit stops; also when a failed
		// start left it running with no conduit.
		stopSchedulingServices();
		if (conduit != null) {
			logger.info("Stopping worker: " + this.spaceComponent.getClass().getName());
			conduit.stop();
			try {
				logger.debug("De-registering watches for: " + spaceComponent);
				serviceBeanContext.getWatchRegistry().deregister(conduit.getWatches());
			} catch (Exception e) {
				// Deregistration failure is only logged, and the worker still counts as stopped.
				logger.warn("Error de-registering watches: " + e.getMessage());
			}
			logger.debug("Stopped worker: " + this.spaceComponent.getClass().getName());
		}
		// The component's PostUnAdvertise callbacks run whether or not a conduit was running.
		notifyWorker(PostUnAdvertise.class);
	}

	@PreDestroy
	public void preDestroy() {
		// shutdownNow interrupts running tasks and drops queued ones before the component's
		// destroy callbacks run.
		executorService.shutdownNow();
		// Both the javax and the Rio PreDestroy annotations are honoured, with javax callbacks
		// invoked first.
		notifyWorker(javax.annotation.PreDestroy.class);
		notifyWorker(org.rioproject.bean.PreDestroy.class);
	}

	private void setSpaceComponent(T spaceComponent) {
		this.spaceComponent = spaceComponent;
		logger.debug("Set space component to: " + spaceComponent);
	}

	public void setSpace(Association<JavaSpace05> space) {
		this.space = space;
		logger.debug("Set space reference to: " + space);
	}

	public void setTransactionManager(Association<TransactionManager> transactionManager) {
		this.transactionManager = transactionManager;
		logger.debug("Set transaction manager reference to: " + transactionManager);
	}

	@SetParameters
	public final void setConfigurationParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
		logger.debug("Received " + parameters.size() + " configuration parameter(s)");
		if (logger.isDebugEnabled()) {
			logger.debug("Configuration parameters: " + parameters);
		}
		// Parameter values are handed to InjectionHelper along with the component each time
		// parameters arrive.
		InjectionHelper.inject(this.spaceComponent, parameters);
	}

	protected T getSpaceComponent() {
		return spaceComponent;
	}

	/**
	 * Invokes every public, no-argument, void method of the space component carrying the given annotation.
	 */
	protected void notifyWorker(Class<? extends Annotation> lifecycleAnnotation) {
		if (spaceComponent != null) {
			// getMethods includes inherited public methods, so annotated callbacks declared in
			// superclasses run too. Reflection gives no fixed order among several callbacks.
			for (Method m : this.spaceComponent.getClass().getMethods()) {
				if (Modifier.isPublic(m.getModifiers()) && m.getReturnType().equals(void.class) &&
						m.getParameterTypes().length == 0 && m.isAnnotationPresent(lifecycleAnnotation)) {
					try {
						m.invoke(this.spaceComponent);
					} catch (IllegalAccessException e) {
						throw new RuntimeException("Lifecycle callback '" + m.getName() + "()' in "
								+ this.spaceComponent.getClass().getName() + " is not accessible");
					} catch (InvocationTargetException e) {
						// Runtime exceptions from a callback propagate unchanged. Checked ones are
						// wrapped with the method and class names.
						if (e.getTargetException() instanceof RuntimeException) {
							throw (RuntimeException) e.getTargetException();
						} else {
							throw new RuntimeException("Callback '" + m.getName() + "()' in "
									+ this.spaceComponent.getClass().getName() + " threw exception",
									e.getTargetException());
						}
					}
				}
			}
		}
	}

	/**
	 * The conduit reference stays null until startWorker and is reset by stopConduit.
	 */
	private AtomicReference<EntryConduit> conduitReference = new AtomicReference<EntryConduit>();
	ExecutorService executorService = Executors.newCachedThreadPool();
	private Map<String, Object> parameters;
	private T spaceComponent;
	private Association<JavaSpace05> space;
	private Association<TransactionManager> transactionManager;
	private ServiceBeanContext serviceBeanContext;
	/**
	 * The scheduler stays null until some scheduling instruction is found, and is cleared again
	 * after a successful shutdown.
	 */
	AtomicReference<Scheduler> scheduler = new AtomicReference<Scheduler>();
	private static final Logger logger = LoggerFactory.getLogger(SpaceComponentAdaptor.class);

}
