package io.pridevo.android.presentation;

/**
 * A screen that shows the action bar.
 */
public abstract class ToolbarAwareBaseActivity extends BaseActivity {
}
