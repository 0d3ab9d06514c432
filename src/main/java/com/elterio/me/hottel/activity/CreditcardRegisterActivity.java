/*
 * Collects card details from a form made of four card-number parts, an expiry month and year, a
 * two-character password and a last field that takes either a birthday or a business number, then
 * sends them for registration. One shared TextWatcher reads the FocusAdvancer stored in the
 * focused field's tag and moves focus on once that field is long enough. setPersonalMode switches
 * the last field between 6 and 10 characters by changing its label, length filter, advancer and
 * birthdayMaxLength, and isFormValid reads that value. On register, the form must pass isFormValid
 * and the terms box must be ticked. Only then is a CardCipher built with the stored user key and
 * handed to RegisterTask, which sends it off the UI thread and closes the screen on success.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.ApiResponse;
import com.elterio.me.hottel.server.CardCipher;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.widget.LoadingDialog;

public class CreditcardRegisterActivity extends Activity {

	private LoadingDialog loadingDialog;

	private TextView titleView;

	private RadioButton personalRadio;
	private RadioButton corporateRadio;
	private CheckBox termsCheckBox;
	private TextView birthdayLabel;
	private TextView birthdayGuide;
	private EditText cardNumberPart1;
	private EditText cardNumberPart2;
	private EditText cardNumberPart3;
	private EditText cardNumberPart4;
	private EditText expirationMonth;
	private EditText expirationYear;
	private EditText birthdayInput;
	private EditText passwordInput;
	/**
	 * The minimum length that isFormValid demands of birthdayInput. setPersonalMode sets it to 6
	 * or 10 so it matches the length filter in use.
	 */
	private int birthdayMaxLength;
	/**
	 * Built once in onCreate and swapped onto birthdayInput by setPersonalMode. The cap keeps the
	 * field from holding more characters than its mode's advancer and validity check expect.
	 */
	private InputFilter[] birthdayFilters;
	private InputFilter[] businessNumberFilters;
	/**
	 * Advancers for the last field in each mode. Only one of them sits in birthdayInput's tag at a
	 * time, as chosen by setPersonalMode.
	 */
	private FocusAdvancer birthdayValidator;
	private FocusAdvancer businessNumberValidator;

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// All eight fields share this watcher, and the Editable alone does not say which field
			// changed, so the focused view is taken as the one being edited.
			EditText currentFocus = (EditText)getCurrentFocus();
			FocusAdvancer advancer = (FocusAdvancer)currentFocus.getTag();
			// A field without a tag has no advance rule, and the edit is left as it is.
			if (advancer != null) {
				advancer.check(currentFocus, s);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_home:
				finish();
				break;
			case R.id.button_personal:
				// Mode is reapplied only when it actually changes, so tapping the already-selected
				// option leaves the filters and tag alone.
				if (!personalRadio.isChecked()) {
					setPersonalMode(true);
				}
				break;
			case R.id.button_corporation:
				if (personalRadio.isChecked()) {
					setPersonalMode(false);
				}
				break;
			case R.id.button_terms:
				// Flips the checkbox from a separate button rather than from the box itself.
				termsCheckBox.setChecked(!termsCheckBox.isChecked());
				break;
			case R.id.layout_terms:
				Intent intent = new Intent(CreditcardRegisterActivity.this, WebViewActivity.class);
				intent.putExtra("title", getString(R.string.setting_terms));
				intent.putExtra("url", "http://service.example/view3/register_card_terms");
				startActivity(intent);
				break;
			case R.id.button_register:
				// Completeness is checked before the terms box. Each failure shows its own toast,
				// and nothing is sent.
				if (isFormValid()) {
					if (termsCheckBox.isChecked()) {
						// The dialog stays up until RegisterTask.handleResult dismisses it when
						// the request returns.
						loadingDialog.show();

						RegisterTask registerTask = new RegisterTask();

						// Seeded with the "user_key" preference, or an empty string when none is
						// stored.
						CardCipher.CardInfoBuilder builder = new CardCipher.CardInfoBuilder(
								HottelUtil.getPreference().getStringPreferences("user_key", ""));
						builder.month(expirationMonth.getText().toString());
						builder.year(expirationYear.getText().toString());
						builder.number(cardNumberPart1.getText().toString(), cardNumberPart2.getText().toString(),
								cardNumberPart3.getText().toString(), cardNumberPart4.getText().toString());
						builder.password(passwordInput.getText().toString());
						builder.birthday(birthdayInput.getText().toString());
						CardCipher cardInfo = builder.build();

						// requestRegister reads only the first element of the varargs, so exactly
						// one card is sent per task.
						registerTask.execute(cardInfo);
					} else {
						Toast.makeText(CreditcardRegisterActivity.this,
								R.string.creditcard_error_terms, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(CreditcardRegisterActivity.this,
							R.string.creditcard_error_input, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	// Moves focus on once the field has reached its required length
	private class FocusAdvancer {

		/**
		 * Character count at which check moves focus on.
		 */
		private int requiredLength;

		public FocusAdvancer(int requiredLength) {
			this.requiredLength = requiredLength;
		}

		/**
		 * Focus moves only when the field holds at least requiredLength characters and its IME
		 * action is Next; a field with any other action keeps focus. The target is the view named
		 * by the field's next-focus-left id. For example, with requiredLength 4, typing the fourth
		 * digit into cardNumberPart1 moves focus.
		 */
		public void check(EditText editText, Editable editable) {
			if (editable.length() >= requiredLength
					&& editText.getImeOptions() == EditorInfo.IME_ACTION_NEXT) {
				findViewById(editText.getNextFocusLeftId()).requestFocus();
			}
		}
	}
	
	private class RegisterTask extends AsyncTask<CardCipher, Object, ApiResponse> {
		
		/**
		 * Called from doInBackground, so the network call runs off the UI thread. It uses a new
		 * HottelServerApi for each request.
		 */
		protected ApiResponse requestRegister(CardCipher...params) {
			HottelServerApi api = new HottelServerApi();
			ApiResponse response = api.requestCreditcardRegister(params[0]);
			return response;
		}

		/**
		 * Called from onPostExecute on the UI thread. It dismisses the dialog before looking at
		 * the result. Success closes the screen, while failure shows a toast and keeps what the
		 * user typed.
		 */
		protected void handleResult(ApiResponse resultObject) {
			super.onPostExecute(resultObject);
			loadingDialog.dismiss();

			if (resultObject.Success()) {
				finish();
			} else {
				Toast.makeText(CreditcardRegisterActivity.this,
						R.string.creditcard_error_register, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected ApiResponse doInBackground(CardCipher... params) {
			return requestRegister(params);
		}

		@Override
		protected void onPostExecute(ApiResponse resultObject) {
			handleResult(resultObject);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity finishes instead of rebuilding the form, so card input is never
		// restored from saved state.
		if (savedInstanceState != null) {
			finish();
		} else {
			overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

			setContentView(R.layout.activity_creditcard_register);

			loadingDialog = new LoadingDialog(this);

			titleView = (TextView)findViewById(R.id.textview_title);
			titleView.setText(R.string.creditcard_register_title);

			findViewById(R.id.button_home).setOnClickListener(clickListener);
			findViewById(R.id.button_personal).setOnClickListener(clickListener);
			findViewById(R.id.button_corporation).setOnClickListener(clickListener);
			findViewById(R.id.button_terms).setOnClickListener(clickListener);
			findViewById(R.id.button_register).setOnClickListener(clickListener);
			findViewById(R.id.layout_terms).setOnClickListener(clickListener);
			termsCheckBox = (CheckBox)findViewById(R.id.checkbox_terms);
			personalRadio = (RadioButton)findViewById(R.id.radio_personal);
			corporateRadio = (RadioButton)findViewById(R.id.radio_corporation);
			birthdayLabel = (TextView)findViewById(R.id.textview_birthday);
			birthdayGuide = (TextView)findViewById(R.id.textview_birthday_guide);

			cardNumberPart1 = (EditText)findViewById(R.id.edittext_number_01);
			cardNumberPart2 = (EditText) findViewById(R.id.edittext_number_02);
			cardNumberPart3 = (EditText) findViewById(R.id.edittext_number_03);
			cardNumberPart4 = (EditText) findViewById(R.id.edittext_number_04);
			expirationMonth = (EditText) findViewById(R.id.edittext_expiration_month);
			expirationYear = (EditText) findViewById(R.id.edittext_expiration_year);
			birthdayInput = (EditText) findViewById(R.id.edittext_birthday);
			passwordInput = (EditText)findViewById(R.id.edittext_password);

			// The 6 and 10 here must stay equal to the FocusAdvancer lengths below and to the
			// birthdayMaxLength values in setPersonalMode; changing one means changing all three.
			birthdayFilters = new InputFilter[1];
			birthdayFilters[0] = new InputFilter.LengthFilter(6);
			businessNumberFilters = new InputFilter[1];
			businessNumberFilters[0] = new InputFilter.LengthFilter(10);

			cardNumberPart1.addTextChangedListener(textWatcher);
			cardNumberPart2.addTextChangedListener(textWatcher);
			cardNumberPart3.addTextChangedListener(textWatcher);
			cardNumberPart4.addTextChangedListener(textWatcher);
			expirationMonth.addTextChangedListener(textWatcher);
			expirationYear.addTextChangedListener(textWatcher);
			birthdayInput.addTextChangedListener(textWatcher);
			passwordInput.addTextChangedListener(textWatcher);

			// One instance serves all four number fields because it holds only the required length
			// and keeps no per-field state.
			FocusAdvancer creditNumberAdvancer = new FocusAdvancer(4);
			cardNumberPart1.setTag(creditNumberAdvancer);
			cardNumberPart2.setTag(creditNumberAdvancer);
			cardNumberPart3.setTag(creditNumberAdvancer);
			cardNumberPart4.setTag(creditNumberAdvancer);
			// Month, year and password all advance after 2 characters, which matches their length
			// of 2 or more in isFormValid.
			FocusAdvancer smallAdvancer = new FocusAdvancer(2);
			expirationMonth.setTag(smallAdvancer);
			expirationYear.setTag(smallAdvancer);
			passwordInput.setTag(smallAdvancer);
			birthdayValidator = new FocusAdvancer(6);
			businessNumberValidator = new FocusAdvancer(10);

			// Personal mode also installs the birthday filter and advancer, so birthdayInput has
			// no tag until this runs.
			setPersonalMode(true);
			personalRadio.setChecked(true);
		}
	}

	/**
	 * Keeps the two radio buttons exclusive by hand. It also keeps the label, guide text, length
	 * filter, advancer tag and birthdayMaxLength in step for the chosen mode.
	 */
	private void setPersonalMode(boolean isPersonal) {
		personalRadio.setChecked(isPersonal);
		corporateRadio.setChecked(!isPersonal);

		if (isPersonal) {
			birthdayMaxLength = 6;
			birthdayLabel.setText(R.string.creditcard_birthday);
			birthdayGuide.setText(R.string.creditcard_birthday_guide);
			birthdayInput.setFilters(birthdayFilters);
			birthdayInput.setTag(birthdayValidator);
		} else {
			birthdayMaxLength = 10;
			birthdayLabel.setText(R.string.creditcard_businessnumber);
			birthdayGuide.setText(R.string.creditcard_businessnumber_guide);
			birthdayInput.setFilters(businessNumberFilters);
			birthdayInput.setTag(businessNumberValidator);
		}
	}
	
	/**
	 * Each field must reach its required length. In corporate mode the filter caps the last field
	 * at 10 and the check needs 10, so 9 characters fail and 10 pass.
	 */
	private boolean isFormValid() {
		return cardNumberPart1.length() >= 4 &&
			cardNumberPart2.length() >= 4 &&
			cardNumberPart3.length() >= 4 &&
			cardNumberPart4.length() >= 4 &&
			expirationMonth.length() >= 2 &&
			expirationYear.length() >= 2 &&
			passwordInput.length() >= 2 &&
			birthdayInput.length() >= birthdayMaxLength;
	}

}
