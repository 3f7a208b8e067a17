/*
 * Drives a TV browse screen for a VPN app: it makes sure a user account exists, binds the app's
 * VPN service, and fills rows of location, streaming, recent and settings cards from presenters
 * that call back through the View interfaces it implements. Row positions are fixed indices from
 * Core, shifted down by one whenever no recent row exists; that state is kept in isHasRecent and
 * mirrored in a shared preference, so the next launch builds the same layout. Card clicks and
 * activity results that carry a selected server end in itemClickedVpn, which hands the server to
 * the main presenter as if a successful activity result had arrived. Connection callbacks switch
 * the title status and rebuild the settings row with or without a disconnect card. The top-level
 * helpers hold the login, registration, sorting and error handling used by the Rx chains.
 */
package com.garleria.vpn.tv

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.os.RemoteException
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SearchOrbView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.garleria.vpn.AppObj
import com.garleria.vpn.Core
import com.garleria.vpn.R
import com.garleria.vpn.api.ApiClient
import com.garleria.vpn.api.UsersRepository
import com.garleria.vpn.api.beans.ServerDetails
import com.garleria.vpn.api.beans.UserBean
import com.garleria.vpn.api.beans.UserResponse
import com.garleria.vpn.tv.api.ExistsResponse
import com.garleria.vpn.tv.cards.LeanbackCardPresenter
import com.garleria.vpn.tv.presenters.MainActivityPresenterStream
import com.garleria.vpn.tv.ui.CountrySelectorDialog
import com.garleria.vpn.tv.ui.SettingsActivity
import com.garleria.vpn.tv.ui.SupportQRCodeDialog
import com.garleria.vpn.utils.UserManagement
import com.garleria.vpn.viewMain.presenters.MainActivityPresenter
import com.garleria.vpn.viewPayment.view.PaymentActivity
import com.garleria.vpn.viewProfiles.api.beans.AppsBean
import com.garleria.vpn.viewProfiles.pageProfiles.presenters.ProfilesPagePresenter
import com.garleria.vpn.viewProfiles.pageStreaming.presenters.StreamingPagePresenter
import com.garleria.vpn.vpn.VpnManager
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.gson.Gson

import de.blinkt.openvpn.core.Preferences

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.sentry.Sentry

import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections

import timber.log.Timber

/*
 * Main class to show BrowseFragment with header and rows of VPN locations
 */
