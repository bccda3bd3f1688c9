package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.core.VpnState;

import java.util.ArrayList;
import java.util.List;

/**
 * The server list. Choosing a server makes it the current node and returns RESULT_OK.
 */
public class NetworkActivity extends BaseActivity {
    private List<VpnNode> nodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
        // Opened after a connect timed out: say why the list is offered.
        if (getIntent().getBooleanExtra("timeout", false)) {
            findViewById(R.id.network_timeout_tv).setVisibility(View.VISIBLE);
        }

        nodes = VpnAgent.getInstance().getNodes();
        List<String> countries = new ArrayList<>();
        if (nodes != null) {
            for (VpnNode node : nodes) {
                countries.add(node.getCountry());
            }
        }
        ListView listView = (ListView) findViewById(R.id.network_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VpnState.currentNode = nodes.get(position);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
