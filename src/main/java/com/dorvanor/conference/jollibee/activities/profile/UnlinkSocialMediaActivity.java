package com.dorvanor.conference.jollibee.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.jollibee.helpers.SystemUtils;
import com.dorvanor.conference.jollibee.themed.ThemedActivity;
import com.dorvanor.conference.jollibee.views.NegativeCustomDialog;

/**
 * Unlinks one social media account of the edit profile screen: the int extra "social_code" names it
 * (0 Facebook, 1 Twitter, 2 LinkedIn, 3 Instagram); once confirmed, the screen returns RESULT_OK
 * with the same code in the int extra "unlink".
 */
public class UnlinkSocialMediaActivity extends ThemedActivity
        implements NegativeCustomDialog.NegativeCustomDialogCallbacks {

    private static final String TAG = UnlinkSocialMediaActivity.class.getSimpleName();

    private int mSocialCode;
    private NegativeCustomDialog mUnlinkDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlink_social_media);
        mSocialCode = getIntent().getIntExtra("social_code", -1);
        String name = getResources().getStringArray(R.array.social_media_names)[mSocialCode];

        mToolbar = SystemUtils.setupToolbar(this, true);
        FragmentNavigationHelper.setToolbarTitle(this, name, false);
        String title = getString(R.string.format_unlink_account, name);
        ((TextView) findViewById(R.id.text_unlink_account)).setText(title);

        mUnlinkDialog = NegativeCustomDialog.newInstance(title, getString(R.string.message_unlink_account),
                getString(R.string.label_cancel), getString(R.string.label_unlink));
        findViewById(R.id.button_unlink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mUnlinkDialog.isAdded()) {
                    mUnlinkDialog.show(getSupportFragmentManager(), TAG);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onNegativePressed() {
    }

    @Override
    public void onPositivePressed() {
        setResult(RESULT_OK, new Intent().putExtra("unlink", mSocialCode));
        finish();
    }
}
