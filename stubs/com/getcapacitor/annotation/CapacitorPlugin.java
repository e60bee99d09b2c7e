// Stand-in for Capacitor's Android runtime: the annotation that names a plugin for the page.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Capacitor's annotation also declares permissions and requestCodes, but this stub keeps only
     * name.
     */
    String name();
}
