/*
 * Builds a "more" screen whose single list shows two titled groups of text rows and turns taps on
 * those rows into actions: opening a store or web page, posting to Facebook through the inherited
 * postToFacebook, composing a support mail, or opening RecoveryActivity. onCreate fills two lists
 * of ListItem, wraps each in an ItemAdapter and hands both to a SectionAdapter, which flattens
 * them into one position space with a header row before each group. The click listener acts on
 * those flat positions, so its numbers depend on the order and sizes of the sections added here.
 * Each action and each start of the screen is also reported to Flurry and Google Analytics.
 */
package org.belrenex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrenex.android.util.AppLog;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.facebook.FacebookPostActivity;

public class MoreActivity extends FacebookPostActivity {

	/**
	 * Backing lists for the two groups; each ItemAdapter keeps a reference to its list, so the
	 * rows shown are the items added here.
	 */
	private List<ListItem> firstSectionItems = new ArrayList<ListItem>();
	private List<ListItem> checkoutSectionItems = new ArrayList<ListItem>();
	private SectionAdapter sectionAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		// Header rows are drawn by an ArrayAdapter of section names that uses more_header_section
		// as its row layout.
		sectionAdapter = new SectionAdapter(this, R.layout.more_header_section);

		firstSectionItems.add(new ListItem(getResources().getString(R.string.more_item_list_0)));
		firstSectionItems.add(new ListItem(getResources().getString(R.string.more_item_list_1)));
		firstSectionItems.add(new ListItem(getResources().getString(R.string.more_item_list_2)));
		firstSectionItems.add(new ListItem(getResources().getString(R.string.more_item_list_3)));
		ItemAdapter spreadTheLoveAdapter = new ItemAdapter(firstSectionItems);

		// Sections appear in the order they are added, because the SectionAdapter keys them in a
		// LinkedHashMap.
		sectionAdapter.addSection(getResources().getString(R.string.more_first_header), spreadTheLoveAdapter);

		checkoutSectionItems.add(new ListItem(getResources().getString(R.string.get_more_title)));
		ItemAdapter productTitlesAdapter = new ItemAdapter(checkoutSectionItems);

		sectionAdapter.addSection(getResources().getString(R.string.more_header_checkout), productTitlesAdapter);

		ListView list = (ListView) findViewById(R.id.lvMoreList);
		list.setAdapter(sectionAdapter);

		TextView title = (TextView) findViewById(R.id.tvMoreActivityName);
		title.setText(getResources().getString(R.string.app_name) + " - "
				+ getResources().getString(R.string.more_title));

