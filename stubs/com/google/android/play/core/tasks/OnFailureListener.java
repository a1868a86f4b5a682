/*
 * Stand-in for Play Core's tasks.OnFailureListener, which the Play Core 1.x library holds (see README).
 */
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
