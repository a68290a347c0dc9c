/*
 * Four status constants, with no fields or behaviour attached.
 */
package com.allavan.rastherandroid.under;

public enum UnderCommunicationStatus {
    INIT,
    STARTED,
    PAUSED,
    STOPED
}
