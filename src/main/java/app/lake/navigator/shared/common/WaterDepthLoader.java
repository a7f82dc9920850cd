package app.lake.navigator.shared.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The lake level: its offset in cm, added to every measured depth, and when it was read.
 */
public class WaterDepthLoader
{
    public int offset;
    public Date date;

    public WaterDepthLoader(int offset, Date date)
    {
        this.offset = offset;
        this.date = date;
    }

    /**
     * Returns the kept level at once (offset 0 and now when none is kept) and fetches the
     * current one from the server; that one is kept and handed to the listener.
     */
    public static WaterDepthLoader load(Context context, final WaterDepthLoadListener listener)
    {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = appContext.getSharedPreferences("app.lake.navigator.waterdepth", Context.MODE_PRIVATE);
        new AsyncTask<Void, Void, WaterDepthLoader>()
        {
            @Override
            protected WaterDepthLoader doInBackground(Void... params)
            {
                try
                {
                    JSONObject json = new JSONObject(HarbourLoader.read(HarbourLoader.open(appContext, "GET", "level")));
                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).parse(json.getString("date"));
                    WaterDepthLoader level = new WaterDepthLoader(json.getInt("offset"), date);
                    prefs.edit().putInt("offset", level.offset).putLong("date", date.getTime()).apply();
                    return level;
                }
                catch (IOException | JSONException | ParseException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(WaterDepthLoader level)
            {
                if (level != null)
                    listener.onWaterDepthLoaded(level);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return new WaterDepthLoader(prefs.getInt("offset", 0), new Date(prefs.getLong("date", System.currentTimeMillis())));
    }

    public interface WaterDepthLoadListener
    {
        void onWaterDepthLoaded(WaterDepthLoader waterDepth);
    }
}
