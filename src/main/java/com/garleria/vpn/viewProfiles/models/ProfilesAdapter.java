/*
 * Binds ServerDetails items to recycler rows. For each model it creates one ProfilesPresenter,
 * identified by model.id, and a ProfilesViewHolder that inflates a phone or TV layout and gets the
 * click and favorite listeners. The listeners must be set before rows are created, because
 * onCreateViewHolder copies their current values into each new holder. startPingTest launches an
 * AsyncTaskPing for every current item. Each task pings the server's ip in the background, stores
 * the milliseconds in model.ping, redraws the row through its presenter and then colors the ping
 * text by latency.
 */
package com.garleria.vpn.viewProfiles.models;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.Core;
import com.garleria.vpn.R;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.models.MvpRecyclerListAdapter;
import com.garleria.vpn.utils.VersionUtils;
import com.garleria.vpn.vpn.VpnManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class ProfilesAdapter extends MvpRecyclerListAdapter<ServerDetails, ProfilesPresenter, ProfilesViewHolder> {

    OnItemClickListener itemClickListener;
    OnItemFavoriteListener onItemFavoriteListener;
    /**
     * Pool threads only call execute(); the ping itself runs in AsyncTask's doInBackground.
     */
    private ExecutorService pingExecutor = Executors.newCachedThreadPool();

    @Override
    protected ProfilesPresenter createPresenter(ServerDetails model) {
        ProfilesPresenter presenter = new ProfilesPresenter();
        presenter.setModel(model);
        return presenter;
    }

    @Override
    protected Object getModelId(ServerDetails model) {
        // The server id is the identity the base adapter uses for this model's presenter.
        return model.id;
    }

    @Override
    public ProfilesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = R.layout.layout_country_profiles;
        // TV devices get a separate row layout; the holder's null checks cover widgets that one
        // layout lacks.
        if (VersionUtils.isFireTV() || VersionUtils.isAndroidTV()) {
            resId = R.layout.layout_country_profiles_tv;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        ProfilesViewHolder vh = new ProfilesViewHolder(view, itemClickListener);
        // The favorite listener is not a constructor argument, so it is copied here; a listener
        // set afterwards never reaches holders already created.
        vh.onItemFavoriteListener = onItemFavoriteListener;
        return vh;
    }

    /**
     * Redraws the whole row from the model, which now holds the new ping. updateView resets the
     * ping color to green, so the latency color must be applied after this call.
     */
    private void setPing(ServerDetails serverDetails) {
        ProfilesPresenter profilesPresenter = getPresenter(serverDetails);
        profilesPresenter.updateView();
    }

    class AsyncTaskPing extends AsyncTask<Void, Void, String> {

        /**
         * Definition of the ping command
         */
        private static final String CMD = "/system/bin/ping -q -n -w 1 -c 1 %s";
        private static final String TAG = "Ping";
        /**
         * Timeout for the ping (in milliseconds)
         */
        private static final int TIMEOUT = 1000;

        /**
         * Server to ping
         */
        ServerDetails mServerDetails;

        public AsyncTaskPing(ServerDetails serverDetails) {
            mServerDetails = serverDetails;
        }

        /**
         * Returns the first output line from "time=" onward, e.g. "time=23 ms". Returns "" if no
         * line matches and "0" if the command throws.
         */
        public String ping(String host) {
            try {
                String responseString = "";
                String timePrefix = "time=";
                Runtime runtime = Runtime.getRuntime();
                try {
                    // One echo, waiting at most TIMEOUT for the reply.
                    Process ping = runtime.exec(new String[]{"ping", "-c", "1", "-W", String.valueOf(TIMEOUT / 1000), host});
                    BufferedReader in = new BufferedReader(new InputStreamReader(ping.getInputStream()));
                    String inputLine = in.readLine();
                    while (inputLine != null) {
                        // Stops at the first line that contains "time=". For example, "64 bytes
                        // from host: icmp_seq=1 ttl=57 time=23 ms" yields "time=23 ms".
                        if ((inputLine.length() > 0) && inputLine.contains(timePrefix)) {
                            responseString = inputLine.substring(inputLine.indexOf(timePrefix));
                            break;
                        }
                        inputLine = in.readLine();
                    }
                    in.close();
                    ping.destroy();
                    System.out.println("time --> " + responseString);
                    // Returns "" when the host gave no reply, because no output line then contains
                    // "time=".
                    return responseString;
                } catch (Exception e) {
                    System.out.println(e);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The caller parses this "0" as a 0 ms ping, so a command that throws shows as 0 ms in
            // green.
            return "0";
        }

        /**
         * Calls the ping method in a separated thread
         */
        @Override
        protected String doInBackground(Void... params) {
            String result = "0";
            // An empty ip or no available connection skips the ping and reports "0", shown as 0
            // ms.
            if (!"".equalsIgnoreCase(mServerDetails.ip)) {
                if (Core.isConnectionAvailable(AppObj.getGlobalContext())) {
                    return ping(mServerDetails.ip);
                }
            }
            return result;
        }

        /**
         * Stores the ping result on the server and colors it by latency
         */
        @Override
        protected void onPostExecute(String result) {
            // Strips the prefix, the unit and any character other than a digit, comma or dot. For
            // example, "time=23 ms" becomes "23 ms", then "23", which parses to 23.
            String pingValue = ("" + result);
            pingValue = pingValue.replaceAll("time=", "").trim();
            pingValue = pingValue.replaceAll("ms", "").trim();
            pingValue = (pingValue).replaceAll("[^\\d\\,\\.]", "");
            try {
                // An empty result from an unanswered host makes parseInt throw. The model then
                // keeps its previous ping and the row is not redrawn.
                mServerDetails.ping = Integer.parseInt(pingValue);
                ProfilesAdapter.this.setPing(mServerDetails);
            } catch (Exception e) {
                Timber.e(e);
            }

            int greenColor = AppObj.getGlobalContext().getResources().getColor(R.color.green);
            int yellowColor = AppObj.getGlobalContext().getResources().getColor(R.color.yellow);
            try {
                // Runs after setPing because updateView resets the color to green.
                long ping = Long.valueOf(pingValue);
                // Below 500 ms is green, 500 to 1999 is yellow and 2000 or more is red. For
                // example, 23 gives green and 750 gives yellow.
                if (ping < 500) {
                    getPresenter(mServerDetails).setPingColor(greenColor);
                } else if (ping < 2000) {
                    getPresenter(mServerDetails).setPingColor(yellowColor);
                } else {
                    getPresenter(mServerDetails).setPingColor(Color.RED);
                }
            } catch (Exception e) {
                // Any parse failure, including the empty result, falls back to green when the
                // presenter exists.
                VpnManager.logException(e);
                if (getPresenter(mServerDetails) != null) {
                    getPresenter(mServerDetails).setPingColor(greenColor);
                }
            }
        }

    }

    /**
     * Takes effect only for holders created after this call.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemFavoriteListener(OnItemFavoriteListener onItemFavoriteListener) {
        this.onItemFavoriteListener = onItemFavoriteListener;
    }

    /**
     * Submits one task per item present at call time, and each task captures its own
     * ServerDetails. Results arrive in any order, and each one updates only its own row.
     */
    public void startPingTest() {
        for (int i = 0; i < getItemCount(); i++) {
            ServerDetails item = getItem(i);
            pingExecutor.submit(() -> {
                new AsyncTaskPing(item).execute();
            });
        }
    }

}
