/*
 * Enum with no constants, so any variable of this type can only hold null.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
}
