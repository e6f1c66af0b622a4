package com.app.common.validator;

public class ValidatorFactory {
	/**
	 * Passes when the whole value matches the regular expression args.
	 */
	private static final IValidator regexValidator = new IValidator() {
		@Override
		public ValidatorResult validate(String value, String args) {
			ValidatorResult result = new ValidatorResult();
			result.isSuccess = value.matches(args);
			return result;
		}
	};

	/**
	 * Unknown types, and none, give null.
	 */
	public static IValidator getValidator(String type) {
		if ("regex".equals(type)) {
			return regexValidator;
		}
		return null;
	}
}
