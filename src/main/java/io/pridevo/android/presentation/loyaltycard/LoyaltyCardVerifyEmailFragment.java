/*
 * Reads the email and help message from its arguments, then checks the code the user types against
 * that email through the repository. The request runs with the form disabled and the progress
 * indicator shown, and its answer is delivered on the main handler. On success the info fragment
 * replaces this one and loads balance and QR code when it resumes. On failure the form is enabled
 * again and known error codes become localized dialog text.
 */
package io.pridevo.android.presentation.loyaltycard;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.data.PiggyException;
import io.pridevo.android.data.repository.PiggyRepository;
import io.pridevo.android.presentation.BaseActivity;

public class LoyaltyCardVerifyEmailFragment extends Fragment {

    private static final String TAG = "LoyaltyCardVerifyEmailFragment";
    /**
     * Argument keys filled in by the sign-in fragment; they are package-private so that fragment
     * can reach them.
     */
    static final String ARG_HELP_MESSAGE = "ARG_HELP_MESSAGE";
    static final String ARG_EMAIL = "ARG_EMAIL";

    private EditText mCodeEditText;
    private Button mVerifyButton;

    /**
     * Stays empty when no arguments were supplied, and that empty value is what would be sent with
     * the code.
     */
    private String mEmail = "";

    public LoyaltyCardVerifyEmailFragment() {
        super(R.layout.fragment_loyaltycard_verify_email);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String helpMessage = "";
        Bundle args = getArguments();
        if(args != null) {
            // A missing key falls back to an empty string, which the help text view below then
            // hides.
            helpMessage = args.getString(ARG_HELP_MESSAGE, "");
            mEmail = args.getString(ARG_EMAIL, "");
        }

        TextView helpMessageTextView = view.findViewById(R.id.helpMessageTextView);
        // The help text view is optional in the layout, so it is only set up when present.
        if(helpMessageTextView != null) {
            helpMessageTextView.setText(helpMessage);
            helpMessageTextView.setVisibility(helpMessage.isEmpty() ? View.GONE : View.VISIBLE);
        }

        mCodeEditText = view.findViewById(R.id.codeEditText);
        mVerifyButton = view.findViewById(R.id.verifyButton);

        mVerifyButton.setOnClickListener((btn) -> doVerify());
    }

    private void doVerify() {
        BaseActivity activity = (BaseActivity)getActivity();
        if(activity == null) return;

        MyApplication app = (MyApplication) activity.getApplication();
        PiggyRepository repository = app.getPiggyRepository();
        // Trimmed, so a code made only of spaces is rejected as blank.
        String code = mCodeEditText.getText().toString().trim();
        if(code.isEmpty()) {
            activity.showSimpleDialog(getString(R.string.error), getString(R.string.code_must_not_be_blank_message));
            return;
        }

        activity.showProgressIndicator();
        enableForm(false);

        // The email from the sign-in step and the typed code are sent together.
        repository.verifyLoginCodeAsync(mEmail, code, app.getMainHandler(), result -> {
            activity.hideProgressIndicator();
            // The answer can arrive after the user has left this screen, with no fragment left to
            // show it in.
            if(!isAdded()) return;

            try {
                boolean verified = result.getData();
                // On success the info fragment takes this one's place without a back stack entry,
                // so Back does not return to code entry.
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setReorderingAllowed(true)
                        .replace(R.id.fragment_container_view, LoyaltyCardInfoFragment.class, null)
                        .commit();
            } catch(PiggyException pex) {
                enableForm(true);
                String s = pex.getMessage();
                // Codes not matched below keep the exception's own message.
                switch(pex.errorResponse.code) {
                    case 1003:  //  Invalid code
                        s = getString(R.string.piggy_error_invalid_verification_code);
                        break;
                    case 13010: //  Verification code not found
                        s = getString(R.string.piggy_error_verification_code_not_found);
                        break;
                    case 55032: //  App not found
                        s = getString(R.string.piggy_error_app_not_found);
                        break;
                }

                activity.showSimpleDialog(getString(R.string.error), s);
            } catch (Exception ex) {
                enableForm(true);
                activity.showSimpleDialog(getString(R.string.error), ex.getMessage());
            }
        });
    }

    /**
     * Code field and button are enabled and disabled together, so only one verification can be
     * pending at a time.
     */
    private void enableForm(boolean enabled) {
        mCodeEditText.setEnabled(enabled);
        mVerifyButton.setEnabled(enabled);
    }
}
