// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.meta;

public @interface Property {
    boolean viewable() default false;

    boolean editable() default false;

    int order() default 0;

    Class<?> valueTransformer() default Object.class;
}
