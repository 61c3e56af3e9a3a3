// Stand-in for the app store's purchase screen (a billing service, which can't be had here). It
// answers every purchase Intent unpaid: canceled, with the store's cancel code.
package com.example.appstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralrano.android.iap.RalranoIapCore;

public class StorePurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED,
            new Intent().putExtra(RalranoIapCore.RESPONSE_CODE, RalranoIapCore.RESPONSE_USER_CANCELED));
        finish();
    }
}
