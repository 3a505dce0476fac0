/*
 * Shows a signed-in user's credit balance and QR code and offers a confirmed sign-out. Each time
 * the fragment resumes, refresh starts two independent repository requests whose callbacks run on
 * the application's main handler. Each request shows the activity's progress indicator and hides
 * it when its answer arrives. Failures turn known PiggyException codes into localized text,
 * otherwise keep the exception message, and show it in a dialog. Signing out clears the repository
 * session and puts the sign-in fragment in this one's container.
 */
package io.pridevo.android.presentation.loyaltycard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.data.PiggyException;
import io.pridevo.android.data.dto.ContactDto;
import io.pridevo.android.data.repository.PiggyRepository;
import io.pridevo.android.presentation.BaseActivity;

import java.text.MessageFormat;

public class LoyaltyCardInfoFragment extends Fragment {

    private static final String TAG = "LoyaltyCardInfoFragment";

    /**
     * These three views are bound in onViewCreated and stay null before that.
     */
    private ImageView mQrImageView;
    private TextView mCreditBalanceTextView;
    private Button mSignOutButton;

    public LoyaltyCardInfoFragment() {
        super(R.layout.fragment_loyaltycard_info);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mQrImageView = view.findViewById(R.id.qrImageView);
        mCreditBalanceTextView = view.findViewById(R.id.creditBalanceTextView);
        mSignOutButton = view.findViewById(R.id.signOutButton);

        // Sign-out asks for confirmation first; only onOk acts, and cancelling or closing the
        // dialog leaves the session untouched.
        mSignOutButton.setOnClickListener((btn) -> {
            BaseActivity activity = (BaseActivity)getActivity();
            // getActivity returns null once the fragment is detached, so a late click does
            // nothing.
            if(activity == null) return;

            activity.showConfirmDialog(
                    getString(R.string.sign_out),
                    getString(R.string.are_you_sure_message), getString(R.string.ok), getString(R.string.cancel),
                    new BaseActivity.ConfirmDialogDelegate() {
                        @Override public void onOk() {
                            doSignOut();
                        }

                        @Override public void onCancel() {
                        }

                        @Override public void onClosed() {
                        }
                    });
        });
    }

    @Override public void onResume() {
        super.onResume();

        // Reloading on every resume keeps the balance and QR code current when the user comes back
        // to this screen.
        refresh();
    }

    /**
     * Clears the session in the repository, then swaps in the sign-in fragment in the same
     * container view.
     */
    private void doSignOut() {
        BaseActivity activity = (BaseActivity)getActivity();
        if(activity == null) return;

        MyApplication app = (MyApplication)activity.getApplication();
        PiggyRepository repository = app.getPiggyRepository();
        repository.signOut();

        activity.getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container_view, LoyaltyCardSignInFragment.class, null)
                .commit();
    }

    /**
     * Both requests start at once and neither waits for the other, so their callbacks can arrive
     * in either order.
     */
    private void refresh() {
        refreshInfo();
        refreshQrCode();
    }

    private void refreshInfo() {
        BaseActivity activity = (BaseActivity)getActivity();
        if(activity == null) return;

        MyApplication app = (MyApplication) activity.getApplication();
        PiggyRepository repository = app.getPiggyRepository();

        activity.showProgressIndicator();
        // The sign-out button stays disabled while contact info loads and is enabled again when
        // the answer comes back.
        enableForm(false);

        repository.getContactInfoAsync(app.getMainHandler(), result -> {
            // The indicator is hidden before the isAdded check, so it goes away even when the
            // fragment is already gone.
            activity.hideProgressIndicator();
            // The answer can arrive after the user has left this screen, with no fragment left to
            // show it in.
            if(!isAdded()) return;
            enableForm(true);

            try {
                ContactDto contactDto = result.getData();
                showInfo(contactDto);
            } catch(PiggyException pex) {
                enableForm(true);

                // A code that no case matches keeps the exception's own message.
                String s = pex.getMessage();
                switch(pex.errorResponse.code) {
                    case 1003:  //  Invalid email
                        s = getString(R.string.piggy_error_invalid_email);
                        break;
                }

                activity.showSimpleDialog(getString(R.string.error), s);
            } catch (Exception ex) {
                activity.showSimpleDialog(getString(R.string.error), ex.getMessage());
            }
        });
    }

    private void refreshQrCode() {
        BaseActivity activity = (BaseActivity)getActivity();
        if(activity == null) return;

        MyApplication app = (MyApplication) activity.getApplication();
        PiggyRepository repository = app.getPiggyRepository();

        activity.showProgressIndicator();

        // The requested image size in pixels, passed straight to the repository.
        int qrImageSize = 968;
        repository.getQrImageAsync(qrImageSize, app.getMainHandler(), result -> {
            activity.hideProgressIndicator();
            // The answer can arrive after the user has left this screen, with no fragment left to
            // show it in.
            if(!isAdded()) return;

            try {
                Bitmap bitmap = result.getData();
                showQrImage(bitmap);
            } catch(PiggyException pex) {
                enableForm(true);

                String s = pex.getMessage();
                switch(pex.errorResponse.code) {
                    case 1003:  //  Invalid contact identifier
                        s = getString(R.string.piggy_error_invalid_contact_identifier);
                        break;
                    case 60003: //  Contact identifier not found
                        s = getString(R.string.piggy_error_contact_identifier_not_found);
                        break;
                    case 60004: //  Contact identifier not active
                        s = getString(R.string.piggy_error_contact_identifier_not_active);
                        break;
                    case 60006: //  Contact identifier already exists
                        s = getString(R.string.piggy_error_contact_identifier_already_exist);
                        break;
                    case 55031: //  Contact not found
                        s = getString(R.string.piggy_error_contact_not_found);
                        break;
                    case 1048:  //  Card(code) not found
                        s = getString(R.string.piggy_error_card_not_found);
                        break;
                }

                activity.showSimpleDialog(getString(R.string.error), s);
            } catch (Exception ex) {
                // On an unexpected failure the old QR image is cleared and the view is hidden.
                showQrImage(null);

                activity.showSimpleDialog(getString(R.string.error), ex.getMessage());
            }
        });
    }

    /**
     * A null contact is shown as zero points. Otherwise creditBalance fills {0} and the points
     * string fills {1}, so a balance of 120 reads as "120" followed by that string.
     */
    private void showInfo(@Nullable ContactDto contactDto) {
        if(contactDto == null) {
            mCreditBalanceTextView.setText(
                MessageFormat.format("{0} {1}",
                    0,
                    getString(R.string.points))
            );
        } else {
            mCreditBalanceTextView.setText(
                MessageFormat.format("{0} {1}",
                    contactDto.creditBalance,
                    getString(R.string.points))
            );
        }
    }

    private void showQrImage(@Nullable Bitmap bitmap) {
        // GONE also frees the layout space that the missing QR code would take.
        if(bitmap == null) {
            mQrImageView.setImageResource(R.color.myColorTransparent);
            mQrImageView.setVisibility(View.GONE);
        } else {
            mQrImageView.setImageBitmap(bitmap);
            mQrImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the sign-out button depends on the loaded state.
     */
    private void enableForm(boolean enabled) {
        mSignOutButton.setEnabled(enabled);
    }
}
