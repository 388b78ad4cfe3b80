package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

/**
 * Asks for the name to show in the credits. OK with a name posts it; OK with no name, or Cancel,
 * posts nothing. The request resolves either way.
 */
public class CreditPostPopupController {
    private final Activity activity;
    private final UserModel userModel;

    CreditPostPopupController(Activity activity, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        this.activity = activity;
        this.userModel = userModel;
    }

    public void show(final ResolveCallback resolve) {
        final EditText nameInput = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.credit_post_title)
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String name = nameInput.getText().toString().trim();
                    if(!name.isEmpty()) userModel.setCreditName(name);
                    resolve.invoke(null);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> resolve.invoke(null))
                .setCancelable(false)
                .show();
    }
}
