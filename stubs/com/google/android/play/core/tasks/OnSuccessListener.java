/*
 * Stand-in for Play Core's tasks.OnSuccessListener, which the Play Core 1.x library holds (see README).
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
