/*
 * Adds client-side checks to a new-profile HTML form that is already on the page when the GWT
 * module loads. onModuleLoad wraps the form's inputs and registers one FieldValidator per field
 * with a shared FormValidator. It also attaches blur or key-up handlers that re-check single
 * fields. Email, username and captcha checks return an error at once for blank or malformed input;
 * otherwise they start an asynchronous call on the lazily created RPC service and return null, and
 * a non-empty server reply is later set as the field error. The apply button asks the validator
 * about the whole form, and the email box also feeds a generated username through a FieldSync.
 */
package tsi.sdk.gwt.newprofile.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;

public class NewProfile implements EntryPoint {
	/**
	 * Shared by all instances; it stays null until getService first runs.
	 */
	private static NewProfileServiceAsync service = null;

	/**
	 * Creates the RPC proxy on first use and points it at a fixed relative endpoint, so every
	 * later call reuses the same proxy.
	 */
	public final static NewProfileServiceAsync getService() {
		if (service == null) {
			service = (NewProfileServiceAsync) GWT
					.create(NewProfileService.class);
			ServiceDefTarget target = (ServiceDefTarget) service;
			target.setServiceEntryPoint("/traction/gwt/newprofile");
		}
		return service;
	}

	/**
	 * Every field validator below is registered here, and all blur handlers and RPC callbacks
	 * report into this one instance.
	 */
	protected FormValidator validator;
	protected TextBox emailBox;
	protected TextBox usernameBox;
	protected TextBox captchaBox;

