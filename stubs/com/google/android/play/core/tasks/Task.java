/*
 * Stand-in for Play Core's tasks.Task (see README): a task that the in-memory store completes at
 * once with its result, so a success listener is called when it is added.
 */
package com.google.android.play.core.tasks;

public class Task<ResultT> {

    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        listener.onSuccess(result);
        return this;
    }
}
