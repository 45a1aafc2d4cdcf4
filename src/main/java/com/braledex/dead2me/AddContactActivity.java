package com.braledex.dead2me;

/**
 * Form for burying a whole number. It is AddStartsWithActivity's form, storing a contact instead
 * of a fragment.
 */
public class AddContactActivity extends AddStartsWithActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_contact;
	}

	@Override
	protected void store(String name, String cleanPhone, String message) {
		datasource.createContact(name, cleanPhone, message);
		addToNumberCache(cleanPhone);
	}

	@Override
	protected String getBlankWarning() {
		return "Name and Phone number must not be blank";
	}
}
