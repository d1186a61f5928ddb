/*
 * A callback pair for a task's outcome: a typed result on success, an int code on failure.
 */
package com.dalmeria.studio;

/**
 * Receives the outcome of a background task: its result, or an error code (-1 when the task
 * failed).
 */
public interface TaskListener<T> {
	void onSuccess(T result);

	void onError(int code);
}
