/*
 * Two named dismissal modes, SYSTEM and MANUAL.
 */
package com.syteria.core.app;

public enum DismissMode {

    SYSTEM,

    MANUAL
}
