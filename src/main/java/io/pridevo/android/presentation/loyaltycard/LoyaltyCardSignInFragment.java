/*
 * Takes the user's email and asks the repository to start a sign-in, with the answer delivered on
 * the main handler. While the request runs, the form is disabled and the progress indicator is
 * shown. On success the email and a help message are passed as arguments to the verify-email
 * fragment, which replaces this one in the container. On failure the form is enabled again and a
 * dialog shows a localized message for known error codes, or the exception message for any other
 * code.
 */
package io.pridevo.android.presentation.loyaltycard;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.Utils;
import io.pridevo.android.data.PiggyException;
import io.pridevo.android.data.repository.PiggyRepository;
import io.pridevo.android.presentation.BaseActivity;

public class LoyaltyCardSignInFragment extends Fragment {

    private static final String TAG = "LoyaltyCardSignInFragment";

    private AppCompatTextView mPiggyIntroLink;
    private EditText mEmailEditText;
    private Button mSignInButton;

    public LoyaltyCardSignInFragment() {
        super(R.layout.fragment_loyaltycard_signin);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPiggyIntroLink = view.findViewById(R.id.piggyIntroLink);
        // The intro link opens in the activity's web view.
        mPiggyIntroLink.setOnClickListener((btn) -> doIntroLink());
        mEmailEditText = view.findViewById(R.id.emailEditText);
        mSignInButton = view.findViewById(R.id.signInButton);

        mSignInButton.setOnClickListener((btn) -> doSignIn());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void doIntroLink() {
        BaseActivity activity = (BaseActivity)getActivity();
        Uri uri = Utils.stringToUri("https://www.loyalty.example/intro");
        // Nothing opens when the fragment is detached or the string does not convert to a Uri.
        if(activity != null && uri != null) {
            activity.showWebView(uri);
        }
    }

    private void doSignIn() {
        BaseActivity activity = (BaseActivity)getActivity();
        if(activity == null) return;

        MyApplication app = (MyApplication)activity.getApplication();
        PiggyRepository repository = app.getPiggyRepository();
        // Trimming makes whitespace-only input count as blank. Only blank input is caught here;
        // any other problem comes back as an error from the request.
        String email = mEmailEditText.getText().toString().trim();
        if(email.isEmpty()) {
            activity.showSimpleDialog(getString(R.string.error), getString(R.string.email_must_not_be_blank_message));
            return;
        }

        activity.showProgressIndicator();
        // Disabling the form prevents a second sign-in request while the first is still pending.
        enableForm(false);

        repository.signInAsync(email, app.getMainHandler(), result -> {
            activity.hideProgressIndicator();
            // The answer can arrive after the user has left this screen, with no fragment left to
            // show it in.
            if(!isAdded()) return;

            try {
                String message = result.getData();

                // The entered email goes into the help message's format placeholder.
                String helpMessage = getString(R.string.email_verification_help_message, email);

                Bundle args = new Bundle();
                // The verify step needs this same email to check the code against, so it travels
                // with the fragment's arguments.
                args.putString(LoyaltyCardVerifyEmailFragment.ARG_EMAIL, email);
                args.putString(LoyaltyCardVerifyEmailFragment.ARG_HELP_MESSAGE, helpMessage);

                // No back stack entry is added, so Back does not return to the sign-in form.
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setReorderingAllowed(true)
                        .replace(R.id.fragment_container_view, LoyaltyCardVerifyEmailFragment.class, args)
                        .commit();

            } catch(PiggyException pex) {
                enableForm(true);
                String s = pex.getMessage();
                // Codes not matched below keep the exception's own message.
                switch(pex.errorResponse.code) {
                    case 1003:  //  Invalid email
                        s = getString(R.string.email_invalid_address_message);
                        break;
                    case 55031: //  Contact not found
                        s = getString(R.string.piggy_error_contact_not_found);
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
     * Email field and button are enabled and disabled together, so the email can't be changed
     * while a request is pending.
     */
    private void enableForm(boolean enabled) {
        mEmailEditText.setEnabled(enabled);
        mSignInButton.setEnabled(enabled);
    }
}
