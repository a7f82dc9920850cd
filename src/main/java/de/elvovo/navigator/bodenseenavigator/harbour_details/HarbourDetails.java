/*
 * Shows the details of one harbour, which the launching intent identifies through the extras "id",
 * "harbour" and "city". onCreate binds the views, stores a WaterDepthLoader and starts an async
 * HarbourLoader. Each loader callback replaces the harbour field and redraws everything through
 * showHarbourDetails, which fills the text sections, alert, facilities grid and water depth. The
 * depth text combines harbour.waterDepths with waterDepthData.offset, so both fields must be set
 * before showWaterDepth runs. Taps on section titles go through onClick to toggleSection, which
 * keeps at most one section expanded; the action buttons dial, browse, share, open the gas-station
 * dialog or hand the location to the map through shared preferences.
 */
package de.elvovo.navigator.bodenseenavigator.harbour_details;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.lake.navigator.shared.common.GasStationDialog;
import app.lake.navigator.shared.common.HarbourData;
import app.lake.navigator.shared.common.HarbourLoader;
import app.lake.navigator.shared.common.MathUtils;
import app.lake.navigator.shared.common.WaterDepthLoader;
import app.lake.navigator.shared.depth.model.DepthMeasurement;
import app.lake.navigator.shared.details.AddDepthClickListener;
import app.lake.navigator.shared.details.ReportErrorDialog;
import app.lake.navigator.shared.details.ScrollToViewRunnable;

