/*
 * Chooses which loyalty card fragment to show first: a signed-in user gets the info fragment,
 * anyone else the sign-in fragment. Later steps of the flow (sign-in, code verification, sign-out)
 * swap fragments inside the same container view on their own.
 */
package io.pridevo.android.presentation.loyaltycard;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.data.repository.PiggyRepository;
import io.pridevo.android.presentation.ToolbarAwareBaseActivity;

public class LoyaltyCardActivity extends ToolbarAwareBaseActivity {

    private static final String TAG = "LoyaltyCardActivity";

    /**
     * The layout has to contain fragment_container_view, because every fragment replacement in
     * this flow targets that id.
     */
    @Override protected int contentViewResId() {
        return R.layout.activity_loyaltycard;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment that was showing, so replacing
        // it again would throw away the user's place in the flow.
        if(savedInstanceState == null) {
            //
            // new LoyaltyCardActivity
            //
            MyApplication app = (MyApplication)getApplication();
            PiggyRepository repository = app.getPiggyRepository();
            // The signed-in check runs only at first creation; switching screens after that is
            // left to the fragments.
            Class<? extends Fragment> fragmentClass =
                    repository.isSignedIn()
                            ? LoyaltyCardInfoFragment.class
                            : LoyaltyCardSignInFragment.class;

            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.fragment_container_view, fragmentClass, null)
                    .commit();
        }
    }
}
