/*
 * Checks a value against rule arguments; ValidatorFactory supplies regex.
 */
package com.app.common.validator;

public interface IValidator {
	ValidatorResult validate(String value, String args);
}
