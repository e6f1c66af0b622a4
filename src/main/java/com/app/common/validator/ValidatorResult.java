/*
 * Outcome of one validation; isSuccess stays false until set.
 */
package com.app.common.validator;

public class ValidatorResult {
	public boolean isSuccess;
}
