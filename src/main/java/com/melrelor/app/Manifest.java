/*
 * Holds the custom permission names declared under the app package as string constants.
 */
package com.melrelor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.melrelor.app.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.melrelor.app.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA = "com.melrelor.app.permission.UA_DATA";
  }
}