		// Positions count the section headers: 0 and 5 are headers
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView,
					int position, long id) {
				// The four rows of the first group sit at positions 1 to 4 and the single row of
				// the second group at 6, so adding or removing a row above shifts every later
				// number; the header positions 0 and 5 match no branch.
				if (position == 1) {
					FlurryAgent.logEvent("Review");
					GoogleAnalyticsTracker.getInstance().trackEvent("More Screen", "Review", null, 0);
					Intent openBrowser = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getMarketUrl()));
					startActivity(openBrowser);
				}
				if (position == 2) {
					FlurryAgent.logEvent("Share facebook");
					GoogleAnalyticsTracker.getInstance().trackEvent("More Screen", "Share facebook", null, 0);
					postToFacebook();
				} else if (position == 3) {
					FlurryAgent.logEvent("Support Mail");
					GoogleAnalyticsTracker.getInstance().trackEvent("More Screen", "Support Mail", null, 0);
					String versionName;

					// If the package lookup fails, versionName stays null and string concatenation
					// puts the word null into the mail subject.
					try {
						versionName = getPackageManager().getPackageInfo(
								getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						AppLog.log("Cannot load Version!");
						versionName = null;
					}

					Intent i = new Intent(Intent.ACTION_SEND);

					i.setType("plain/text");
					i.putExtra(
							Intent.EXTRA_SUBJECT,
							getResources().getString(R.string.app_name) + " "
									+ versionName + " "
									+ getResources().getString(R.string.feedback_subj));

					// EXTRA_EMAIL takes an array of addresses; here it holds one, read from
					// resources.
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { getResources().getString(
									R.string.support_email_address) });

					// The chooser lets the user pick the mail client instead of starting a default
					// one.
					startActivity(Intent.createChooser(i, getResources()
							.getString(R.string.chooser_mail_client)));
				} else if (position == 4) {
					FlurryAgent.logEvent("Recover account");
					GoogleAnalyticsTracker.getInstance().trackEvent("More Screen", "Recover account", null, 0);
					Intent intent = new Intent(MoreActivity.this,
							RecoveryActivity.class);
					startActivity(intent);
				} else if (position == 6) {
					FlurryAgent.logEvent("Other Apps");
					GoogleAnalyticsTracker.getInstance().trackEvent("More Screen", "Other Apps", null, 0);
					Intent openBrowser = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getResources().getString(
									R.string.get_more_title_url)));
					startActivity(openBrowser);
				}

			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.logEvent("More Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("More Screen");
	}

	/**
	 * Holder for one row's text; the adapters read it only through getText.
	 */
	private static class ListItem {
		private String text;

		public ListItem(String name) {
			super();
			this.text = name;
		}

		public String getText() {
			return text;
		}

	}

	/**
	 * Caches a row's label so a recycled row needs no new findViewById call.
	 */
	private static class ViewHolder {
		TextView label;
	}

	/**
	 * Shows each ListItem as a more_row view with its text in tvItem. As an inner class it reaches
	 * the activity for its layout inflater, while the ArrayAdapter base is given the application
	 * context.
	 */
	public class ItemAdapter extends ArrayAdapter<ListItem> {
		List<ListItem> items = null;
		private LayoutInflater inflater;

		public ItemAdapter(List<ListItem> items) {
			super(MoreActivity.this.getApplicationContext(), R.layout.more_row,
					items);
			inflater = (LayoutInflater) MoreActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
		}

		@Override
		public synchronized View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			ListItem itemList = items.get(position);
			// A recycled convertView was built by this method and already carries a ViewHolder
			// tag; a new view is inflated without a parent and tagged once.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.more_row, null);
				holder.label = (TextView) convertView.findViewById(R.id.tvItem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.label.setText(itemList.getText());
			return convertView;
		}
	}

	/**
	 * Presents several child adapters as one list: each section contributes one header row
	 * followed by its child's rows, so a section of n items takes n + 1 positions. Every position
	 * method walks the sections in insertion order, subtracting each section's size until the
	 * position falls inside one.
	 */
	class SectionAdapter extends BaseAdapter {
		public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
		public final ArrayAdapter<String> headerAdapter;
		/**
		 * One observer, built with this adapter, is registered on every child adapter that is
		 * added.
		 */
		private DataSetObserver observer = new AdapterObserver(this);

		public SectionAdapter(Context context, int headerId) {
			headerAdapter = new ArrayAdapter<String>(context, headerId);
		}

		/**
		 * The name goes to headerAdapter and the adapter to sections under the same key, keeping
		 * the header index equal to the section's place in iteration. A repeated name replaces the
		 * earlier adapter in sections but adds a second header.
		 */
		public void addSection(String section, Adapter adapter) {
			headerAdapter.add(section);
			sections.put(section, adapter);
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public Object getItem(int position) {
			// With the activity's sizes (4 rows, then 1): position 6 is neither 0 nor below 5 in
			// the first section, so it becomes 1; in the second section 1 < 2 gives the child's
			// item 0. A header position returns the section name, and a position past the end
			// returns null.
			for (final String section : sections.keySet()) {
				final Adapter adapter = sections.get(section);
				final int size = adapter.getCount() + 1;

				if (position == 0)
					return section;
				if (position < size)
					return adapter.getItem(position - 1);

				position -= size;
			}
			return null;
		}

		@Override
		public int getCount() {
			// For the activity's lists the total is (4 + 1) + (1 + 1) = 7.
			int total = 0;
			for (final Adapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is reserved for headers, so the count starts at 1 and adds each child's view
			// type count.
			int total = 1;
			for (final Adapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Child types are shifted past the header type and past the types of earlier sections,
			// keeping them distinct: with two children of one type each, headers get 0,
			// first-group rows 1 and second-group rows 2. A position past the end gives -1.
			int type = 1;
			for (final String section : sections.keySet()) {
				final Adapter adapter = sections.get(section);
				final int size = adapter.getCount() + 1;

				if (position == 0)
					return 0;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers, type 0, are not clickable; since areAllItemsEnabled returns false, the
			// ListView asks this for each row.
			return (getItemViewType(position) != 0);
		}

		@Override
		public boolean isEmpty() {
			return (getCount() == 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// sectionnum counts the sections passed, so a header view comes from the matching
			// entry of headerAdapter. The convertView handed on was recycled for the same view
			// type, so a header gets a header view back and a row gets a row view.
			int sectionnum = 0;
			for (final String section : sections.keySet()) {
				final Adapter adapter = sections.get(section);
				final int size = adapter.getCount() + 1;

				if (position == 0)
					return headerAdapter.getView(sectionnum, convertView,
							parent);
				if (position < size)
					return adapter.getView(position - 1, convertView, parent);

				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions; hasStableIds returning false tells the list they need not
			// follow an item across changes.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}

}