class MainFragment : BrowseSupportFragment(),
    ProfilesPagePresenter.View, MainActivityPresenter.View, StreamingPagePresenter.View,
    ServiceConnection {
    private lateinit var mBackgroundManager: BackgroundManager
    private var mDefaultBackground: Drawable? = null
    private lateinit var mMetrics: DisplayMetrics
    /**
     * Bound to the main looper so presenter callbacks that may arrive on other threads can post
     * their UI work onto the main thread; posts run in the order they were made.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private lateinit var titleTextView: TextView
    private lateinit var textViewStatusText: TextView
    private lateinit var imageViewStatusToggle: ImageView
    private lateinit var searchView: SearchOrbView
    /**
     * Presenters are created with the fragment but are given this view only in setUpPresenters,
     * once a user is known.
     */
    private var profilesPagePresenter = ProfilesPagePresenter()
    private var streamingPagePresenter = StreamingPagePresenter()
    private var mainActivityPresenter = MainActivityPresenterStream()
    /**
     * One dialog instance is reused by showProgress and dismissProgress.
     */
    private var loader = ProgressDialogFragment()
    /**
     * Holds the registration, streaming-sort and connectivity subscriptions so that onDestroyView
     * can dispose them together; a CompositeDisposable that is already disposed disposes anything
     * added later at once.
     */
    private var disposables = CompositeDisposable()
    /**
     * True when the rows adapter holds a recent row at RECENT_TAB_INDEX; every other row index is
     * lowered by one while it is false.
     */
    private var isHasRecent = false
    /**
     * Set in setupUsername and disposed in onDestroyView and onDestroy.
     */
    private lateinit var curRequest: Disposable

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Builds the row skeleton before anything else, because presenter callbacks later replace
        // rows by index and need those rows to exist.
        checkHasRecent()
        // The global Rx error handler is installed before the first request starts.
        initRxErrorHandler()
        prepareBackgroundManager()
        // The title views are looked up here, and setupEventListeners needs searchView, so this
        // call must come first.
        setupUIElements()
        setupEventListeners()
        // Shows a progress dialog and, once a user is found or registered, attaches the presenters
        // that load the rows.
        setupUsername()
        checkUpdates()
        registerSearchBroadcast()
        registeritemClickedVpnBroadCast()
        // The service connection is made last; onServiceConnected hands the binder to the main
        // presenter.
        bindService()
    }

    private fun setTitleEnabled() {
        // Green title marks an active subscription; subFetched calls this and subExpired switches
        // to red.
        titleTextView.setTextColor(Color.GREEN)
    }

    private fun setTitleDisabled() {
        titleTextView.setTextColor(Color.RED)
    }

    /**
     * Emits the stored user at once when one exists. Otherwise it asks the server whether the
     * generated email is known and logs in with the generated password; an unknown email fails the
     * chain with an IOException, which makes setupUsername register a new account instead.
     */
    private fun currentUser(): Observable<UserBean> {
        if (UserManagement.getCurrentUser() == null) {
            val email = UsersRepository.generateEmail()
            val password = UsersRepository.generatePassword()
            return userExists(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    when {
                        it.data?.exists == true -> tryLoginUser(email, password)
                        else -> throw IOException("Not exists")
                    }
                }
        } else {
            return Observable.just(UserManagement.getCurrentUser())
        }
    }


    /**
     * Handles a server picked on the search screen. The disconnect card, or any pick while
     * connected, first goes to startVPNClicked. A streaming item (type "3") that is not installed
     * is sent back as a not-active broadcast, one with a single geo is added to recent and ends
     * the search, and one with several geos asks for a country by broadcast. Any other item is
     * added to recent before the search is told to finish.
     */
    private val searchBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val serverDetails =
                intent!!.getParcelableExtra<ServerDetails>(Core.INTENT_SERVER_DETAIL)
            if (serverDetails != null) {
                // Runs before the type checks, so a streaming pick while connected still reaches
                // the streaming branches below.
                if (serverDetails.id == DISCONNECT_ID || mainActivityPresenter.vpnConnected()) {
                    mainActivityPresenter.startVPNClicked()
                }
                if (serverDetails.type == "3") {
                    // Streams
                    if (!serverDetails.isActive) {
                        val filterNotActive = Intent(Core.NOT_ACTIVE_INTENT_FILTER)
                        filterNotActive.putExtra(Core.INTENT_SERVER_DETAIL, serverDetails)
                        LocalBroadcastManager.getInstance(context!!).sendBroadcast(filterNotActive)
                        return
                    }
                    if (serverDetails.geos().size == 1) {
                        insertRecent(serverDetails)
                        LocalBroadcastManager.getInstance(activity!!)
                            .sendBroadcast(Intent(Core.FINISH_SEARCH_INTENT_FILTER))
                        return
                    }
                    // action select country
                    val filter = Intent(Core.SELECT_COUNTRY_INTENT_FILTER)
                    filter.putExtra(Core.INTENT_SERVER_DETAIL, serverDetails)
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(filter)
                    return
                }

                insertRecent(serverDetails)
                LocalBroadcastManager.getInstance(activity!!)
                    .sendBroadcast(Intent(Core.FINISH_SEARCH_INTENT_FILTER))
            }
        }
    }

    /**
     * Paired with unRegisterSearchBroadcast in onDestroy; both use the local broadcast manager, so
     * only broadcasts from inside the app arrive.
     */
    private fun registerSearchBroadcast() {
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(searchBroadCastReceiver, IntentFilter(Core.SEARCH_INTENT_FILTER))
    }

    private fun unRegisterSearchBroadcast() {
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(searchBroadCastReceiver)
    }

    /**
     * A card clicked on another screen is only added to the recent row here, and the search screen
     * is then told to finish.
     */
    private val itemClickedVpnBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val serverDetails =
                intent!!.getParcelableExtra<ServerDetails>(Core.INTENT_SERVER_DETAIL)
            insertRecent(serverDetails!!)
            LocalBroadcastManager.getInstance(activity!!)
                .sendBroadcast(Intent(Core.FINISH_SEARCH_INTENT_FILTER))
        }
    }

    /**
     * Registered in onActivityCreated and removed in onDestroy, like the search receiver.
     */
    private fun registeritemClickedVpnBroadCast() {
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(
                itemClickedVpnBroadCastReceiver,
                IntentFilter(Core.ITEM_CLICKED_VPN_INTENT_FILTER)
            )
    }

    private fun unRegisteritemClickedVpnBroadCast() {
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(itemClickedVpnBroadCastReceiver)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Called by the system only when the service ends unexpectedly, not on unbindService, so
        // unbindService detaches the presenter itself.
        mainActivityPresenter.detachService()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        mainActivityPresenter.attachService(service)
    }

    private fun userExists(email: String): Observable<ExistsResponse> {
        return UsersRepository.getInstance().exists(email)
    }

    /**
     * A successful answer is stored as the current user by loginUserMapper; an error answer turns
     * into an IOException in the stream.
     */
    private fun tryLoginUser(email: String, password: String): Observable<UserBean> {

        return UsersRepository.getInstance().login(email, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                loginUserMapper(it)
            }
    }

    /**
     * The trial ends Core.getTrialDaysConfig() days from now, sent in Unix seconds. With 7 trial
     * days and the clock at 1,000,000,000,000 ms the value is (1,000,000,000,000 + 604,800,000) /
     * 1000 = 1,000,604,800.
     */
    private fun tryRegisterUser(email: String, password: String): Observable<UserBean> {

        val cal = Calendar.getInstance()
        cal.timeInMillis = System.currentTimeMillis()
        cal.add(Calendar.DAY_OF_MONTH, Core.getTrialDaysConfig())
        return UsersRepository.getInstance()
            .registerManual(email, password, cal.timeInMillis / 1000, "-")
            .flatMap { registerUserMapper(it) }
    }

    /**
     * Undoes what onActivityCreated set up: the service binding, both receivers and the user
     * request.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindService()
        unRegisterSearchBroadcast()
        unRegisteritemClickedVpnBroadCast()
        curRequest.dispose()
    }

    /**
     * The screen metrics read here later size the background image request in updateBackground.
     */
    private fun prepareBackgroundManager() {
        val activity = activity
        mBackgroundManager = BackgroundManager.getInstance(activity)
        mBackgroundManager.attach(activity?.window)
        mDefaultBackground =
            ContextCompat.getDrawable(requireActivity(), R.drawable.default_background)
        mMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(mMetrics)
    }

    private fun setupUIElements() {
        // Headers on the left list the rows; back from the rows returns to the headers.
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true

        // set fastLane (or headers) background color
        brandColor = ContextCompat.getColor(requireActivity(), R.color.fastlane_background)
        // set search icon color
        searchAffordanceColor = ContextCompat.getColor(requireActivity(), R.color.search_opaque)
        // These ids are looked up inside the CustomTitleView.
        titleTextView = titleView.findViewById(R.id.vTitle)
        // These views belong to the custom title view; connectedVpnUI and disconnectedVpnUI change
        // them later.
        textViewStatusText = titleView.findViewById(R.id.textViewStatusText)
        imageViewStatusToggle = titleView.findViewById(R.id.imageViewStatusToggle)
        searchView = titleView.findViewById(R.id.searchView)
        searchView.orbColors = SearchOrbView.Colors(
            ContextCompat.getColor(requireActivity(), R.color.search_icon_color)
        )

        val searchOrb = searchView.findViewById<View>(R.id.search_orb)
        searchOrb.setBackgroundResource(R.drawable.leanback_search_circle_bg)
        setTitleEnabled()
    }

    private fun setupEventListeners() {
        // Request code 456; a server chosen in SearchActivity comes back through onActivityResult.
        searchView.setOnClickListener {
            startActivityForResult(Intent(getActivity(), SearchActivity::class.java), 456)
        }

        onItemViewClickedListener =
            ItemViewClickedListener()
    }

    /**
     * Does nothing when the presenter already has the item as recent. Otherwise the item is
     * stored, put at the front of the recent row, and the row is cut to five cards; for example,
     * adding a sixth card gives size 6, so removeItems(5, 1) drops the oldest. When there is no
     * recent row yet, a one-card row is inserted, which moves every later row down by one index.
     */
    internal fun insertRecent(details: ServerDetails) {

        if (!mainActivityPresenter.isRecentItemExist(details)) {
            mainActivityPresenter.insertRecent(details)
            val adapter = adapter as ArrayObjectAdapter
            if (isHasRecent) {
                // there was at least one
                val listRow = adapter.get(0) as ListRow
                val recentAdapter = listRow.adapter as ArrayObjectAdapter
                recentAdapter.add(0, details)
                // Indices 0 to 4 are kept, so the row never shows more than five cards.
                if(recentAdapter.size() >= 6){
                    recentAdapter.removeItems(5, recentAdapter.size() - 5)
                }
                val header = HeaderItem(categoryRecent, "Recent")
                // The row object is replaced so the browse screen redraws its header and cards.
                adapter.replace(Core.RECENT_TAB_INDEX, ListRow(header, recentAdapter))
            } else {
                // install for first time
                val rowAdapter = ArrayObjectAdapter(LeanbackCardPresenter())
                rowAdapter.add(details)
                val header = HeaderItem(categoryRecent, "Recent")
                adapter.add(Core.RECENT_TAB_INDEX, ListRow(header, rowAdapter))
            }
            // Persisted so the next launch's checkHasRecent reserves the recent slot before any
            // data arrives.
            isHasRecent = true
            Preferences.getDefaultSharedPreferences(activity).edit()
                .putBoolean(Core.PREF_HAS_RECENT, true).apply()
        }
    }

    /**
     * Makes this the presenter's current server, then sends its JSON through the presenter's
     * activity-result path with request code 445 and RESULT_OK, the same path a server picked on
     * another screen would take.
     */
    internal fun itemClickedVpn(selectedItem: ServerDetails) {
        mainActivityPresenter.setDetails(selectedItem)
        val ret = Intent()
        val extras = Bundle()
        extras.putString(Core.INTENT_MODEL_JSON, Gson().toJson(mainActivityPresenter.getDetails()))
        ret.putExtras(extras)
        mainActivityPresenter.onActivityResult(445, Activity.RESULT_OK, ret)
    }

    /**
     * The pair generated here is used only for registration; currentUser generates its own pair
     * for the existence check and login.
     */
    private fun setupUsername() {
        val email = UsersRepository.generateEmail()
        val password = UsersRepository.generatePassword()
        showProgress("Fetching, please wait")
        // Any failure of currentUser, network errors as well as an unknown email, falls through to
        // registration.
        curRequest = currentUser().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ usr ->
                dismissProgress()
                // Dismiss is posted before the presenters load, so the dialog closes ahead of
                // their posted row updates.
                setUpPresenters()
            }, {
                Timber.e(it)
                disposables.add(
                    tryRegisterUser(email, password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ registerSuccessHandler(this, it) }, {
                            registerErrorHandler(
                                this,
                                it
                            )
                        })
                )
            })
    }

    /**
     * Clears or creates the rows adapter and fills it with empty placeholder rows up to the
     * settings slot, then replaces the last one with the settings row. For example, with
     * SETTINGS_TAB_INDEX 3 and no recent row, addTabs is 2, so rows 0 to 2 are added and row 2
     * becomes settings; with a recent row, four rows are added and row 3 becomes settings.
     */
    private fun checkHasRecent() {
        val prefs = Preferences
            .getDefaultSharedPreferences(activity)
        isHasRecent = prefs.getBoolean(Core.PREF_HAS_RECENT, false)

        if (adapter == null) {
            val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
            adapter = rowsAdapter
        } else {
            (adapter as ArrayObjectAdapter).clear()
        }

        // The settings slot is one lower when there is no recent row.
        val addTabs = Core.SETTINGS_TAB_INDEX - if (isHasRecent) 0 else 1
        if (addTabs >= 0) {
            for (i in 0..addTabs) {
                val rowAdapter = ArrayObjectAdapter(LeanbackCardPresenter())
                // Placeholder rows share header id 123 and an empty title; updateData and
                // updateDataForRecent replace them by index.
                val header = HeaderItem(123, "")
                (adapter as ArrayObjectAdapter).add(ListRow(header, rowAdapter))
            }
        }
        val rowAdapter = ArrayObjectAdapter(LeanbackCardPresenter())
        val settingsHeader = HeaderItem(getString(R.string.settings))

        // Settings and support cards are plain ServerDetails marked by icon and title, which
        // ItemViewClickedListener uses to tell them apart from servers.
        val settings = ServerDetails()
        settings.title = getString(R.string.personal_settings)
        settings.icon = "settings"
        rowAdapter.add(settings)

        val support = ServerDetails()
        support.title = getString(R.string.support)
        support.icon = "support"
        rowAdapter.add(support)

        (adapter as ArrayObjectAdapter).replace(
            Core.SETTINGS_TAB_INDEX - if (isHasRecent) 0 else 1,
            ListRow(
                settingsHeader, rowAdapter
            )
        )
    }

    private fun checkUpdates() {
        mainActivityPresenter.checkUpdates(getActivity())
    }

    /**
     * Stops pending user, registration and connectivity work before the view is gone, so their
     * callbacks do not touch views that no longer exist.
     */
    override fun onDestroyView() {
        if (!curRequest.isDisposed) {
            curRequest.dispose()
        }
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        super.onDestroyView()
    }

    /**
     * Runs only once a current user exists: from setupUsername on success or from
     * registerSuccessHandler. Each presenter gets this view before it loads its cached data, so
     * the data callbacks below have a view to report to.
     */
    internal fun setUpPresenters() {
        mainActivityPresenter.attachView(this)
        mainActivityPresenter.onCreate()
        mainActivityPresenter.updateRecentFromCache()

        profilesPagePresenter.attachView(this)
        profilesPagePresenter.updateServersFromCache()

        streamingPagePresenter.attachView(this)
        streamingPagePresenter.updateStreamingFromCache()
    }

    private fun unbindService() {
        requireActivity().unbindService(this)
        mainActivityPresenter.detachService()
    }

    private fun bindService() {
        // The explicit package keeps the bind within this app; BIND_AUTO_CREATE starts the service
        // if it is not running.
        val intent = Intent(VpnManager.vpnServiceName)
        intent.setPackage(requireActivity().packageName)
        requireActivity().bindService(intent, this, Context.BIND_AUTO_CREATE)
    }


    /**
     * Loads the drawable sized to the display metrics read in prepareBackgroundManager. Results
     * arrive on the UI thread through UiThreadImmediateExecutorService; a failed load falls back
     * to the default background, and errors from the background manager are ignored.
     */
    private fun updateBackground(uriResId: Int) {
        val width = mMetrics.widthPixels
        val height = mMetrics.heightPixels
        if (getActivity() != null) {
            val imagePipeline = Fresco.getImagePipeline()
            val decodeOpts = ImageDecodeOptions.newBuilder().build()
            val request = ImageRequestBuilder.newBuilderWithResourceId(uriResId)
                .setImageDecodeOptions(decodeOpts).setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .setResizeOptions(ResizeOptions(width, height)).build()
            imagePipeline.fetchDecodedImage(request, context).subscribe(object : BaseBitmapDataSubscriber() {
                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                    if (mDefaultBackground != null) {
                        try {
                            mBackgroundManager.drawable = mDefaultBackground
                        } catch (ignore: Exception) {
                        }

                    }
                }

                override fun onNewResultImpl(bitmap: Bitmap?) {
                    if (bitmap != null)
                        try {
                            mBackgroundManager.setBitmap(bitmap)
                        } catch (e: Exception) {

                        }
                }
            }, UiThreadImmediateExecutorService.getInstance())
        }
    }

    /**
     * Results from SearchActivity (456) and the VPN permission screen (7) both land here; only
     * results that carry a selected server are turned into a connection request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && data.getParcelableExtra<Parcelable>(Core.INTENT_SELECTED_SERVER_DETAIL) != null) {
            val details = data.getParcelableExtra<ServerDetails>(Core.INTENT_SELECTED_SERVER_DETAIL)
            // The same server goes through itemClickedVpn as a card click does.
            itemClickedVpn(details!!)
        } else {
            // Any result without a selected server reaches the presenter with its resultCode, so a
            // cancelled VPN permission starts nothing.
            mainActivityPresenter.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Runs on every return to the screen: the background is reloaded, presenter resume work and
     * the subscription check run only when a user exists, and the streaming row is marked and
     * sorted again, since apps may have been installed or removed meanwhile.
     */
    override fun onResume() {
        super.onResume()
        updateBackground(Core.byNameIdDrawable("background"))
        if (UserManagement.getCurrentUser() != null) {
            mainActivityPresenter.onResume()
            mainActivityPresenter.checkSubscription()
        }
        sortByAvailableAppInUi()
    }

    /**
     * Asks the presenter for a preparation intent. When one is returned, it is started with the
     * given request code and its result comes back through onActivityResult; when none is needed,
     * onActivityResult is called at once with RESULT_OK and no data, which reaches the presenter
     * with the same code. Any exception is sent to Sentry and shown as a toast.
     */
    @Throws(RemoteException::class)
    private fun prepareStartProfile(requestCode: Int) {
        try {
            val intent = mainActivityPresenter.prepare(activity)
            if (intent != null) {
                startActivityForResult(intent, requestCode)
            } else {
                onActivityResult(requestCode, Activity.RESULT_OK, null)
            }
        } catch (e: Exception) {
            Sentry.captureException(e)
            showMessage("Looks like VPN not supported with your device. Please contact ExampleApp Support team via web-site: www.exampleapp.example")
        }
    }

    /**
     * Sorts by title, case-sensitive as String.compareTo is, then posts the row update to the main
     * thread.
     */
    override fun onAllLocationsDataReady(data: MutableList<ServerDetails>?) {
        data!!.sortWith(Comparator { one, other ->
            return@Comparator one.title.compareTo(other.title)
        })
        if (getActivity() != null) {
            mHandler.post { updateData(categoryOthers, "VPN", data) }
        }
    }

    /**
     * Streaming items are marked as installed or not and sorted, installed first, before the row
     * is built.
     */
    override fun onStreamingDataReady(data: List<ServerDetails>) {
        disposables.add(sortByAvailableApp(data).subscribe { sorted ->
            updateData(categoryStreaming, getString(R.string.vpn_for_channels), sorted)
        })
    }

    /**
     * Finds the streaming row by its header id, marks each card by whether its app is installed,
     * sorts, and gives the list back to the row adapter. It returns without change when there is
     * no adapter, no context or no streaming row; errors are logged.
     */
    private fun sortByAvailableAppInUi() {
        var appRow: ListRow? = null
        if(adapter == null) return
        val ctx = context ?: return
        var i = 0
        try {
            val adapter = adapter as ArrayObjectAdapter
            while (i < adapter.size()) {
                val row = adapter.get(i) as ListRow
                if (row.headerItem.id == categoryStreaming) {
                    appRow = row
                    break
                }
                i += 1
            }
            if (appRow == null) return
            val appRowAdapter = appRow.adapter as ArrayObjectAdapter
            var allData = ArrayList<ServerDetails>()

            var users: List<ApplicationInfo> = getAvailableApps(ctx)

            for (i: Int in 0 until appRowAdapter.size()) {
                val details = appRowAdapter.get(i) as ServerDetails
                details.isActive = isServerDetailsActive(details, users)
                allData.add(details)
            }

            sortServerDetails(allData)

            // With a null diff callback the row adapter takes the new list as a full replacement.
            appRowAdapter.setItems(allData, null)
        }catch (e: Exception){
            Timber.e(e)
        }
    }

    /**
     * Marks and sorts the given list in place and wraps the same list; without a context it is
     * returned unmarked and unsorted.
     */
    private fun sortByAvailableApp(data: List<ServerDetails>): Single<List<ServerDetails>> {
        if (context == null) return Single.just(data)
        val ctx = requireContext()

        var users: List<ApplicationInfo> = getAvailableApps(ctx)
        for (details in data) {
            details.isActive = isServerDetailsActive(details, users)
        }
        sortServerDetails(data)

        return Single.just(data)
    }

    /**
     * Flags 0 requests no extra metadata; which packages appear also depends on the app's package
     * visibility on newer Android versions.
     */
    private fun getAvailableApps(context: Context): List<ApplicationInfo> {
        val pm: PackageManager = context.getPackageManager()
        return pm.getInstalledApplications(0)
    }

    private fun isServerDetailsActive(
        details: ServerDetails,
        pkgAppsList: List<ApplicationInfo>
    ): Boolean {
        // Uses the server field when it is set, otherwise the appId parsed from the JSON config.
        // An item counts as installed when this name equals an installed package name, ignoring
        // case, so "com.example.app" does not match an installed "com.example".
        val appServerName = details.server.takeUnless { it.isNullOrEmpty() } ?: getAppIdFromConfig(details.config)
        return pkgAppsList.any { appServerName.equals(it.packageName, true) }
    }

    /**
     * The config is parsed as JSON into AppsBean and only its appId is kept.
     */
    private fun getAppIdFromConfig(config: String): String {
        return Gson().fromJson(config, AppsBean::class.java).appId
    }

    /**
     * Sorts in place with serverDetailsComparator; Collections.sort is stable, so cards keep their
     * order within the installed and not-installed groups. For an installed first and a
     * not-installed second, false.compareTo(true) gives -1, so the installed card stays ahead.
     */
    private fun sortServerDetails(data: List<ServerDetails>) {
        Collections.sort(data, Comparator { first, second -> serverDetailsComparator(first, second) })
    }

    /**
     * Fills the recent row: replaces it when one exists, otherwise inserts it at RECENT_TAB_INDEX,
     * which moves later rows down by one, and records that a recent row now exists.
     */
    private fun updateDataForRecent(categoryId: Long, category: String, data: List<ServerDetails>) {
        if (getActivity() != null) {
            try {
                if (adapter == null) {
                    val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
                    adapter = rowsAdapter
                }
                val rowAdapter = ArrayObjectAdapter(LeanbackCardPresenter())
                for (i in data) {
                    rowAdapter.add(i)
                }
                val header = HeaderItem(categoryId, category)
                val rows = adapter as ArrayObjectAdapter

                if (isHasRecent) {
                    rows.replace(Core.RECENT_TAB_INDEX, ListRow(header, rowAdapter))
                } else {
                    rows.add(Core.RECENT_TAB_INDEX, ListRow(header, rowAdapter))
                }
                isHasRecent = true
                Preferences.getDefaultSharedPreferences(activity).edit()
                    .putBoolean(Core.PREF_HAS_RECENT, true).apply()
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Replaces the streaming row or the VPN locations row, picked by category id, at its index
     * lowered by one when no recent row exists; the row is rebuilt in full each time.
     */
    private fun updateData(categoryId: Long, category: String, data: List<ServerDetails>) {
        if (getActivity() != null) {
            try {
                if (adapter == null) {
                    val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
                    adapter = rowsAdapter
                }
                val rowAdapter = ArrayObjectAdapter(LeanbackCardPresenter())
                for (i in data) {
                    rowAdapter.add(i)
                }
                val header = HeaderItem(categoryId, category)
                (adapter as ArrayObjectAdapter).replace(
                    (if (categoryId.compareTo(categoryStreaming) == 0) Core.VPN_FOR_CHANNEL_TAB_INDEX else Core.VPN_TAB_INDEX) - if (isHasRecent) 0 else 1,
                    ListRow(header, rowAdapter)
                )
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Updates the title status, shows a toast and puts the disconnect card in the settings row.
     * After a connectivity check that answers true, a first install shows a one-time message,
     * clears the first-time flag and opens the rate page.
     */
    override fun showConnectedVpn() {
        dismissProgress()
        if (getActivity() != null) {
            try {
                connectedVpnUI()
                Core.cleanNotifications(getActivity())
                Core.showMessageTV(
                    getActivity(),
                    getString(R.string.txt_connected),
                    ContextCompat.getColor(getActivity()!!, R.color.green)
                )
                addDisconnectButton()
            } catch (e: Exception) {
                Timber.e(e)
            }

        }
        val sub = ApiClient.connAvailable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it) {
                    if (getActivity() != null) {
                        try {
                            if (Core.isFirstTimeInstall()) {
                                showMessage(getString(R.string.txt_free_usage_support))
                                Core.setFirstTime(false)
                                Core.openRatePage(getActivity())
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }

                    }
                }
            }, { connAvailableErrorHandler(it) })
        // Disposed in onDestroyView, so the first-install prompt cannot run after the view is
        // gone.
        disposables.add(sub)
    }

    /**
     * Puts back the plain settings row without the disconnect card.
     */
    override fun showDisconnectedVpn() {
        dismissProgress()
        if (getActivity() != null) {
            disconnectedVpnUI()
            delDisconnectButton()
        }
    }

    /**
     * The fast-lane brand colour and the status text both turn green while connected.
     */
    private fun connectedVpnUI() {
        brandColor = ContextCompat.getColor(AppObj.getGlobalContext(), R.color.green)

        textViewStatusText.setText(getString(R.string.txt_service_on))
        textViewStatusText.setTextColor(
            ContextCompat.getColor(
                AppObj.getGlobalContext(),
                R.color.green
            )
        )
        imageViewStatusToggle.setImageDrawable(
            resources.getDrawable(R.drawable.toggle_on, null)
        )
    }

    private fun disconnectedVpnUI() {
        try {
            brandColor =
                ContextCompat.getColor(AppObj.getGlobalContext(), R.color.fastlane_background)

            textViewStatusText.setText(getString(R.string.txt_service_off))
            textViewStatusText.setTextColor(
                ContextCompat.getColor(
                    AppObj.getGlobalContext(),
                    R.color.fastlane_background
                )
            )
            imageViewStatusToggle.setImageDrawable(
                resources.getDrawable(
                    R.drawable.toggle_off,
                    null
                )
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Rebuilds the settings row with a Disconnect card first, followed by settings and support,
     * and replaces the row at the settings slot. Nothing changes when the presenter holds no
     * current server, since the card borrows that server's icon.
     */
    private fun addDisconnectButton() {
        try {
            if (adapter == null) {
                adapter = ArrayObjectAdapter(ListRowPresenter())
            }
            val adapter = adapter as ArrayObjectAdapter

            val rowAdapter = ArrayObjectAdapter(LeanbackCardPresenter())

            val header: HeaderItem
            var i = Core.SETTINGS_TAB_INDEX - if (isHasRecent) 0 else 1

            val details = mainActivityPresenter.getDetails() ?: return

            val disconnect = ServerDetails()
            // DISCONNECT_ID is what click handlers and the search receiver check to send this card
            // to startVPNClicked.
            disconnect.id = DISCONNECT_ID
            disconnect.title = "Disconnect"
            disconnect.icon = details.icon
            disconnect.isActive = true

            rowAdapter.add(disconnect)

            val settings = ServerDetails()
            settings.title = getString(R.string.personal_settings)
            settings.icon = "settings"
            rowAdapter.add(settings)

            val support = ServerDetails()
            support.title = getString(R.string.support)
            support.icon = "support"
            rowAdapter.add(support)

            header =
                HeaderItem(333, resources.getString(R.string.disconnect_vpn_settings))

            adapter.replace(i, ListRow(header, rowAdapter))
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Rebuilds the settings row with only the settings and support cards; it too returns without
     * change when the presenter holds no current server.
     */
    private fun delDisconnectButton() {
        if (getActivity() != null) {
            try {
                if (adapter == null) {
                    val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
                    adapter = rowsAdapter
                }
                val adapter = adapter
                if (adapter != null) {

                    val newData = adapter as ArrayObjectAdapter

                    val rowAdapter = ArrayObjectAdapter(LeanbackCardPresenter())
                    val header: HeaderItem
                    var i = Core.SETTINGS_TAB_INDEX - if (isHasRecent) 0 else 1

                    val details = mainActivityPresenter.getDetails() ?: return

                    val settings = ServerDetails()
                    settings.title = getString(R.string.personal_settings)
                    settings.icon = "settings"
                    rowAdapter.add(settings)

                    val support = ServerDetails()
                    support.title = getString(R.string.support)
                    support.icon = "support"
                    rowAdapter.add(support)

                    header = HeaderItem(resources.getString(R.string.settings))

                    newData.replace(i, ListRow(header, rowAdapter))
                }

            } catch (e: Exception) {
                Timber.e(e)
            }

        }
    }

    /**
     * Disconnects a running VPN, then on the main thread shows the expired title with the support
     * code, a toast and a red title.
     */
    override fun subExpired() {
        if (mainActivityPresenter.vpnConnected()) {
            mainActivityPresenter.disconnectVPN()
        }
        if (getActivity() != null) {
            mHandler.post {
                try {
                    showTitle(true)
                    title = addSupportCode("EXPIRED, subscription required")

                    badgeDrawable = resources.getDrawable(R.drawable.toggle_off, null)
                    Core.showMessageTV(
                        getActivity(),
                        getString(R.string.billing_exp),
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.simpletooltip_background
                        )
                    )
                    setTitleDisabled()
                } catch (e: Exception) {
                    Timber.e(e)
                }

            }
        }
    }

    /**
     * Appends a new line with the current user's ref_code to the given title.
     */
    private fun addSupportCode(title: String): String {
        return "$title\nSupport code: ${UserManagement.getCurrentUser().ref_code}"
    }

    /**
     * Request code 7 is what the VPN preparation result comes back with in onActivityResult.
     */
    override fun requestVPN() {
        try {
            prepareStartProfile(7)
        } catch (e: RemoteException) {
            e.printStackTrace()
            showMessage(e.localizedMessage)
        }

    }

    /**
     * The title shows the expiry status text from Core with the support code below it.
     */
    override fun subFetched(expiring: Long, userBean: UserBean?) {
        try {
            setTitleEnabled()

            val status = Core.getExpiringStatusText(expiring)
            title = addSupportCode(status)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun showProgressVPN() {
        try {
            showProgress("Loading")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posted, so it may be called from any thread; the dialog cannot be cancelled by the user and
     * is shown at once under a fixed tag.
     */
    override fun showProgress(message: String?) {
        mHandler.post {
            try {
                loader.isCancelable = false
                loader.setText(message)
                loader.showNow(requireFragmentManager(), "progress_dialog_fragment")
            } catch (e: Exception) {
                Timber.e(e)
            }

        }
    }

    /**
     * Skipped when the fragment is no longer attached to an activity at the time the post runs.
     */
    override fun showMessage(message: String?) {
        mHandler.post {
            Toast.makeText(activity ?: return@post, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun showExpiredView() {
        mHandler.post {
            startActivity(Intent(activity, PaymentActivity::class.java))
        }
    }

    /**
     * Posted on the same handler as showProgress, so a dismiss requested after a show runs after
     * it. Allowing state loss avoids the exception a plain dismiss throws after the state has been
     * saved.
     */
    override fun dismissProgress() {
        mHandler.post {
            try {
                loader.dismissAllowingStateLoss()
            } catch (e: java.lang.Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * The handler is process-wide and replaces any handler set before; it receives errors that
     * have no subscriber to take them.
     */
    private fun initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler { t: Throwable? ->
            rxErrorHandler(
                t
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun showToolTipWindow() {
    }

    override fun dismissToolTipWindow() {
    }

    override fun checkRateApp() {
        Core.showRateRequest(activity)
    }

    /**
     * Sorts by title and posts the recent row update when there are items. An empty list removes
     * row 0, the recent row, and records that there is none, which shifts every later row index up
     * by one.
     */
    override fun onRecentDataReady(details: MutableList<ServerDetails>?) {
        details!!.sortWith(Comparator { one, other ->
            return@Comparator one.title.compareTo(other.title)
        })
        if (isAdded) {
            if (adapter == null) {
                val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
                adapter = rowsAdapter
            }

            if (details.size > 0) {
                mHandler.post {
                    updateDataForRecent(
                        categoryRecent,
                        "Recent",
                        details
                    )
                }
            } else {
                if (isHasRecent) {
                    // remove recent
                    (adapter as ArrayObjectAdapter).removeItems(0, 1)
                    isHasRecent = false
                    Preferences.getDefaultSharedPreferences(activity).edit()
                        .putBoolean(Core.PREF_HAS_RECENT, false).apply()
                }
            }
        }
    }

    /**
     * Leaves the bundle empty; the base class is not asked to save its state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
    }

    /**
     * Does nothing for a null message. The dialog cannot be cancelled, and the OK button takes
     * focus so a remote can close it.
     */
    override fun showDialog(message: String?) {
        if(message == null) return
        val dialog =
            MaterialDialog.Builder(requireContext())
                .content(message)
                .positiveText("OK")
                .positiveFocus(true)
                .cancelable(false)
                .onPositive { d, which ->
                    kotlin.run {
                        d.dismiss()
                    }
                }
                .build()

        try {
            dialog.show()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onAddDynamicShortcut(data: List<ServerDetails>?) {
    }

    override fun onAddItemToAllLocations(serverDetails: ServerDetails?) {
    }

    override fun onRemoveItemInAllLocations(serverDetails: ServerDetails?) {
    }

    override fun onAddItemToFavorite(serverDetails: ServerDetails?) {
    }

    override fun onRemoveItemInFavorite(serverDetails: ServerDetails?) {
    }

    override fun onFavoriteDataReady(data: List<ServerDetails>?) {
    }

    override fun onLocationTextChange(text: String?) {
    }

    override fun onLocationIconChange(drawable: Drawable?) {
    }

    override fun onConnectionLost() {
    }

    // Adapter to CardView itemClickedVpn listener
    inner class ItemViewClickedListener : OnItemViewClickedListener {
        /**
         * Settings and support cards open the settings screen or the support QR dialog by title,
         * whichever of the two icons they carry. The disconnect card, or any card while connected,
         * goes to startVPNClicked. A streaming card needs its app installed; with one geo it
         * connects at once, with several a country is asked for first. Any other card is added to
         * recent and connected.
         */
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is ServerDetails) {
                if (item.icon == "settings") {
                    if (item.title == resources.getString(R.string.personal_settings)) {
                        val intent = Intent(getActivity(), SettingsActivity::class.java)
                        val bundle =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity())
                                .toBundle()
                        startActivity(intent, bundle)
                    } else if (item.title == resources.getString(R.string.support)) {
                        val dialog = SupportQRCodeDialog()
                        dialog.show(requireFragmentManager(), "SupportQRCodeDialog")
                    }
                } else if (item.icon == "support") {
                    if (item.title == resources.getString(R.string.personal_settings)) {
                        val intent = Intent(getActivity(), SettingsActivity::class.java)
                        val bundle =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity())
                                .toBundle()
                        startActivity(intent, bundle)
                    } else if (item.title == resources.getString(R.string.support)) {
                        val dialog = SupportQRCodeDialog()
                        dialog.show(requireFragmentManager(), "SupportQRCodeDialog")
                    }
                } else if (item.id == DISCONNECT_ID || mainActivityPresenter.vpnConnected()) {
                    mainActivityPresenter.startVPNClicked()
                } else {
                    // open details
                    if(item.type == "3"){
                        // stream
                        if(!item.isActive){
                            showDialog("You need to install ${item.title} before using it\nFollow up your FireTV AppStore or your local provider to install it.")
                            return
                        }
                        // A single geo needs no choice, so the card connects as it is.
                        if(item.geos().size == 1){
                            insertRecent(item)
                            itemClickedVpn(item)
                        }else {
                            val dialog = CountrySelectorDialog()
                            dialog.countryCodes = item.countrySelection.toList()
                            dialog.titleText = "Select country"
                            dialog.show(requireFragmentManager(), "CountrySelectorDialog")
                            // The callback adds the card to recent and connects a copy with the
                            // chosen country as its geo.
                            dialog.onCountrySelected = onCountrySelectedListener(item, this@MainFragment)
                        }
                        return
                    }
                    insertRecent(item)
                    itemClickedVpn(item)
                }
            }
        }
    }

    /**
     * The three category ids are header ids used to find rows again, as in sortByAvailableAppInUi
     * and updateData.
     */
    companion object {
        private const val TAG = "MainFragment"
        const val categoryStreaming: Long = 777
        const val categoryOthers: Long = 888
        const val categoryRecent: Long = 999

        /**
         * Marks the generated Disconnect card so it is told apart from real servers.
         */
        const val DISCONNECT_ID = 444L
    }
}

/**
 * The signed-in user of a login answer, kept as the current user; an error answer fails.
 */
internal fun loginUserMapper(response: UserResponse): ObservableSource<UserBean> {
    if (response.error || response.data == null) {
        return Observable.error(IOException(response.message))
    }
    UserManagement.setCurrentUser(response.data)
    return Observable.just(response.data)
}

/**
 * A registration answer is handled exactly like a login answer, so a new account also becomes the
 * current user.
 */
internal fun registerUserMapper(response: UserResponse): ObservableSource<UserBean> = loginUserMapper(response)

/**
 * Same end as a found user in setupUsername: the progress dialog closes and the presenters load.
 */
internal fun registerSuccessHandler(fragment: MainFragment, user: UserBean) {
    fragment.dismissProgress()
    fragment.setUpPresenters()
}

/**
 * The error is logged and the user sees only a generic message; the presenters are not set up.
 */
internal fun registerErrorHandler(fragment: MainFragment, error: Throwable) {
    Timber.e(error)
    fragment.dismissProgress()
    fragment.showMessage(AppObj.getGlobalContext().getString(R.string.goes_wrong))
}

/**
 * Installed apps' items first.
 */
internal fun serverDetailsComparator(first: ServerDetails, second: ServerDetails): Int = second.isActive.compareTo(first.isActive)

/**
 * A failed connectivity check is only logged, so the first-install prompt is skipped.
 */
internal fun connAvailableErrorHandler(error: Throwable) {
    Timber.e(error)
}

/**
 * Errors no subscriber can take any more, such as a request that fails after its screen is gone.
 */
internal fun rxErrorHandler(error: Throwable?) {
    // Only logged, so such errors do not end the process.
    Timber.e(error)
}

/**
 * The chosen country's copy of a streaming item is what connects; the item itself goes to the
 * recent row.
 */
internal fun onCountrySelectedListener(item: ServerDetails, fragment: MainFragment): (String) -> Unit = { country ->
    fragment.insertRecent(item)
    fragment.itemClickedVpn(item.copy().also { it.geo = country })
}
