package com.dortanex.util.creation.contextual;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/**
 * Creates objects whose {@link ContextuallySet} fields fill themselves.
 */
public class Contextually {

	/**
	 * Creates an instance with no context: each public {@link ContextuallySet} field gets its
	 * producer's value, else its defaultProducer's, else its defaultValue (an enum by constant
	 * name). Fields that only a context can fill stay null.
	 */
	public static <T> T create(Class<T> type) throws ReflectiveOperationException {
		T instance = type.getDeclaredConstructor().newInstance();
		for (Field field : type.getFields()) {
			ContextuallySet contextuallySet = field.getAnnotation(ContextuallySet.class);
			if (contextuallySet == null) {
				continue;
			}
			if (contextuallySet.producer() != Supplier.class) {
				field.set(instance, contextuallySet.producer().getDeclaredConstructor().newInstance().get());
			} else if (contextuallySet.defaultProducer() != Supplier.class) {
				field.set(instance, contextuallySet.defaultProducer().getDeclaredConstructor().newInstance().get());
			} else if (contextuallySet.defaultValue().length() > 0) {
				field.set(instance, field.getType().isEnum()
						? Enum.valueOf((Class) field.getType(), contextuallySet.defaultValue())
						: contextuallySet.defaultValue());
			}
		}
		return instance;
	}
}
