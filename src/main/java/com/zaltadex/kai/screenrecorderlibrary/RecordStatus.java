/*
 * Declares three constants, IDEL, RECORDING and STOPRECORDING, for recording state.
 */
package com.zaltadex.kai.screenrecorderlibrary;

public enum RecordStatus {
    IDEL,
    RECORDING,
    STOPRECORDING,
}
