/*
 * Builds a WorkerModel for a worker class by reflection. buildWorkerModel collects the class's
 * public methods that have at least one parameter annotated Read or Take.
 * buildProcessingMethodsModel turns each one into a ProcessingMethodModel with one EntryModel per
 * parameter, in parameter order. A parameter's kind comes from the first of its annotations whose
 * own type carries the EntryInjector meta-annotation. Read and Take give read or take models
 * filled from their non-empty attributes, and anything else gives an unspecified model. All
 * members are static and share no state.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.model.factory;

import com.dortanex.infrastructure.jini.space.component.annotations.Read;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.component.annotations.meta.EntryInjector;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.EntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.ProcessingMethodModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.ReadEntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.TakeEntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.UnspecifiedEntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.WorkerModel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

public class WorkerModelFactory {


	public static WorkerModel buildWorkerModel(Class workerClass) {
		WorkerModel model = new WorkerModel();
		if (workerClass != null) {
			model.setWorkerClass(workerClass);
		}
		// The processing method models are appended to the collection the new model already holds
		// rather than set in its place.
		model.getProcessingMethods().addAll(buildProcessingMethodsModels(workerClass));
		return model;
	}

	public static Collection<ProcessingMethodModel> buildProcessingMethodsModels(Class workerClass) {
		Collection<ProcessingMethodModel> processingMethodModels = new ArrayList<ProcessingMethodModel>();
		// getMethods returns only public methods, inherited ones included, so a non-public method
		// is never modeled even when its parameters are annotated.
		for (Method m : workerClass.getMethods()) {
			if(isSpaceProcessingMethod(m)) {
				processingMethodModels.add(buildProcessingMethodsModel(m));
			}
		}
		return processingMethodModels;
	}

	public static boolean isSpaceProcessingMethod(Method m) {
		for(Annotation[] paramAnnotations : m.getParameterAnnotations()) {
			for(Annotation annotation : paramAnnotations) {
				// One Read or Take parameter is enough for the method to qualify; its other
				// parameters still become inputs, as unspecified entries.
				if(annotation instanceof Read || annotation instanceof Take) {
					return true;
				}
			}
		}
		return false;
	}

	private static ProcessingMethodModel buildProcessingMethodsModel(Method m) {
		ProcessingMethodModel methodModel = new ProcessingMethodModel();
		methodModel.setMethod(m);
		Class[] paramTypes = m.getParameterTypes();
		Annotation[][] paramAnnotations = m.getParameterAnnotations();
		for(int i=0; i<paramTypes.length; i++) {
			Annotation entryInjection = null;
			for(Annotation annotation : paramAnnotations[i]) {
				// The test is on the meta-annotation, so an EntryInjector-marked annotation other
				// than Read or Take is picked here but then becomes an UnspecifiedEntryModel; only
				// the first match per parameter counts.
				if(annotation.annotationType().isAnnotationPresent(EntryInjector.class)) {
					entryInjection = annotation;
					break;
				}
			}
			methodModel.getInputs().add(buildParameterEntryModel(entryInjection, paramTypes[i]));
		}
		methodModel.setValidateOutputs(true);
		return methodModel;
	}

	private static EntryModel buildParameterEntryModel(Annotation entryInjection, Class paramType) {
		EntryModel model = null;
		if(entryInjection instanceof Read) {
			Read read = (Read)entryInjection;
			model = new ReadEntryModel();
			// An empty string counts as not given, so for example @Read(id="") leaves the model's
			// id untouched by this method.
			if(read.id() != null && read.id().length() > 0) {
				model.setId(read.id());
			}
			if(read.template() != null && read.template().length() > 0) {
				model.setTemplateProducer(read.template());
			}
			if(read.waitUpTo() != null && read.waitUpTo().length() > 0) {
				model.setWaitUpTo(read.waitUpTo());
			}
			if(read.bind() != null && read.bind().length() > 0) {
				model.setBinding(read.bind());
			}
		} else if(entryInjection instanceof Take) {
			Take take = (Take)entryInjection;
			model = new TakeEntryModel();
			if(take.id() != null && take.id().length() > 0) {
				model.setId(take.id());
			}
			if(take.template() != null && take.template().length() > 0) {
				model.setTemplateProducer(take.template());
			}
			if(take.waitUpTo() != null && take.waitUpTo().length() > 0) {
				model.setWaitUpTo(take.waitUpTo());
			}
			if(take.bind() != null && take.bind().length() > 0) {
				model.setBinding(take.bind());
			}
		} else {
			// Reached when the parameter had no EntryInjector annotation, i.e. entryInjection is
			// null.
			model = new UnspecifiedEntryModel();
		}
		model.setDeclaredType(paramType);
		return model;
	}

}