	@Override
	public void onModuleLoad() {

		validator = new FormValidator();

		// The result of getInput goes straight to TextBox.wrap, so these two inputs must be on the
		// page; the captcha input below is optional.
		emailBox = TextBox.wrap(getInput("newuser_email"));
		usernameBox = TextBox.wrap(getInput("newuser_username"));

		InputElement captchaElm = getInput("captcha");
		if (captchaElm != null) {
			captchaBox = TextBox.wrap(captchaElm);
		}

		// Must run after emailBox is wrapped, since the generator installs its handlers on it.
		addUsernameGenerator();

		addEmailValidator();
		addUsernameValidator();

		addPasswordValidator();

		if (captchaBox != null) {
			addCaptchaValidator();
		}

		// The first argument marks fields that become optional when isIndividual is true; here
		// only organisation name and job title set it.
		addNotEmptyValidator(false, "newuser_profile_firstname", //
				i18n.core.newprofile_error_message_generic_required_information());
		addNotEmptyValidator(false, "newuser_profile_lastname", //
				i18n.core.newprofile_error_message_generic_required_information());

		addNotEmptyValidator(true, "newuser_profile_org_name", //
				i18n.core.profile_org_name_required_note());
		addNotEmptyValidator(true, "newuser_profile_jobtitle", //
				i18n.core.profile_jobtitle_required_note());

		addNotEmptyValidator(false, "newuser_profile_phone", //
				i18n.core.newprofile_error_message_generic_required_information());

		// Blocks form submission only when a synchronous check fails; server checks answer later
		// and cannot stop it.
		Button apply = Button.wrap(DOM.getElementById("apply"));
		apply.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// When every check passes, the click goes ahead with the browser's default action.
				if (!validator.isValid(true)) {
					event.preventDefault();
				}

			}
		});
	}

	/**
	 * True when '@' appears anywhere, e.g. for "a@b" and even for "@"; it is only a coarse check
	 * made before the server call.
	 */
	private boolean hasAtSymbol(String email) {
		int at = email.indexOf('@');
		return at != -1;
	}

	private void addEmailValidator() {
		String id = "newuser_email";
		validator.addValidator(id, //
				new FieldValidator() {

					@Override
					public String getValidationError(String id, Element elm) {
						// Reads the input by id rather than through elm; null means the input is
						// not on the page, which counts as valid.
						String email = getInputValue("newuser_email");
						if (email == null) {
							return null; // no email
						}
						if (email.trim().length() == 0) {
							return i18n.core.newprofile_error_message_generic_required_information();
						}
						// Without '@' no server call is made and the invalid error blocks
						// submission.
						if (!hasAtSymbol(email)) {
							return i18n.core.newprofile_error_message_email_invalid();
						}
						// The server answer arrives after this method has returned null, so it
						// can only show an error, never change the result of isValid.
						getService().validateEmail(email,
								new AsyncCallback<String>() {

									@Override
									public void onSuccess(String result) {
										// A null or empty reply leaves the field's current state
										// as it is.
										if (result != null
												&& result.length() > 0) {
											validator.setFieldError(
													"newuser_email", result);
										}

									}

									// A failed call is dropped, so the field just shows no server
									// error.
									@Override
									public void onFailure(
											Throwable caught) {
									}

								});
						return null;
					}

				});
		// On blur, blank or '@'-less input gets its error set directly; otherwise isFieldValid
		// runs the registered validator, which starts the server check.
		emailBox.addBlurHandler(new BlurHandler() {

			@Override
			public void onBlur(BlurEvent event) {
				String email = getInputValue("newuser_email");
				// Assumes the email input exists; a missing one throws here.
				if (email.trim().length() == 0) {
					validator
							.setFieldError(
									"newuser_email",
									i18n.core.newprofile_error_message_generic_required_information());
				} else if (hasAtSymbol(email)) {
					validator.isFieldValid("newuser_email");
				} else {
					validator
							.setFieldError(
									"newuser_email",
									i18n.core.newprofile_error_message_email_invalid());
				}

			}
		});
	}

	private void addUsernameValidator() {
		String id = "newuser_username";
		validator.addValidator(id, //
				new FieldValidator() {
					@Override
					public String getValidationError(String id, Element elm) {
						// As with email, an absent input counts as valid, and whitespace-only
						// input gets the no-username error.
						String username = getInputValue("newuser_username");
						if (username == null) {
							return null; // no username
						}
						if (username.trim().length() == 0) {
							return i18n.core.newprofile_error_message_no_username();
						}

						// Any non-blank username goes to the server; a non-empty reply is shown as
						// the error.
						getService().validateUsername(username,
								new AsyncCallback<String>() {

									@Override
									public void onSuccess(String result) {
										if (result != null
												&& result.length() > 0) {
											validator.setFieldError(
													"newuser_username", result);
										}
									}

									@Override
									public void onFailure(Throwable caught) {
									}

								});
						return null;
					}
				});
		usernameBox.addBlurHandler(new BlurHandler() {

			@Override
			public void onBlur(BlurEvent event) {
				// Each time focus leaves the box, the registered check runs again, with a new
				// server call for any non-blank value.
				validator.isFieldValid("newuser_username");
			}
		});
	}

	private void addCaptchaValidator() {
		String id = "captcha";
		validator.addValidator(id, //
				new FieldValidator() {
					@Override
					public String getValidationError(String id, Element elm) {

						// Both the captcha id and the typed text are needed, so a page lacking
						// either skips the check. Whitespace-only text is not treated as empty and
						// goes to the server.
						String captcha_id = getInputValue("captcha_id");
						String captcha_text = getInputValue("captcha");
						if (captcha_text == null || captcha_id == null) {
							return null; // not here
						}
						if (captcha_text.length() == 0) {
							return i18n.core.newprofile_error_captcha_empty();
						}
						getService().validateCaptcha(captcha_id, captcha_text,
								new AsyncCallback<String>() {

									@Override
									public void onSuccess(String result) {
										if (result != null
												&& result.length() > 0) {
											validator.setFieldError("captcha",
													result);
										}
									}

									@Override
									public void onFailure(Throwable caught) {
									}

								});
						return null;
					}
				});
		captchaBox.addBlurHandler(new BlurHandler() {

			@Override
			public void onBlur(BlurEvent event) {
				validator.isFieldValid("captcha");
			}
		});
		// Lengths under three do nothing: after "ab" no check runs, and deleting back to two
		// characters leaves any earlier message in place.
		captchaBox.addKeyUpHandler(new KeyUpHandler() {

			@Override
			public void onKeyUp(KeyUpEvent event) {
				String value = captchaBox.getValue();
				if (value != null) {
					// Checks as soon as three characters are typed; longer input hides the error
					// with an empty message, which still sets the error style.
					if (value.length() == 3) {
						validator.isFieldValid("captcha"); // go!
					} else if (value.length() > 3) {
						validator.setFieldError("captcha", ""); // hide
					}
				}
			}
		});
	}

	/**
	 * Reads the selected option of the organisation type select. With no such element or no
	 * selection it returns false, so the organisation fields stay required.
	 */
	public boolean isIndividual() {
		Element elm = DOM.getElementById("id-newuser_profile_org_type");
		if (elm != null) {
			SelectElement select = SelectElement.as(elm);
			int index = select.getSelectedIndex();
			if (index != -1) {
				String value = select.getOptions().getItem(
						index).getValue();
				// The "home" organisation type marks an individual, for whom organisation fields
				// are optional.
				return value != null && value.equals("home");
			}
		}
		return false;
	}

	/**
	 * Passes a null box so the other overload wraps the input itself.
	 */
	private void addNotEmptyValidator(final boolean unlessIndividual,
			final String id, final String error) {
		addNotEmptyValidator(unlessIndividual, null, id, error);
	}

	/**
	 * When box is null the input is wrapped here; the handler attaches only if the input exists.
	 */
	private void addNotEmptyValidator(final boolean unlessIndividual,
			TextBox box, //
			final String id, final String error) {
		// The check reads the element handed in by the validator rather than looking the id up
		// again.
		validator.addValidator(id, //
				new FieldValidator() {

					@Override
					public String getValidationError(String fieldId, //
							Element field) {
						// Assumes the element exists; the validator is registered even when
						// getInput found nothing.
						InputElement input = InputElement.as(field);
						String value = input.getValue();
						// Whitespace-only input counts as empty: "  " gives the error, while " x"
						// gives null.
						String ret = value != null && value.trim().length() > 0 ? null
								: error;
						// Fields flagged unlessIndividual are required only for non-individuals.
						if (ret != null && unlessIndividual && isIndividual()) {
							ret = null;
						}
						return ret;
					}
				});
		InputElement elm = getInput(id);
		if (elm != null) {
			if (box == null)
				box = TextBox.wrap(elm);
			// Blur re-runs only this field's validator.
			box.addBlurHandler(new BlurHandler() {

				@Override
				public void onBlur(BlurEvent event) {
					validator.isFieldValid(id);
				}
			});
		}
	}

	public InputElement getInput(String id) {
		// Page elements carry an "id-" prefix, so getInput("captcha") looks for "id-captcha". A
		// missing element is logged and null is returned, and callers treat null as an absent
		// field.
		Element elm = DOM.getElementById("id-" + id);
		if (elm != null) {
			return InputElement.as(elm);
		} else {
			GWT.log("getInput can't find input element id=" + id);
			return null;
		}
	}

	/**
	 * Null when the input is absent, otherwise its current value, which may be empty.
	 */
	public String getInputValue(String id) {
		String ret = null;
		InputElement input = getInput(id);
		if (input != null) {
			ret = input.getValue();
		}
		return ret;
	}

	/**
	 * Only the email-based generator is installed.
	 */
	private void addUsernameGenerator() {
		addEmailToUsername();
	}

	/**
	 * Unused; it always throws because FieldSync needs a TextBox to install on.
	 */
	private void addName2Username() {
		new FieldSync() {

			@Override
			public String getGeneratedValue() {
				String first = getInputValue("newuser_profile_firstname");
				String last = getInputValue("newuser_profile_lastname");
				String ret = first.toLowerCase();
				if (ret.length() > 0 && last.length() > 0) {
					ret += ".";
				}
				ret += last.toLowerCase();
				return ret;
			}

			@Override
			public InputElement getDynamicField() {
				return getInput("newuser_username");
			}

		};
		throw new RuntimeException("needs TextBox like email");
	}

	private void addEmailToUsername() {
		FieldSync email2username = new FieldSync() {

			@Override
			public String getGeneratedValue() {
				String email = getInputValue("newuser_email");
				if (email != null) {
					int at = email.indexOf('@');
					return at != -1 ? email.substring(0, at) : email;
				}
				return null;
			}

			@Override
			public InputElement getDynamicField() {
				// The generated value is aimed at the username input, looked up again on each
				// call.
				return getInput("newuser_username");
			}

		};
		email2username.install(emailBox);
	}

	public void addPasswordValidator() {
		validator.addValidator("newuser_password", //
				new FieldValidator() {

					@Override
					public String getValidationError(String fieldId, //
							Element field) {
						// Password and confirm values are compared exactly as typed, with no
						// trimming.
						InputElement input = InputElement.as(field);
						String pw = input.getValue();
						// The confirm input id is the password id plus "-confirm".
						String pw2 = getInputValue(fieldId + "-confirm");
						// A blank password fails with the no-password error before any comparison.
						// A non-blank one must equal the confirm value, so a missing confirm
						// input, read as null, also gives the mismatch error.
						if (pw != null && pw.trim().length() != 0) {
							if (!pw.equals(pw2)) {
								return i18n.core.error_message_password_confirm_mismatch();
							}
						} else {
							return i18n.core.newprofile_error_message_no_password();
						}
						return null;
					}
				});
		// Each call to validate re-checks the password field, and that check also compares the
		// confirm value.
		PasswordHandler pw = new PasswordHandler() {

			@Override
			public void validate() {
				validator.isFieldValid("newuser_password");
			}
		};
		// Both inputs are passed as getInput found them, so either may be null if it is absent
		// from the page.
		pw.install(getInput("newuser_password"), //
				getInput("newuser_password-confirm"));
	}

}
