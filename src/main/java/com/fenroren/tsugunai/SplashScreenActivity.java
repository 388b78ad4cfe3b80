/*
 * Shows a toast with a Base64-decoded message, then hands off to MainActivity and finishes, so
 * this activity never stays on the back stack.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

public class SplashScreenActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        byte[] msg = Base64.decode("ICAgQVBLT1lVTi5DTFVCIA==", Base64.DEFAULT); 
        Toast.makeText(this, new String(msg), Toast.LENGTH_LONG).show();

        super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, MainActivity.class);
		// Copies the incoming intent's extras so MainActivity receives them.
		intent.replaceExtras(getIntent());
		startActivity(intent);
		finish();
	}
}