import de.elvovo.navigator.bodenseenavigator.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class HarbourDetails extends AppCompatActivity implements View.OnClickListener, HarbourLoader.HarbourLoadListener, WaterDepthLoader.WaterDepthLoadListener
{
    public View alertLayout;
    public TextView alertText;

    /**
     * At first holds only id, name and city from the intent. Each HarbourLoader callback replaces
     * the whole object.
     */
    public HarbourData harbour;
    public TextView guestsText, pricesText, characterText, depthText, depthAddInfo, depthDateInfo;
    public View environmentSeperator, gasStationSeperator, mooringLine;
    public TextView environmentText, mooringText;
    public LinearLayout environmentTitle, gasStationTitle, mooringTitle;

    public RecyclerView facilitiesList;

    /**
     * The arrow icon of the currently expanded section, or null when none is open. expandedViews
     * is only read while this is non-null.
     */
    public ImageView expandedIcon;
    public ArrayList<View> expandedViews;

    /**
     * Set from WaterDepthLoader.load in onCreate and replaced in onWaterDepthLoaded.
     * showWaterDepth reads its offset and date.
     */
    public WaterDepthLoader waterDepthData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // create activity
        try
        {
            // If inflating the layout throws, the screen shows the error_not_enough_free_ram
            // message and closes. The return keeps the rest of onCreate from looking up views that
            // were never created.
            setContentView(R.layout.activity_harbour_details);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), getString(R.string.error_not_enough_free_ram), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // log into firebase analytics, send screenname
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "HarbourDetails", null);

        Bundle extras = getIntent().getExtras();
        // Without extras no harbour can be identified, so the activity closes before any view
        // lookup or loading starts.
        if (extras == null)
        {
            finish();
            return;
        }
        // Bundle.getShort returns 0 when "id" is absent, so an intent with only names still loads
        // id 0.
        harbour = new HarbourData(extras.getShort("id"), extras.getString("harbour"), extras.getString("city"));

        // The title is set here only when both names are present. showHarbourDetails later sets it
        // unconditionally from the loaded data.
        if (harbour.name != null && harbour.city != null)
            setTitle(harbour.name + " " + harbour.city);
        // log to firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("item_category", harbour.city);
        bundle.putString("item_name", harbour.city + " " + harbour.name);
        bundle.putString("item_id", String.valueOf(harbour.id));
        mFirebaseAnalytics.logEvent("opened_harbour", bundle);

        depthAddInfo = findViewById(R.id.txtTiefeAddInfo);
        SpannableString content = new SpannableString(getString(R.string.text_add_own_measure));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        depthAddInfo.setText(content);
        depthAddInfo.setOnClickListener(new AddDepthClickListener(this));
        // The returned loader is stored before harbour loading starts, because showHarbourDetails
        // calls showWaterDepth, which dereferences it.
        waterDepthData = WaterDepthLoader.load(this, this);
        depthText = findViewById(R.id.txtTiefe);
        facilitiesList = findViewById(R.id.rvFacilities);
        alertLayout = findViewById(R.id.harbourAlertMessage);
        alertText = findViewById(R.id.harbourAlertMessageText);
        guestsText = findViewById(R.id.txtGaeste);
        pricesText = findViewById(R.id.txtPreise);
        characterText = findViewById(R.id.txtCharakter);
        environmentSeperator = findViewById(R.id.environmentSeperation);
        environmentText = findViewById(R.id.txtUmgebung);
        environmentTitle = findViewById(R.id.titleUmgebung);
        gasStationTitle = findViewById(R.id.titleGasStation);
        gasStationSeperator = findViewById(R.id.gasStationSeperation);
        mooringTitle = findViewById(R.id.titleAnsteuerung);
        depthDateInfo = findViewById(R.id.txtTiefeDateInfo);
        mooringText = findViewById(R.id.txtAnsteuerung);
        mooringLine = findViewById(R.id.lineAnsteuerung);
        try
        {
            // Facilities are laid out in two columns. If the layout manager cannot be set, the
            // activity is told to finish.
            facilitiesList.setLayoutManager(new GridLayoutManager(this, 2));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            finish();
        }
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task in parallel rather than
        // queuing it on AsyncTask's default serial executor.
        new HarbourLoader(harbour.id, this, false, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // start loading harbour
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_harbour_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home arrow closes the screen. The contact item opens ReportErrorDialog prefilled
        // with the current harbour's name and city. All other items go to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_harbour_contact:
                ReportErrorDialog dialog = new ReportErrorDialog();
                dialog.harbourName = harbour.name; // set arguments for dialogfragment
                dialog.city = harbour.city;
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragment);
                dialog.setCancelable(true);
                // show fragment
                dialog.show(getSupportFragmentManager(), "ReportErrorDialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call builds a fresh adapter and rewrites every section. A cached result followed by an
     * update therefore simply overwrites the first rendering. Null fields either hide their
     * section or show the no-data text.
     */
    public final void showHarbourDetails()
    {
        setTitle(harbour.name + " " + harbour.city);
        // show facilities
        facilitiesList.setAdapter(new FacilityAdapter());

        // show alert message, if available
        String alertMessage = harbour.alertMessage;
        if (alertMessage != null)
        {
            alertText.setText(alertMessage);
            alertLayout.setVisibility(View.VISIBLE);
        }
        else
            alertLayout.setVisibility(View.GONE);

        // show guests data, prices and contact data
        setTextOrNoData(harbour.guestInfo, guestsText);
        setTextOrNoData(harbour.prices, pricesText);
        // The contact view is looked up here rather than kept in a field.
        setTextOrNoData(harbour.contact, findViewById(R.id.txtKontakt));

        // show environment
        showSection(harbour.environment, environmentTitle, environmentText, environmentSeperator);

        // show mooring information
        showSection(harbour.approach, mooringTitle, mooringText, mooringLine);

        // Needs a non-null harbour.waterDepths and a set waterDepthData, or it throws into the
        // caller's catch.
        showWaterDepth();

        // show character
        String characterString = harbour.character;
        if (characterString == null)
            characterText.setVisibility(View.GONE);
        else
        {
            characterText.setText(Html.fromHtml(characterString));
            characterText.setVisibility(View.VISIBLE);
        }

        // show gasStation, if available
        if (harbour.gasStation != null)
        {
            gasStationSeperator.setVisibility(View.VISIBLE);
            gasStationTitle.setVisibility(View.VISIBLE);
            // The gas-station title gets its click listener only when the harbour has a gas
            // station.
            gasStationTitle.setOnClickListener(this);
        }
        else
        {
            gasStationSeperator.setVisibility(View.GONE);
            gasStationTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            ImageView imageView;
            Intent intent;
            // The dial, web, map, share and gas-station cases return early and skip the scroll
            // below. The section-title cases break so that the tapped title is scrolled into view
            // after toggling.
            switch (v.getId())
            {
                case R.id.buCall:
                    if (harbour.phone == null)
                    {
                        Snackbar.make(v, R.string.text_no_known_phone_number, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in; it
                    // does not place the call.
                    Uri number = Uri.parse("tel:" + harbour.phone);
                    intent = new Intent(Intent.ACTION_VIEW, number);
                    startActivity(intent);
                    return;
                case R.id.buWeb:
                    if (harbour.website == null)
                    {
                        Snackbar.make(v, R.string.text_no_known_website, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(harbour.website));
                    startActivity(intent);
                    return;
                case R.id.buMap:
                    // A coordinate of exactly 0.0 in either latitude or longitude is treated as an
                    // unknown location.
                    if (harbour.latitude == 0.0 || harbour.longitude == 0.0)
                    {
                        Snackbar.make(v, R.string.text_no_known_location, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // The location is handed off through preferences, not through an intent. The
                    // map centre is stored as strings with zoom "17", a moveToMap flag is set in a
                    // second file, and then this screen finishes.
                    SharedPreferences.Editor mapSharedPref = getSharedPreferences("app.example.navigator.map", Context.MODE_PRIVATE).edit();
                    mapSharedPref.putString("latitude", String.valueOf(harbour.latitude));
                    mapSharedPref.putString("longitude", String.valueOf(harbour.longitude));
                    mapSharedPref.putString("zoom", "17");
                    mapSharedPref.apply();

                    mapSharedPref = getSharedPreferences("app.example.navigator.event", Context.MODE_PRIVATE).edit();
                    mapSharedPref.putBoolean("moveToMap", true);
                    mapSharedPref.apply();

                    finish();
                    return;
                case R.id.buShare:
                    try
                    {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, harbour.name + " in " + harbour.city);
                        intent.putExtra(Intent.EXTRA_TEXT, "https://navigator.example/teilen?id=" + URLEncoder.encode(String.valueOf(harbour.id), "utf-8"));
                        startActivity(Intent.createChooser(intent, "Hafen teilen"));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    return;
                case R.id.titleAnsteuerung:
                    imageView = findViewById(R.id.icAnsteuerung);
                    toggleSection(imageView, new TextView[]{findViewById(R.id.txtAnsteuerung)});
                    break;
                case R.id.titleUmgebung:
                    imageView = findViewById(R.id.icUmgebung);
                    toggleSection(imageView, new TextView[]{findViewById(R.id.txtUmgebung)});
                    break;
                case R.id.titlePreise:
                    imageView = findViewById(R.id.icPreise);
                    toggleSection(imageView, new TextView[]{findViewById(R.id.txtPreise)});
                    break;
                case R.id.titleKontakt:
                    imageView = findViewById(R.id.icKontakt);
                    toggleSection(imageView, new TextView[]{findViewById(R.id.txtKontakt)});
                    break;
                case R.id.titleGaeste:
                    imageView = findViewById(R.id.icGaeste);
                    toggleSection(imageView, new TextView[]{findViewById(R.id.txtGaeste)});
                    break;
                case R.id.titleGasStation:
                    new GasStationDialog(this, harbour.gasStation).show();
                    return;
                case R.id.titleTiefe:
                    imageView = findViewById(R.id.icTiefe);
                    // The depth section expands three views at once: the depth text, the
                    // add-measurement link and the date info.
                    toggleSection(imageView, new TextView[]{findViewById(R.id.txtTiefe), depthAddInfo, findViewById(R.id.txtTiefeDateInfo)});
            }
            // post defers the scroll until after the visibility changes above have been laid out.
            NestedScrollView scrollView = findViewById(R.id.scrollHarbourDetails);
            scrollView.post(new ScrollToViewRunnable(this, scrollView, v));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Works as an accordion. The previously expanded views are always hidden first and their arrow
     * reset. Tapping the same icon again then leaves everything collapsed; otherwise the new views
     * are shown and remembered. Example: tap Preise, then Kontakt, and Preise collapses while
     * Kontakt opens. Tap Kontakt again and nothing is open. The icon comparison is by reference,
     * which works because findViewById returns the same ImageView for each section.
     */
    public final void toggleSection(ImageView imageView, View[] views)
    {
        // hide old expanded views
        if (expandedIcon != null)
        {
            for (View view : expandedViews)
                view.setVisibility(View.GONE);
            expandedIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        }

        if (imageView == expandedIcon)
        {
            expandedIcon = null;
            return;
        }

        // show new views
        for (View view : views)
            view.setVisibility(View.VISIBLE);

        imageView.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        expandedIcon = imageView;
        // A new list is built from the array, so later changes to the caller's array do not affect
        // it.
        expandedViews = new ArrayList<>(Arrays.asList(views));
    }

    @Override
    public void onLoadingStarted()
    {

    }

    @Override
    public void onLoadingFinished()
    {

    }

    @Override
    public void onHarbourUpdated(HarbourData harbour)
    {
        Log.d("HarbourDetails", "Harbour data updated");
        try
        {
            // Both harbour callbacks swap in the new data and redraw. Any exception thrown while
            // rendering incomplete data is only logged.
            this.harbour = harbour;
            showHarbourDetails();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onHarbourLoadedFromCache(HarbourData harbour)
    {
        Log.d("HarbourDetails", "Harbour data loaded from cache");
        try
        {
            this.harbour = harbour;
            showHarbourDetails();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onHarbourDataEmpty()
    {

    }

    @Override
    public void showNoInternetConnection()
    {
        // Without a connection the screen shows a short toast and closes.
        Toast.makeText(getBaseContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void showOfflineData()
    {
        Log.d("HarbourDetails", "Could not update harbour data");
        // show that shown data may be outdated
        try
        {
            TextView offlineDataTextview = findViewById(R.id.txtOfflineData);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
            SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            // The date and time come from harbour.lastUpdated and are formatted in the device's
            // default time zone, since no zone is set on these formats.
            offlineDataTextview.setText(getString(R.string.offlineDataFrom, dateFormat.format(harbour.lastUpdated), clockFormat.format(harbour.lastUpdated)));
            offlineDataTextview.setVisibility(View.VISIBLE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void showAirViewImage(Bitmap airViewImage)
    {
        Log.d("HarbourDetails", "air view image loaded");
        try
        {
            View topBar = findViewById(R.id.topBarImages);
            // The loaded image becomes the background drawable of the top image bar.
            topBar.setBackground(new BitmapDrawable(getResources(), airViewImage));
        }
        catch(Exception e)
        {
            Log.e("HarbourDetails", e.getLocalizedMessage());
        }
    }

    @Override
    public void onWaterDepthLoaded(WaterDepthLoader waterDepth)
    {
        try
        {
            waterDepthData = waterDepth;
            showWaterDepth();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The offset is divided by 100 and added to each measurement, then passed to MathUtils.round
     * with 2 places. Example: offset 25 gives 0.25, and depth 2.1 shows as "2.35m". Each date is
     * read as "YYYY-MM…", with characters 5–7 as the month and 0–4 as the year, and shown as
     * "(MM/YYYY)". A date string shorter than 7 characters throws StringIndexOutOfBoundsException.
     */
    public final void showWaterDepth()
    {
        // convert water depth
        float offset = waterDepthData.offset / 100f; // offset added to each measured water depth
        String waterDepthHtml = "<b>Hafeneinfahrt</b><br />";
        for (DepthMeasurement pair : harbour.waterDepths)
        {
            waterDepthHtml += MathUtils.round(pair.depth + offset, 2) + "m";
            if (pair.date != null)
                waterDepthHtml += " &emsp&emsp(" + pair.date.substring(5, 7) + '/' + pair.date.substring(0, 4) + ")";
            waterDepthHtml += "<br />";
        }
        // An empty list shows the no-data string instead of the header-only HTML.
        depthText.setText(harbour.waterDepths.size() == 0 ? getString(R.string.harbour_water_depth_no_data) : Html.fromHtml(waterDepthHtml.trim()));
        // show info for water depth in text
        String dateInfo;
        // A date that falls on the device's current day shows the "today" text. Any other date is
        // formatted in the Europe/Berlin time zone. The disclaimer is appended in both cases.
        if(DateUtils.isToday(waterDepthData.date.getTime()))
            dateInfo = getString(R.string.water_depth_date_info_today);
        else
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY); // set date format
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            dateInfo = getString(R.string.water_depth_date_info, dateFormat.format(waterDepthData.date)); // get formatted date
        }
        depthDateInfo.setText(dateInfo + " " + getString(R.string.water_depth_disclamer));
    }

    /**
     * Null content hides the title and separator. The text view's own visibility is left alone
     * because toggleSection controls whether it is expanded.
     */
    public final void showSection(String content, LinearLayout title, TextView text, View separator)
    {
        if (content != null)
        {
            separator.setVisibility(View.VISIBLE);
            text.setText(Html.fromHtml(content));
            title.setVisibility(View.VISIBLE);
        }
        else
        {
            separator.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }
    }

    /**
     * Missing content shows the no-data string in italics. Present content is rendered as HTML in
     * normal style, which also resets italics left over from an earlier call with null.
     */
    public final void setTextOrNoData(String content, TextView textView)
    {
        int textStyle;
        if (content == null)
        {
            textView.setText(getString(R.string.harbour_no_data));
            textStyle = Typeface.ITALIC;
        }
        else
        {
            textView.setText(Html.fromHtml(content));
            textStyle = Typeface.NORMAL;
        }
        textView.setTypeface(null, textStyle);
    }

    /**
     * Reads harbour.facilities from the enclosing activity on every call. showHarbourDetails
     * creates a new adapter each time, so the count matches the current harbour.
     */
    class FacilityAdapter extends RecyclerView.Adapter
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.facility_list_item, parent, false);
            return new FacilityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            FacilityViewHolder facilityHolder = (FacilityViewHolder) holder;
            // The text is taken from the holder's adapter position rather than the position
            // parameter.
            facilityHolder.text.setText(harbour.facilities.get(facilityHolder.getAdapterPosition()));
        }

        @Override
        public int getItemCount()
        {
            return harbour.facilities.size();
        }

        private class FacilityViewHolder extends RecyclerView.ViewHolder
        {
            public final TextView text;

            public FacilityViewHolder(View itemView)
            {
                super(itemView);
                text = itemView.findViewById(R.id.txtFacilityItem);
            }
        }
    }
}
