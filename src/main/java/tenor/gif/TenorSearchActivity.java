/*
 * Shows GIF results from TenorLoader in a two-column grid, one search term per tab. Choosing a tab
 * sets q, with "trending" mapped to null, clears the grid and calls load. Reaching the bottom of
 * the grid calls load again for the same query, which continues from that query's Root. Typed text
 * is debounced, checked against a banned-substring set, and used to fetch suggestions that rebuild
 * the tabs. The fields q, loading and rootsByQuery are shared between tab selection, scrolling and
 * the loader callbacks.
 */
package tenor.gif;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import galvorio.StringUtils;

import org.ocpsoft.prettytime.StickerBaseActivity;

import app.pages.PageSelectListener;

import runnableapps.animatedstickers.R;

import fenlario.com.stickers.BillingStore;
import fenlario.com.stickers.NGridLayoutManager;

import tenor.RxSearchObservable;
import tenor.TenorLoader;
import tenor.TenorLoaderListener;
import tenor.TenorPageAdapter;
import tenor.data.Root;

public class TenorSearchActivity extends StickerBaseActivity {
	public static final int REQUEST_CODE = 745;
	/**
	 * Query of the selected tab, or null for trending. Loader callbacks compare their own query
	 * with this field to tell whether the user moved to another tab.
	 */
	private String q;
	/**
	 * Guard set by load and cleared by its callbacks; while it is true, further load calls are
	 * ignored.
	 */
	private boolean loading;
	private EditText search;
	private RecyclerView    recyclerView;
	private TenorPageAdapter      adapter;
	/**
	 * Built once by getTabs and then reused.
	 */
	private List<String> tabs;

	/**
	 * One paging Root per query, created on first use by getRoot.
	 */
	private Map<String, Root> rootsByQuery = new HashMap<>();

	/**
	 * Non-blank search text is inserted at index 0 of the given list itself, not of a copy, so it
	 * becomes the first tab.
	 */
	private void buildFilters(List<String> tabs) {
		if( search != null ){
			String txt = search.getText().toString().trim();
			if( !StringUtils.isBlank( txt ) ) {
				tabs.add(0,txt);
			}
		}

		TabLayout tabLayout = findViewById(R.id.tabLayout);
		tabLayout.setSelected(false);
		// Adding a tab to an empty TabLayout selects it, so the first tag here fires onTabSelected
		// and starts a load for it.
		tabLayout.removeAllTabs();
		for( String tag:tabs ) {
			tabLayout.addTab(tabLayout.newTab().setTag(tag).setText(tag));
		}
	}

	private List<String> getDefaultSuggestions() {
		return getTabs();
	}

	private Root getRoot(String q) {
		Root root = rootsByQuery.get( q );
		if( root == null ) {
			root = new Root();
			rootsByQuery.put( q, root );
		}
		return root;
	}

