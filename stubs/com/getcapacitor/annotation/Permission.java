/*
 * Stand-in for Capacitor's bridge (not Capacitor's code): an alias for a group of Android
 * permission strings.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String alias();

  String[] strings();
}
