// Stand-in of the host server: the documentation annotation of the web services.
package com.belrorel.webservice.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface WSDoc {

	String description() default "";

	boolean documented() default true;
}
