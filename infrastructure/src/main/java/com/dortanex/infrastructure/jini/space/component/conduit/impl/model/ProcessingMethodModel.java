/*
 * Pairs a reflected method with its ordered input models and an output-validation flag. The input
 * list order is the position BindingUtility uses to resolve references to earlier inputs. toString
 * dereferences method, so it must be set before printing.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ProcessingMethodModel {

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public List<EntryModel> getInputs() {
        return inputs;
    }

    public void setInputs(List<EntryModel> inputs) {
        this.inputs = inputs;
    }

    public Boolean getValidateOutputs() {
        return validateOutputs;
    }

    public void setValidateOutputs(Boolean validateOutputs) {
        this.validateOutputs = validateOutputs;
    }

    @Override
    public String toString() {
        return method.getName() + " <- " + inputs;
    }

    private Method method;
    private List<EntryModel> inputs = new ArrayList<>();
    /**
     * A Boolean rather than boolean, so null can mean not set.
     */
    private Boolean validateOutputs;
}
