/*
 * Builds the app's object graph when created and hosts the game view, passing start, resume and
 * back-key events on to it.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Bundle;

import com.fenroren.keyvaluedb.KeyValueDB;

public class MainActivity extends Activity {
    private RuntimeView runtimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised first, because UserModel reads and writes KeyValueDB.
        KeyValueDB.init(this);
        ConfigModel configModel = new ConfigModel(this);
        UserModel userModel = new UserModel(this, configModel);
        // Creating ShopService starts the billing connection at once. The same UserModel goes to
        // the view, so purchases it receives are seen there.
        ShopService shopService = new ShopService(this, configModel, userModel);
        runtimeView = new RuntimeView(this, configModel, new LocalizeModel(), userModel, new CreditService(this, userModel), shopService);
        setContentView(runtimeView);
        runtimeView.initializeAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        runtimeView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        runtimeView.resumeGame();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key does not finish the activity here;
        // the view handles it.
        runtimeView.pressBackKey();
    }
}
