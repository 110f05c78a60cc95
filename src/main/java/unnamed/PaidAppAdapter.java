/*
 * Renders each discounted app as a list row: a Picasso-loaded icon, title, developer, rating, the
 * lower download bound, and a price block that strikes through the full price above the current
 * one. Rows are recycled through a ViewHolder kept in the view's tag, so every field, badge
 * visibility included, is set again on each call. Tapping the price opens the app's store page
 * through PlayStore.openInPlayStore.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.teqnidev.freeappdiscounts.pro.R;

import java.util.ArrayList;
import java.util.Locale;

public final class PaidAppAdapter extends ArrayAdapter {
	private ArrayList<AppInfo> items;
	private int layoutRes;
	private Context context;
	private LayoutInflater inflater;


	public PaidAppAdapter(final Context context, final ArrayList<AppInfo> items) {
		super(context, R.layout.paid_app_item, items);
		this.context = context;
		this.layoutRes = R.layout.paid_app_item;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@NonNull
	@Override
	public final View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
		final View view;
		final ViewHolder viewHolder;


		// A new row is inflated and its child views looked up once; a recycled row reuses the
		// holder saved in its tag.
		if (convertView == null) {
			view = this.inflater.inflate(this.layoutRes, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) view.findViewById(R.id.paid_app_icon);
			viewHolder.title = (TextView) view.findViewById(R.id.paid_app_title);
			viewHolder.developer = (TextView) view.findViewById(R.id.paid_app_developer);
			viewHolder.rating = (TextView) view.findViewById(R.id.paid_app_rating);
			viewHolder.downloads = (TextView) view.findViewById(R.id.paid_app_downloads);
			viewHolder.price = (TextView) view.findViewById(R.id.paid_app_price);
			viewHolder.featured = (ImageView) view.findViewById(R.id.paid_app_featured);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}

		final AppInfo app = this.items.get(position);

		// The shared "picasso_im" tag groups all these icon loads. The placeholder also stays in
		// place when a load fails.
		Picasso.with(this.context)
				.load(app.iconUrl)
				.tag("picasso_im")
				.placeholder(R.drawable.icon_placeholder)
				.error(R.drawable.icon_placeholder)
				.into(viewHolder.icon);

		viewHolder.title.setText(app.title);
		viewHolder.developer.setText(app.developer);
		viewHolder.rating.setText(String.valueOf(app.rating));
		final String[] downloadsArray = app.downloadsRange.split("-");
		// Only the lower bound of the range is shown. "1,000 - 5,000" becomes 1000, then "+1K". An
		// empty split array or an empty lower bound falls back to "+1K".
		viewHolder.downloads.setText((downloadsArray.length > 0 && downloadsArray[0].trim().length() > 0) ? "+" + PlayStore.formatCount(Long.parseLong(downloadsArray[0].replace(",", "").trim())) : "+" + PlayStore.formatCount(1000));
		// Formats with an English locale so the decimal separator is a dot: 2.5 becomes "$2.50".
		String fullPriceString = String.format(Locale.ENGLISH, "$%.2f", app.fullPrice);
		String priceString = String.format(Locale.ENGLISH, "$%.2f", app.price);
		// A price of exactly 0 shows the app_price_free string in capitals instead of "$0.00".
		if (app.price == 0) {
			priceString = this.context.getString(R.string.app_price_free).toUpperCase(Locale.ENGLISH);
		}

		final SpannableStringBuilder priceBuilder = new SpannableStringBuilder("");

		// With fullPrice 4.99 and price 0 the text is "$4.99" struck through, a newline, then the
		// free label in bold. Without a full price only the bold current price is shown.
		if (app.fullPrice > 0) {
			priceBuilder.append(fullPriceString.toUpperCase(Locale.ENGLISH));
			priceBuilder.setSpan(new StrikethroughSpan(), 0, priceBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			priceBuilder.append("\n");
		}

		final int priceStart = priceBuilder.length();
		priceBuilder.append(priceString.toUpperCase(Locale.ENGLISH));
		priceBuilder.setSpan(new StyleSpan(Typeface.BOLD), priceStart, priceBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		viewHolder.price.setText(priceBuilder, TextView.BufferType.EDITABLE);

		// Hidden first because the row may be recycled from a featured or installed app.
		viewHolder.featured.setVisibility(View.GONE);


		if (this.items.get(position).featured) {
			viewHolder.featured.setVisibility(View.VISIBLE);
			viewHolder.featured.setImageResource(R.drawable.featured);
		}

		// Checked after the featured case, so an installed app shows the installed badge even when
		// it is also featured.
		if (PlayStore.isInstalled(this.context, app.packageName)) {
			viewHolder.featured.setVisibility(View.VISIBLE);
			viewHolder.featured.setImageResource(R.drawable.installed);
		}


		// A new listener is set on every bind, so a recycled row opens the app it now shows.
		viewHolder.price.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				PlayStore.openInPlayStore(PaidAppAdapter.this.context, app.packageName);
			}
		});

		return view;
	}


	static final class ViewHolder {
		ImageView icon;
		TextView title;
		TextView developer;
		TextView rating;
		TextView downloads;
		TextView price;
		ImageView featured;
	}
}
