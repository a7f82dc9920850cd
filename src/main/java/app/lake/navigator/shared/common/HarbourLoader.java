/*
 * Loads one harbour as a background task that reports to a listener in stages. The kept copy in
 * shared preferences, if there is one, is parsed and published first. Then the server's JSON is
 * fetched, parsed, stored back with its load time and published again. Last, the air view image is
 * fetched and published. onProgressUpdate tells the progress values apart by type and count, and
 * the integer result picks the final status call. The static open and read helpers are also used
 * by the lake level and depth upload code.
 */
package app.lake.navigator.shared.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.lake.navigator.shared.depth.model.DepthMeasurement;

import de.elvovo.navigator.bodenseenavigator.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;

/**
 * Loads one harbour: first the kept copy, then the server's, which is kept for the next time,
 * then the harbour's air view image. Every result reaches the listener on the main thread.
 */
public class HarbourLoader extends AsyncTask<Void, Object, Integer>
{
    /**
     * Results of doInBackground: EMPTY when the server has no such harbour, OFFLINE when the
     * server failed but a kept copy was already published, NO_CONNECTION when it failed with
     * nothing kept, and LOADED otherwise, even if the image failed.
     */
    private static final int LOADED = 0, EMPTY = 1, OFFLINE = 2, NO_CONNECTION = 3;

    public final short id;
    public final Context context;
    // the server is asked on every load, so forcing an update changes nothing here
    public final boolean forceUpdate;
    public final HarbourLoadListener listener;

    public HarbourLoader(short id, Context context, boolean forceUpdate, HarbourLoadListener listener)
    {
        this.id = id;
        // The application context is kept, so the running task holds no activity; it is used for
        // preferences, resources and the connection.
        this.context = context.getApplicationContext();
        this.forceUpdate = forceUpdate;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        listener.onLoadingStarted();
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        SharedPreferences prefs = context.getSharedPreferences("app.lake.navigator.harbours", Context.MODE_PRIVATE);
        // The raw JSON is kept under harbour<id> and its load time in milliseconds under
        // updated<id>; null means this harbour was never stored.
        String kept = prefs.getString("harbour" + id, null);
        try
        {
            if (kept != null)
                publishProgress(parse(kept, new Date(prefs.getLong("updated" + id, 0))));
            String json = read(open(context, "GET", "harbour?id=" + id));
            HarbourData harbour = parse(json, new Date());
            // The text is stored only after it parsed, so a reply that fails to parse never
            // replaces the kept copy.
            prefs.edit().putString("harbour" + id, json).putLong("updated" + id, harbour.lastUpdated.getTime()).apply();
            // The extra true makes two progress values, which onProgressUpdate reads as server
            // data rather than the kept copy.
            publishProgress(harbour, true);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so it has to be caught before the broader
            // catch below.
            return EMPTY;
        }
        catch (IOException | JSONException e)
        {
            return kept != null ? OFFLINE : NO_CONNECTION;
        }
        // The image is fetched only after the server's data arrived; a failure here is logged and
        // the result stays LOADED.
        try (InputStream image = open(context, "GET", "airview?id=" + id))
        {
            publishProgress(BitmapFactory.decodeStream(image));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return LOADED;
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        // A Bitmap is the air view, two values are server data and one value is the kept copy; the
        // Bitmap check comes first because the image is also a single value.
        if (values[0] instanceof Bitmap)
            listener.showAirViewImage((Bitmap) values[0]);
        else if (values.length > 1)
            listener.onHarbourUpdated((HarbourData) values[0]);
        else
            listener.onHarbourLoadedFromCache((HarbourData) values[0]);
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // LOADED needs no status call, and onLoadingFinished always follows, pairing with
        // onLoadingStarted.
        if (result == EMPTY)
            listener.onHarbourDataEmpty();
        else if (result == OFFLINE)
            listener.showOfflineData();
        else if (result == NO_CONNECTION)
            listener.showNoInternetConnection();
        listener.onLoadingFinished();
    }

    public static HarbourData parse(String text, Date lastUpdated) throws JSONException
    {
        // A missing id, name, city, facilities or waterDepths, or a depth entry without depth,
        // throws JSONException; the texts are optional and stay null when absent.
        JSONObject json = new JSONObject(text);
        HarbourData harbour = new HarbourData((short) json.getInt("id"), json.getString("name"), json.getString("city"));
        harbour.alertMessage = json.optString("alertMessage", null);
        harbour.guestInfo = json.optString("guestInfo", null);
        harbour.prices = json.optString("prices", null);
        harbour.contact = json.optString("contact", null);
        harbour.environment = json.optString("environment", null);
        harbour.approach = json.optString("approach", null);
        harbour.character = json.optString("character", null);
        harbour.phone = json.optString("phone", null);
        harbour.website = json.optString("website", null);
        // has only checks presence; the price in cents, for example 189 for 1.89 per litre, is
        // narrowed to a short.
        harbour.gasStation = json.has("gasStation") ? (short) json.getInt("gasStation") : null;
        harbour.latitude = json.optDouble("latitude", 0);
        harbour.longitude = json.optDouble("longitude", 0);
        JSONArray facilities = json.getJSONArray("facilities");
        for (int i = 0; i < facilities.length(); i++)
            harbour.facilities.add(facilities.getString(i));
        JSONArray depths = json.getJSONArray("waterDepths");
        for (int i = 0; i < depths.length(); i++)
        {
            JSONObject depth = depths.getJSONObject(i);
            harbour.waterDepths.add(new DepthMeasurement((float) depth.getDouble("depth"), depth.optString("date", null)));
        }
        // The caller supplies the time: the stored one for the kept copy, now for server data.
        harbour.lastUpdated = lastUpdated;
        return harbour;
    }

    // a path on the app's server (setting server_url); one it doesn't know throws FileNotFoundException
    public static InputStream open(Context context, String method, String path) throws IOException
    {
        // The path, query string included, is appended to server_url as it is; connecting gives up
        // with an IOException after 10 seconds.
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url) + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        // getInputStream sends the request, and an error status throws here.
        return connection.getInputStream();
    }

    public static String read(InputStream stream)
    {
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream as UTF-8 text and an empty stream gives ""; closing the Scanner closes the
        // stream.
        try (Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A"))
        {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * All callbacks come on the main thread: onLoadingStarted first, then the cached harbour, the
     * updated harbour and the image as they arrive, then at most one status call, and
     * onLoadingFinished last.
     */
    public interface HarbourLoadListener
    {
        void onLoadingStarted();
        void onLoadingFinished();
        void onHarbourUpdated(HarbourData harbour);
        void onHarbourLoadedFromCache(HarbourData harbour);
        void onHarbourDataEmpty();
        void showNoInternetConnection();
        void showOfflineData();
        void showAirViewImage(Bitmap airViewImage);
    }
}
