package com.melrelor.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Helper annotation to indicate if a method depends on native code. This should be used for all
 * functions that will call into native code and also for variables that are stored in the jvm and should be
 * synchronized to the jvm from native code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface DependsOnNative { }
