/*
 * Describes one declared input of a processing method: its declared entry type, an optional id, a
 * bind expression, and templateProducer and waitUpTo strings. BindingUtility matches the id
 * against reference names and parses the binding text. The subclasses add no state; only their
 * class tells them apart. toString shows "??" when no type is set.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.model;

public abstract class EntryModel {
    /**
     * Compared against the reference name in a bind expression, e.g. "o" in "a = o.b".
     */
    private String id;
    private String templateProducer;
    private Class declaredType;
    /**
     * Null means the template is used without any field assignments.
     */
    private String binding;
    private String waitUpTo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplateProducer() {
        return templateProducer;
    }

    public void setTemplateProducer(String templateProducer) {
        this.templateProducer = templateProducer;
    }

    public Class getDeclaredType() {
        return declaredType;
    }

    public void setDeclaredType(Class declaredType) {
        this.declaredType = declaredType;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public String getWaitUpTo() {
        return waitUpTo;
    }

    public void setWaitUpTo(String waitUpTo) {
        this.waitUpTo = waitUpTo;
    }

    @Override
    public String toString() {
        return (declaredType!=null ? declaredType.getName() : "??") + "(id=" + id +
                ", templateProducer=" + templateProducer + ", binding=" + binding +
                ", waitUpTo=" + waitUpTo + ")";
    }
}
