package co.mellevel.lib.vip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.user.UserManager;
import co.mellevel.lib.vip.R;

import com.android.billingclient.api.BillingClient;

/**
 * The VIP offer, opened from the menu or the home screen (extra "from"). Only a purchase that the
 * store's billing service confirms makes the user VIP.
 */
public class VipMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_main);
        // A missing "from" extra logs as "from=null".
        StatLogger.logEvent(this, "vip_page_show", "from", getIntent().getStringExtra("from"));
        findViewById(R.id.vip_buy_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only when billing confirms the purchase; otherwise the offer stays with a
                // notice.
                if (BillingClient.purchase(UserManager.SKU_VIP)) {
                    finish();
                } else {
                    Toast.makeText(VipMainActivity.this, R.string.vip_not_paid, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