	private void load(String q) {
		// Only one request runs at a time. A call made while loading is true is dropped; a tab
		// changed during a running load is loaded when that load ends.
		if( !loading ) {
			loading = true;

			showLoading();

			// Each query keeps its own Root in rootsByQuery, so returning to a tab continues from the Root
			// already kept for it. The null query for trending also gets an entry, since HashMap
			// allows a null key.
			Root root = getRoot( q );
			// The same root is filled by later calls with this query, so each call fetches the
			// next page for it.
			TenorLoader.getInstance( getApplicationContext() ).loadAsynch(root, q, new TenorLoaderListener() {
				@Override
				public void onLoad(final Root root) {
					// hideLoading posts to the UI thread itself, so it may be called from the
					// loader's thread.
					hideLoading();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if( !TextUtils.equals( q, TenorSearchActivity.this.q ) ) {
								// another tab was chosen meanwhile: load it, not this page
								loading = false;
								load( TenorSearchActivity.this.q );
								return;
							}
							if( root != null ) {
								// root.getResults() holds every page loaded so far for this query,
								// so the grid is refilled with the whole list.
								adapter.setList( root.getResults() );
							}
							adapter.notifyDataSetChanged();
							loading = false;
						}
					});
				}

				@Override
				public void onException(Exception e) {
					// The flag is cleared before the retry below, otherwise that load call would
					// be ignored.
					loading = false;
					hideLoading();
					toast( getString( R.string.no_connection ) );
					if( !TextUtils.equals( q, TenorSearchActivity.this.q ) ) {
						load( TenorSearchActivity.this.q );
					}
				}
			});
		}
	}

	public void askPostNotificationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// This runtime permission exists only from API 33, so older devices skip the request.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 847);
		}
	}

	/**
	 * The first entry, "trending", is turned into the null query by the tab listener.
	 */
	public List<String> getTabs() {
		if( tabs == null ) {
			tabs = new ArrayList<>();
			tabs.add("trending");
			tabs.add("cat");
			tabs.add("dog");
			tabs.add("love");
			tabs.add("lol");
			tabs.add("yes");
			tabs.add("no");
			tabs.add("thanks");
			tabs.add("good morning");
			tabs.add("happy birthday");
			tabs.add("confused");
			tabs.add("chill out");
			tabs.add("happy");
			tabs.add("cry");
			tabs.add("sorry");
			tabs.add("please");
			tabs.add("miss you");
			tabs.add("dance");
			tabs.add("omg");
			tabs.add("why");
			tabs.add("angry");
			tabs.add("wow");
			tabs.add("lazy");
			tabs.add("excited");
			tabs.add("awesome");
			tabs.add("bored");
			tabs.add("scared");
			tabs.add("stressed");
			tabs.add("oops");
			tabs.add("hi");
			tabs.add("bye");
		}
		return tabs;
	}

	public void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// INVISIBLE keeps the indicator's layout space, so the screen does not shift when
				// it hides.
				findViewById(R.id.loading).setVisibility( View.INVISIBLE );
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The first back press only clears the search text; the next one leaves the activity.
		if( search.getText().length() > 0 ) {
			search.setText("");
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tenor_search);

		((TabLayout) findViewById(R.id.tabLayout)).addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
				// Position 0 is the typed text or trending; any later tab is a suggestion chosen
				// by tapping.
				if( tab.getPosition() > 0  ) { //when selecionar suggestion
					hideKeyboard();
				}
				if( adapter != null ) {
					adapter.setList( null ); //zerar grid
					adapter.notifyDataSetChanged();
				}
				if( recyclerView != null ) {
					recyclerView.scrollToPosition( 0 );
				}
				// The tag is the term string set by buildFilters.
				q = tab.getTag().toString();
				if( "trending".equals( q ) ) {
					q = null; //null = trending na api
				}
				TenorSearchActivity.this.load( q );
			}

			@Override
			public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
			}
			@Override
			public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
			}
		});

		// search is still null here, so only the default terms are added.
		buildFilters(getDefaultSuggestions());

		search = findViewById(R.id.search_tenor);

		// debounce waits for 400 ms without typing before emitting, and distinctUntilChanged drops
		// text equal to the last emission. The final observeOn means accept runs on the main
		// thread.
		RxSearchObservable
				.fromView(this, search)
				.debounce(400, TimeUnit.MILLISECONDS)
				.distinctUntilChanged()
				.map(CharSequence::toString)
				.subscribeOn(AndroidSchedulers.mainThread() )
				.observeOn(Schedulers.io() )
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<String>() {
					@Override
					public void accept(String q) { //análise: conferir palavras proibidas
						if( q == null || q.isEmpty() ) {
							buildFilters(getDefaultSuggestions()); //trending
						}
						else {
							// Matching is on lowercase substrings. For example, "Sexy Cat"
							// contains "sex", so it returns and the tabs stay as they are.
							Set<String> banned = new HashSet<>();
							banned.add("tabac");
							banned.add("alco");
							banned.add("sex");
							banned.add("smok");
							banned.add("sig");
							for (String banword : banned) {
								if (q.toLowerCase().contains(banword)) {
									return;
								}
							}
							//suggestions:
							BillingStore.getInstance().runInBackground(new Runnable() {
								@Override
								public void run() {
									try {
										final List<String> suggestions = TenorLoader.getInstance(getApplicationContext()).loadSuggestion(q );
										// An empty or null result leaves the current tabs
										// unchanged.
										if( suggestions != null && suggestions.size() > 0 ) {
											TenorSearchActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													buildFilters(suggestions);
												}
											});
										}
									} catch (Exception e) {
										//ignore (non curial error)
										e.printStackTrace();
									}
								}
							});
						}
					}
				});
		recyclerView = findViewById( R.id.recyclerView );
		recyclerView.setHasFixedSize(true);
		// Two columns per row.
		NGridLayoutManager layoutManager = new NGridLayoutManager(this, 2 );
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// canScrollVertically(1) is false at the bottom edge. This fires on every scroll
				// there, but the loading guard drops calls made while a page is still loading.
				if( !recyclerView.canScrollVertically(1)) {
					TenorSearchActivity.this.load( q );
				}
			}

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				TenorSearchActivity.this.hideKeyboard();
			}
		});

		adapter = new TenorPageAdapter(this, new PageSelectListener() {
			@Override
			public void onSelected(String uri) {
			}
		});
		recyclerView.setAdapter(adapter );
		// If the tab selection during buildFilters already started a load, loading is still true
		// and this call is ignored.
		load( q );

		askPostNotificationPermission();
	}

	/**
	 * Posted through runOnUiThread, like hideLoading, so it may be called from any thread.
	 */
	public void showLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.loading).setVisibility( View.VISIBLE );
			}
		});
	}
}
