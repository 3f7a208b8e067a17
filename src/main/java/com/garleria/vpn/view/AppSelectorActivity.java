/*
 * Screen where the user picks internet-capable apps and a route strategy, stored as the tag of
 * whichever of two radio buttons is checked. On create, the strategy is read from and written back
 * to default shared preferences, the RecyclerView is set up with no adapter, and an AsyncTask runs
 * updateDataList in the background. That method lists every package holding the INTERNET
 * permission, merges in saved selections from TinyDB under PREF_SELAPPS and attaches a new
 * RecyclerAdapter on the UI thread. Taps go through OnItemTouchListenerProcessor, which flips the
 * selection, updates the row and rewrites the saved list, while the options menu filters and sorts
 * the displayed list.
 */
package com.garleria.vpn.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.R;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.adapters.BeanApps;
import com.garleria.vpn.adapters.DividerItemDecoration;
import com.garleria.vpn.adapters.RecyclerItemClickListenerManager;
import com.garleria.vpn.utils.EventLogger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSelectorActivity extends AppCompatActivity {
	RecyclerView listView;
	SwipeRefreshLayout swipeRefresh;
	RecyclerAdapter mLocalAdapter;
	RadioButton routeSelected, routeExcept;
	SharedPreferences sparedPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_selector);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        listView = (RecyclerView) findViewById(R.id.listView);

        routeSelected = (RadioButton) findViewById(R.id.route_selected_radio);
        routeExcept = (RadioButton) findViewById(R.id.route_except_selected_radio);

        sparedPrefs = PreferenceManager.getDefaultSharedPreferences(AppObj.getGlobalContext());
        // The default is the routeSelected button's tag. Any stored value other than
        // enabled_selected (compared ignoring case) checks routeExcept instead.
        String strategy = sparedPrefs.getString("route_strategy", routeSelected.getTag().toString());
        routeSelected.setChecked(strategy.equalsIgnoreCase("enabled_selected") ? true : false);
        routeExcept.setChecked(!strategy.equalsIgnoreCase("enabled_selected") ? true : false);
        // Only the button that becomes checked writes, so each switch stores the new button's tag
        // once; commit writes synchronously.
        routeSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                SharedPreferences.Editor spare = sparedPrefs.edit();
                spare.putString("route_strategy", buttonView.getTag().toString());
                spare.commit();
            }
        });
        routeExcept.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                SharedPreferences.Editor spare = sparedPrefs.edit();
                spare.putString("route_strategy", buttonView.getTag().toString());
                spare.commit();
            }
        });
		// Pull-to-refresh runs the task on AsyncTask's default serial executor, while the initial
		// load below uses the thread pool, so a refresh and the first load can run at the same
		// time.
		swipeRefresh.setOnRefreshListener(() -> new UpdateDataList().execute());
		setTitle(getString(R.string.title_appselector));
		// initList runs before any data exists, so the list starts with a null adapter until
		// updateDataList replaces it.
		initList();
        new UpdateDataList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        EventLogger.openScreen("App Selector Activity");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.apps_menu, menu);
		// filter the list by the search query
		MenuItem menuSearch = menu.findItem(R.id.actionSearch);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
        // Each text change refilters against the full list; returning false leaves default
        // SearchView handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                if (mLocalAdapter != null) {
                    mLocalAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });
		// menu sort
		MenuItem menuSortAZ = menu.findItem(R.id.actionSortAZ);
		// The sort items act only once an adapter exists. They return false so the click still
		// goes on to normal menu handling.
		menuSortAZ.setOnMenuItemClickListener(item -> {
            if (mLocalAdapter != null) {
                mLocalAdapter.sortList(true);
            }
            return false;
        });
		
		MenuItem menuSortZA = menu.findItem(R.id.actionSortZA);
		menuSortZA.setOnMenuItemClickListener(item -> {
            if (mLocalAdapter != null) {
                mLocalAdapter.sortList(false);
            }
            return false;
        });

        MenuItem menuSortSel = menu.findItem(R.id.actionSortSel);
        menuSortSel.setOnMenuItemClickListener(item -> {
            if (mLocalAdapter != null) {
                mLocalAdapter.sortSelected();
            }
            return false;
        });

		return true;
	}
	
    /**
     * Keeps only packages that have a launcher intent and orders them by display label using the
     * package manager's comparator.
     */
    public static List<ApplicationInfo> getInstalledApplication(Context context) {            
            PackageManager pm = context.getPackageManager(); 
            List<ApplicationInfo> app = pm.getInstalledApplications(0); 
            List<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
            for (ApplicationInfo ai : app) 
            {                 
                    if(pm.getLaunchIntentForPackage(ai.packageName) != null)
                            applist.add(ai);                                  
            } 
            // Sort by application name
            Collections.sort(applist, new ApplicationInfo.DisplayNameComparator(pm));
            return applist; 
    } 
    
    /** Check if this is a system package */
    public static boolean isSystemPackage(ApplicationInfo pkgInfo) {
	    return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true : false;
	}
    
    /** Check if package is an installed application */
    public static boolean isInstalledPackage(ApplicationInfo pkgInfo) {
	    return (pkgInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0 ? true : false;
	}
    
    /**
     * Runs on the AsyncTask worker thread, so every view change is posted with runOnUiThread. Each
     * call builds a fresh BeanApps list and a new adapter, so any earlier search or sort order is
     * dropped.
     */
    public ArrayList<BeanApps> updateDataList(){
    	runOnUiThread(() -> swipeRefresh.setRefreshing(true));
    	TinyDB tinyDB = new TinyDB(getApplicationContext());
        ArrayList<BeanApps> savedApps = tinyDB.getListObject("PREF_SELAPPS", BeanApps.class);
        ArrayList<BeanApps> apps = new ArrayList<BeanApps>();
		
    	PackageManager packageManager = getPackageManager();
		// The list covers every package holding INTERNET, whether or not it has a launcher entry.
		List<PackageInfo> packages = packageManager.getPackagesHoldingPermissions(new String[]{Manifest.permission.INTERNET},
				PackageManager.GET_META_DATA);
		
	    for (PackageInfo pInfo : packages) {            
            BeanApps app = BeanApps.copy(pInfo.applicationInfo);
            app.setIcon(pInfo.applicationInfo.icon);
			app.setLabel(pInfo.applicationInfo.loadLabel(packageManager).toString());
            // check if in preference list & is selected
            for (int j=0; j<savedApps.size(); j++) {
                  // Saved entries match by package name ignoring case; if several match, the last
                  // one's selection wins. Packages with no saved entry keep whatever selection the
                  // copy started with.
                  BeanApps saved = savedApps.get(j);
                  // check is in pref
                  if(saved.getPackageName().equalsIgnoreCase(app.getPackageName())) {
                        // copy selection property
                        app.setSelected(saved.isSelected());
                 }
           }
            // packages without a launcher entry get their system flag set
            Intent appIntent = packageManager.getLaunchIntentForPackage(pInfo.packageName);
            // The system flag is set only for packages without a launch intent; launchable
            // packages keep whatever flag the copy gave them.
            if(appIntent == null) {
                  app.setSystem(isSystemPackage(pInfo.applicationInfo));          
           }              	
            apps.add(app);
    	}		
      
  		// sort aray list alphabetically
    	Collections.sort(apps, (lhs, rhs) -> {
            // Despite the names, this compares lhs to rhs by label ignoring case, giving A to Z
            // order.
            String firstApp = rhs.getLabel();
            String secondApp = lhs.getLabel();
            return secondApp.compareToIgnoreCase(firstApp);
        });
	    
	    // The new adapter replaces mLocalAdapter from this background thread before it is attached
	    // on the UI thread.
	    mLocalAdapter = new RecyclerAdapter(apps, AppSelectorActivity.this); 
	    runOnUiThread(() -> {
			listView.setAdapter(mLocalAdapter);
			swipeRefresh.setRefreshing(false);
			// The selection sort is stable, so selected apps move to the top while each group
			// stays alphabetical. For labels A, b (selected) and c (selected), the list becomes b,
			// c, A.
			mLocalAdapter.sortSelected();
		});
	    
        return apps;
    }
    
    private void initList() {

		listView = (RecyclerView) findViewById(R.id.listView);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(AppSelectorActivity.this);
		listView.setLayoutManager(mLayoutManager);

		DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(AppSelectorActivity.this);
		listView.addItemDecoration(mDividerItemDecoration);

		// Keeps up to 20 off-screen rows cached and turns on the drawing cache to smooth
		// scrolling.
		listView.setItemViewCacheSize(20);
		listView.setDrawingCacheEnabled(true);
		listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

      	listView.setAdapter(mLocalAdapter);

		// Each short tap builds a fresh OnItemTouchListenerProcessor bound to the current
		// mLocalAdapter, so it always uses the adapter updateDataList last created. Long taps do
		// nothing.
		listView.addOnItemTouchListener(new RecyclerItemClickListenerManager(AppSelectorActivity.this, listView, new RecyclerItemClickListenerManager.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				new OnItemTouchListenerProcessor(mLocalAdapter, AppSelectorActivity.this, 0).onItemClick(view, position);
			}

			@Override
			public void onLongItemClick(View view, int position) {

			}
		}));
    }

    /**
     * Handles one tap on the list: toggles the app's selection in the adapter, redraws the tapped
     * row and persists the change to TinyDB.
     */
    static class OnItemTouchListenerProcessor{
    	RecyclerAdapter mLocalAdapter;
    	Context mContext;
    	int mPage = 0;
    	public OnItemTouchListenerProcessor(RecyclerAdapter lAdapter, Context lcontext, int lpage) {
    		mLocalAdapter = lAdapter;
    		mContext = lcontext;
    		mPage = lpage;
    	}  
    
    	// update a single list item at the given position
      	private void updateItemAtPosition(ListView mListView, int position) {
        	// Works only for visible rows, since the child index is position minus the first
        	// visible position; for example, position 12 with position 10 first visible re-binds
        	// child 2 in place.
        	int visiblePosition = mListView.getFirstVisiblePosition();
        	View view = mListView.getChildAt(position - visiblePosition);
        	mListView.getAdapter().getView(position, view, mListView);
      	}

      	public void onItemClick(View view, int position) {
            // position indexes the displayed, possibly filtered, list, while the current selection
            // is read from originalData by package name.
            BeanApps bean = mLocalAdapter.getItem(position);

            TinyDB tinyDB = new TinyDB(mContext);
            ArrayList<BeanApps> savedApps = tinyDB.getListObject("PREF_SELAPPS", BeanApps.class);

            boolean isSel = mLocalAdapter.getSelected(bean);
            mLocalAdapter.setSelected(bean, !isSel);
            // After setSelected, bean holds the new state. Selecting appends the bean to the saved
            // list, and deselecting removes saved entries with its package name.
            if (bean.isSelected()) {
                savedApps.add(bean);
            } else {
                removeByPackageName(savedApps, bean.getPackageName());
            }
            // The row is updated directly instead of notifying the adapter, so the list keeps its
            // scroll position and order.
            if (!isSel) {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setSelected(true);
                CheckBox chk = view.findViewById(R.id.chkSelected);
                chk.setChecked(true);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setSelected(false);
                CheckBox chk = view.findViewById(R.id.chkSelected);
                chk.setChecked(false);
            }

            // The whole saved list is written back on every tap.
            tinyDB.putListObject("PREF_SELAPPS", savedApps);
        }
    }

    /**
     * Removes entries whose package name equals pack exactly, with case counting.
     */
    private static void removeByPackageName(ArrayList<BeanApps> listApp, String pack) {
        for (int i = 0; i < listApp.size(); i++) {
            BeanApps app = listApp.get(i);
            if (app.getPackageName().equals(pack)) {
                listApp.remove(i);
            }
        }
    }

	/**
	 * onPreExecute turns the refresh spinner on. doInBackground runs updateDataList, which posts
	 * its own stop, and onPostExecute stops the spinner again on the UI thread.
	 */
	private class UpdateDataList extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			swipeRefresh.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			swipeRefresh.setRefreshing(true);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final Object result) {
			swipeRefresh.setRefreshing(false);
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(final Object... args) {
			return updateDataList();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * data is what the RecyclerView shows and originalData is the full list. Both start as the
	 * same list, so sorting before any search also reorders originalData, while a search replaces
	 * data with a new list. The two lists hold the same BeanApps objects, so selection changes
	 * made through originalData show in data.
	 */
	class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> implements Filterable {
		ArrayList<BeanApps> data, originalData;
		Context context;
		PackageManager pm;

		public RecyclerAdapter(ArrayList<BeanApps> data, Context context) {
			this.data = data;
			this.originalData = data;
			this.context = context;
			this.pm = context.getPackageManager();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.appitemlayout, viewGroup, false);
			return new ViewHolder(view, viewGroup.getContext());
		}

		public void sortList(boolean asc) {
			// sort aray list alphabetically
			Collections.sort(data, (lhs, rhs) -> {
				// When asc is true, labels compare lhs to rhs ignoring case for A to Z order;
				// otherwise rhs to lhs for Z to A.
				String firstApp = rhs.getLabel();
				String secondApp = lhs.getLabel();
				if (asc) {
					return secondApp.compareToIgnoreCase(firstApp);
				} else {
					return firstApp.compareToIgnoreCase(secondApp);
				}
			});

			notifyDataSetChanged();
		}

		public void sortSelected() {
			Collections.sort(data, (lhs, rhs) -> {
				// Compares rhs's selection string to lhs's, so a selected lhs against an
				// unselected rhs compares "false" with "true", which is negative, and selected
				// apps come first. The stable sort keeps the earlier order inside each group.
				String firstApp = String.valueOf(rhs.isSelected());
				String secondApp = String.valueOf(lhs.isSelected());

				return firstApp.compareToIgnoreCase(secondApp);
			});
			notifyDataSetChanged();
		}
		/**
		 * Matches package names ignoring case and updates every matching entry in originalData as
		 * well as the passed bean.
		 */
		public void setSelected(BeanApps appBean, boolean val) {
			BeanApps beanz;
			for (int i = 0; i < this.originalData.size(); i++) {
				beanz = this.originalData.get(i);
				if (appBean.packageName.equalsIgnoreCase(beanz.packageName)) {
					beanz.setSelected(val);
					appBean.setSelected(val);
				}
			}
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// If the package is no longer installed, the lookup throws and is caught, so the
			// holder gets its item but its views are not rebound.
			BeanApps temp = data.get(holder.getAbsoluteAdapterPosition());
			holder.item = temp;
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(temp.packageName, 0);
				if (appInfo != null) {
					holder.setSelected(temp.isSelected);
					// The icon is loaded from the package manager on every bind rather than
					// cached.
					holder.imageView.setImageDrawable(pm.getApplicationIcon(appInfo.packageName));
					holder.position = position;
					holder.textViewPackageName.setText(temp.getPackageName());
					holder.textViewAppName.setText(temp.getLabel());
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		@Override
		public Filter getFilter() {
			// A new Filter is made on each call; performFiltering runs off the UI thread and
			// publishResults runs on it.
			Filter filter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					data = (ArrayList<BeanApps>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					ArrayList<BeanApps> filteredArrList = new ArrayList<BeanApps>();

					BeanApps temp;
					String label, packageName;
					// Matching is a case-insensitive substring search over package name or label,
					// so the query map keeps an app labelled Maps. An empty query keeps every
					// installed entry, and apps no longer installed are always dropped.
					constraint = constraint.toString().toLowerCase();
					for (int index = 0; index < originalData.size(); index++) {
						temp = originalData.get(index);
						try {
							// skips packages that are no longer installed
							context.getPackageManager().getApplicationInfo(temp.packageName, 0);
							packageName = temp.getPackageName();
							label = temp.getLabel();
							if (constraint.toString().isEmpty()) {
								filteredArrList.add(temp);
							} else if (packageName.toLowerCase().indexOf(constraint.toString().toLowerCase()) >= 0 ||
									label.toLowerCase().indexOf(constraint.toString().toLowerCase()) >= 0) {
								filteredArrList.add(temp);
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					results.count = filteredArrList.size();
					results.values = filteredArrList;
					return results;
				}
			};
			return filter;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public ImageView imageView;
			public TextView textViewAppName, textViewPackageName;
			public LinearLayout view;
			public int position;
			public BeanApps item;
			public CheckBox chkSelected;
			public View row;
			/**
			 * Nothing in this file sets isDeleteAvailable, so setSelected updates the row while
			 * the flag stays false.
			 */
			boolean isDeleteAvailable = false;
			Context mContext;

			public ViewHolder(View v, Context context) {
				super(v);
				this.row = v;
				this.mContext = context;
				this.view = v.findViewById(R.id.idItemLayout2);
				this.imageView = view.findViewById(R.id.imageView);
				this.textViewAppName = view.findViewById(R.id.textViewAppName);
				this.textViewPackageName = view.findViewById(R.id.textViewPackageName);
				this.chkSelected = view.findViewById(R.id.chkSelected);
				textViewAppName.setTextColor(Color.BLACK);
				textViewPackageName.setTextColor(Color.parseColor("#848484"));
			}

			/**
			 * Keeps the row's selected state and checkbox in step with sel; the background is set
			 * transparent in both cases.
			 */
			public void setSelected(boolean sel) {
				if (sel) {
					if (!isDeleteAvailable) {
						row.setBackgroundColor(Color.TRANSPARENT);
						row.setSelected(true);
						chkSelected.setChecked(true);
					}
				} else {
					if (!isDeleteAvailable) {
						row.setBackgroundColor(Color.TRANSPARENT);
						row.setSelected(false);
						chkSelected.setChecked(false);
					}
				}
			}
		}

		public BeanApps getItem(int position) {
			return data.get(position);
		}


		/**
		 * Unlike setSelected, this matches package names exactly, with case counting, and returns
		 * false for a bean not in originalData.
		 */
		public boolean getSelected(BeanApps appBean) {
			BeanApps bean;
			for (int i = 0; i < this.originalData.size(); i++) {
				bean = this.originalData.get(i);
				if (appBean.packageName.toString().contentEquals(bean.packageName.toString())) {
					return bean.isSelected;
				}
			}
			return false;
		}
	}

}
