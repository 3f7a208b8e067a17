/*
 * Provides a Leanback search screen that filters two server lists, streaming and VPN, by title and
 * shows the matches as rows of cards. onCreate reads both lists from the server DAO. Off the main
 * thread it marks each server active when its app id is an installed package, sorts active ones
 * first, then appends them to the lists on the main thread. Each text change or submit rebuilds
 * the rows. Clicks and the follow-up actions go through local broadcasts, whose receivers are
 * registered only between onResume and onPause, and they share currentItem.
 */
package com.garleria.vpn.tv

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SearchEditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.garleria.vpn.AppObj
import com.garleria.vpn.Core
import com.garleria.vpn.R
import com.garleria.vpn.api.beans.ServerDetails
import com.garleria.vpn.tv.cards.LeanbackCardPresenter
import com.garleria.vpn.tv.ui.CountrySelectorDialog
import com.garleria.vpn.viewProfiles.api.beans.AppsBean
import com.google.gson.Gson

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.Locale

import timber.log.Timber

/**
 * This class demonstrates how to do in-app search
 */
class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * Returned by getResultsAdapter; holds at most two ListRows, VPN then streaming, and is
     * cleared before each rebuild.
     */
    private lateinit var mRowsAdapter: ArrayObjectAdapter
    /**
     * Reset on every query change or submit and set by updateData, so hasResults only counts rows
     * built for the current query.
     */
    private var mResultsFound: Boolean = false
    /**
     * Never posted to in this class; its queue is only emptied in onPause.
     */
    private val mHandler = Handler()
    /**
     * Filled asynchronously from onCreate, so a query typed before loading ends searches a partial
     * or empty list.
     */
    private lateinit var streamingList: ArrayList<ServerDetails>
    private lateinit var vpnList: ArrayList<ServerDetails>
    private lateinit var searchEditText: SearchEditText
    /**
     * Last text seen by onQueryTextChange; onQueryTextSubmit compares against it to tell whether
     * the rows already match.
     */
    private var lastQuery = ""
    /**
     * Last clicked server or its country-specific copy; finishBroadCastReceiver returns it, and it
     * is null until something is chosen.
     */
    private var currentItem: ServerDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        setSearchResultProvider(this)
        setOnItemViewClickedListener(ItemViewClickedListener())

        if(DEBUG) Log.d(TAG, "User is initiating a search. Do we have RECORD_AUDIO permission? " +
                hasPermission(Manifest.permission.RECORD_AUDIO))

        // Without RECORD_AUDIO the system recognizer activity is launched instead, and its text
        // comes back through onActivityResult under REQUEST_SPEECH.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            if(DEBUG) Log.d(TAG, "Does not have RECORD_AUDIO, using SpeechRecognitionCallback")

            setSpeechRecognitionCallback {
                try {
                    startActivityForResult(recognizerIntent, REQUEST_SPEECH)
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, "Cannot find activity for speech recognizer", e)
                }
            }
        } else {
            if(DEBUG) Log.d(TAG, "We DO have RECORD_AUDIO")
        }

        streamingList = ArrayList()
        vpnList = ArrayList()
        val serverDao = AppObj.getDefaultInstance().serversDao()

        if (serverDao.streamingServers != null) {
            val data = serverDao.streamingServers
            // defer postpones the package scan and sort until subscription, which runs on the io
            // scheduler; addAll then runs on the main thread. If config parsing throws, the error
            // is only logged and this list stays empty.
            val observable = Single.defer { this.sortByAvailableApp(data) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            observable.subscribe(
                { data -> streamingList.addAll(data) },
                { e -> Timber.e(e) }
            )
        }
        if (serverDao.vpnServers != null) {
            val data = serverDao.vpnServers
            val observable = Single.defer { this.sortByAvailableApp(data) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            observable.subscribe(
                { data -> vpnList.addAll(data) },
                { e -> Timber.e(e) }
            )
        }
    }


    /**
     * Receivers are registered here and removed in onPause, so broadcasts sent while the fragment
     * is paused are not received.
     */
    override fun onResume() {
        super.onResume()
        registerSearchBroadcast()
        registerNotActiveBroadcast()
        registerSelectCountryBroadcast()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchEditText = requireView().findViewById(R.id.lb_search_text_editor)
        // Empty text with submit false clears the query without triggering onQueryTextSubmit.
        setSearchQuery("", false)
        searchEditText.requestFocus()
    }

    /**
     * Pending handler work is dropped before the receivers are unregistered.
     */
    override fun onPause() {
        mHandler.removeCallbacksAndMessages(null)
        unRegisterSearchBroadcast()
        unRegisterNotActiveBroadcast()
        unRegisterSelectCountryBroadcast()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SPEECH -> when (resultCode) {
                // submit true makes the recognized text go through onQueryTextSubmit like typed
                // input.
                Activity.RESULT_OK -> setSearchQuery(data, true)
                else -> // If recognizer is canceled or failed, keep focus on the search orb
                    if (!hasResults()) {
                        if(DEBUG) Log.v(TAG, "Voice search canceled")
                        requireView().findViewById<View>(R.id.lb_search_bar_speech_orb).requestFocus()
                    }
            }
        }
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return mRowsAdapter
    }

    override fun onQueryTextChange(newQuery: String): Boolean {
        mResultsFound = false

        if(DEBUG) Log.i(TAG, String.format("Search text changed: %s", newQuery))
        lastQuery = newQuery
        // An empty query clears the rows without rebuilding; any other text, even only spaces, is
        // searched.
        if (newQuery.isEmpty()) mRowsAdapter.clear() else handleSearchQuery(newQuery)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        mResultsFound = false

        if(DEBUG) Log.i(TAG, String.format("Search text submitted: %s", query))
        // Same text as the last change, ignoring case (typed "Net", submitted "net"), means the
        // rows are already current, so only focus leaves the editor.
        if (lastQuery.lowercase(Locale.getDefault()).equals(query.lowercase(Locale.getDefault()), true)) {
            searchEditText.clearFocus()
        } else {
            if (query.isEmpty()) mRowsAdapter.clear() else handleSearchQuery(query)
        }
        return true
    }

    /**
     * Keeps servers whose lowercased title contains the trimmed, lowercased query; " uk " matches
     * "UK London". A query of only spaces trims to "", which every title contains, so all servers
     * are listed.
     */
    fun handleSearchQuery(query: String){
        val filteredVpn: ArrayList<ServerDetails> = arrayListOf()
        val filteredStreams: ArrayList<ServerDetails> = arrayListOf()
        for (i in vpnList.indices) {
            if (vpnList[i].title.lowercase(Locale.getDefault()).contains(query.trim().lowercase(Locale.getDefault()))) {
                filteredVpn.add(vpnList[i])
            }
        }
        for (i in streamingList.indices) {
            if (streamingList[i].title.lowercase(Locale.getDefault()).contains(query.trim().lowercase(Locale.getDefault()))) {
                filteredStreams.add(streamingList[i])
            }
        }
        // Rows are rebuilt from scratch; a category with no matches gets no row, and the VPN row
        // is always added before the streaming row.
        mRowsAdapter.clear()
        if (filteredVpn.isNotEmpty()) {
            updateData(categoryOthers, resources.getString(R.string.vpn), filteredVpn)
        }
        if (filteredStreams.isNotEmpty()) {
            updateData(categoryStreaming, resources.getString(R.string.vpn_for_channels), filteredStreams)
        }
    }

    /**
     * On a finish-search broadcast, hands currentItem back to the host activity as its OK result
     * under INTENT_SELECTED_SERVER_DETAIL and finishes it.
     */
    val finishBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val result = Intent()

            val data = currentItem
            result.putExtra(Core.INTENT_SELECTED_SERVER_DETAIL, data)
            activity!!.setResult(Activity.RESULT_OK, result)
            activity!!.finish()
        }
    }
    var notActiveBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The broadcast must carry a ServerDetails under INTENT_SERVER_DETAIL; its title is
            // named in the install prompt.
            val serverDetails = intent!!.getParcelableExtra<ServerDetails>(Core.INTENT_SERVER_DETAIL)
            showDialog(message = "You need to install ${serverDetails!!.title} before using it\nFollow up your FireTV AppStore or your local provider to install it.")
        }
    }

    /**
     * Offers the server's countrySelection codes. On a pick, a copy with geo set to that code
     * becomes currentItem, and both the original and the copy are sent on the VPN item-clicked
     * broadcast.
     */
    var selectCountryBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val serverDetails = intent!!.getParcelableExtra<ServerDetails>(Core.INTENT_SERVER_DETAIL)

            val selectorDialog = CountrySelectorDialog()
            selectorDialog.countryCodes = serverDetails!!.countrySelection.toList()
            selectorDialog.titleText = "Select country"
            selectorDialog.show(requireFragmentManager(), "CountrySelectorDialog")
            // The callback is assigned after show but runs only when the user picks, so the late
            // assignment still takes effect.
            selectorDialog.onCountrySelected = {
                val filteredItem: ServerDetails = serverDetails.copy().also { sd -> sd.geo = it }
                // The search's result is the country-specific entry.
                currentItem = filteredItem
                val broadcast = Intent(Core.ITEM_CLICKED_VPN_INTENT_FILTER)
                broadcast.putExtra(Core.INTENT_SERVER_DETAIL, serverDetails)
                broadcast.putExtra(Core.INTENT_SELECTED_SERVER_DETAIL, filteredItem)
                LocalBroadcastManager.getInstance(selectorDialog.context!!).sendBroadcast(broadcast)
            }


        }
    }

    /**
     * True only when rows exist and updateData has run since the last change or submit reset the
     * flag.
     */
    fun hasResults(): Boolean {
        return mRowsAdapter.size() > 0 && mResultsFound
    }

    private fun hasPermission(permission: String): Boolean {
        val context: Context = activity!!
        // Checks the permission for this app's own package.
        return context.packageManager.checkPermission(permission, context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    fun focusOnSearch() {
        requireView().findViewById<View>(R.id.lb_search_bar).requestFocus()
    }

    /**
     * Ignores anything that is not a ServerDetails. currentItem is stored before the search
     * broadcast, so a later finish broadcast returns this item.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder,
                                   item: Any,
                                   rowViewHolder: RowPresenter.ViewHolder,
                                   row: Row) {

            if (item is ServerDetails) {
                currentItem = item
                val broadcast = Intent(Core.SEARCH_INTENT_FILTER)
                broadcast.putExtra(Core.INTENT_SERVER_DETAIL, item)
                LocalBroadcastManager.getInstance(activity!!).sendBroadcast(broadcast)
            }
        }
    }
    /**
     * Wraps the servers in one card row whose header id is categoryOthers (888) for VPN or
     * categoryStreaming (777) for streaming.
     */
    private fun updateData(categoryId: Long, category: String, data: List<ServerDetails>) {
        mResultsFound = true

        if (!this::mRowsAdapter.isInitialized) {
            mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        }
        var listAdapter = ArrayObjectAdapter(LeanbackCardPresenter())

        for (i in data.indices) {
            listAdapter.add(data[i])
        }
        val header = HeaderItem(categoryId, category)

        mRowsAdapter.add(ListRow(header, listAdapter))
    }

    /**
     * Each register/unregister pair uses the same receiver instance, which is required for
     * unregisterReceiver to remove it.
     */
    private fun registerSearchBroadcast() {
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(finishBroadCastReceiver, IntentFilter(Core.FINISH_SEARCH_INTENT_FILTER))
    }

    private fun unRegisterSearchBroadcast() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(finishBroadCastReceiver)
    }

    private fun registerNotActiveBroadcast() {
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(notActiveBroadcastReceiver, IntentFilter(Core.NOT_ACTIVE_INTENT_FILTER))
    }

    private fun unRegisterNotActiveBroadcast() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(notActiveBroadcastReceiver)
    }

    private fun registerSelectCountryBroadcast() {
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(selectCountryBroadcastReceiver, IntentFilter(Core.SELECT_COUNTRY_INTENT_FILTER))
    }

    private fun unRegisterSelectCountryBroadcast() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(selectCountryBroadcastReceiver)
    }

    /**
     * A null message shows nothing. The dialog cannot be cancelled, only closed with OK, and a
     * failure to show is logged rather than thrown.
     */
    fun showDialog(message: String?) {
        if (message != null) {
            val materialDialog = MaterialDialog.Builder(requireContext())
                .content(message)
                .positiveText("OK")
                .positiveFocus(true)
                .cancelable(false)
                .onPositive { dialog, _ ->
                    dialog.dismiss()
                }
                .build()
            try {
                materialDialog.show()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Mutates the items' isActive and sorts the given list in place. When the fragment is
     * detached, the list is returned untouched: flags are not updated and the order is unchanged.
     */
    private fun sortByAvailableApp(data: List<ServerDetails>): Single<List<ServerDetails>> {
        if (this.context == null) {
            return Single.just(data)
        }
        val installedApps = getAvailableApps(this.requireContext())
        for (item in data) {
            item.isActive = isServerDetailsActive(item, installedApps)
        }
        sortServerDetails(data)
        return Single.just(data)
    }

    private fun getAvailableApps(context: Context): List<ApplicationInfo> {
        val packageManager = context.packageManager
        // Flags of 0 ask for no extra metadata; only package names are read.
        return packageManager.getInstalledApplications(0)
    }

    private fun isServerDetailsActive(serverDetails: ServerDetails, pkgAppsList: List<ApplicationInfo>): Boolean {
        // Uses the server field when it is non-empty; otherwise uses the appId parsed from the
        // config JSON.
        val serverString = if (!serverDetails.server.isNullOrEmpty()) {
            serverDetails.server!!
        } else {
            getAppIdFromConfig(serverDetails.config)
        }
        for (appInfo in pkgAppsList) {
            val name = appInfo.packageName
            // Case-insensitive match against each installed package name; the first match stops
            // the scan.
            if (serverString.equals(name, true)) {
                return true
            }
        }
        return false
    }

    private fun getAppIdFromConfig(config: String): String {
        val gson = Gson()
        // Malformed config throws from Gson; the exception propagates to the Single's error
        // handler in onCreate.
        val appsBean = gson.fromJson(config, AppsBean::class.java)
        return appsBean.appId
    }

    // Active servers first
    private fun sortServerDetails(data: List<ServerDetails>) {
        // Comparing second to first on the Boolean puts true first. Collections.sort is stable, so
        // [inactive A, active B, inactive C] becomes [B, A, C].
        Collections.sort(data) { first, second -> second.isActive.compareTo(first.isActive) }
    }

    companion object {
        /**
         * Request code checked in onActivityResult to recognize the speech recognizer's result.
         */
        private const val REQUEST_SPEECH = 0x00000010
        private const val DEBUG = false
        private const val TAG = "SearchFragment"
        private const val FINISH_ON_RECOGNIZER_CANCELED = true
        /**
         * Used as HeaderItem ids for the streaming and VPN result rows.
         */
        const val categoryStreaming = 777L
        const val categoryOthers = 888L
        const val DISCONNECT_ID = 444L
    }

}
