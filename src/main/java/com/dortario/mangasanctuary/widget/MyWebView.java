/*
 * Shows HTML fragments styled by a stylesheet read once from the app assets, and turns each link
 * click into an app action instead of in-view navigation. The constructor reads the asset, sets up
 * the web settings and installs a client whose URL override tests the link against prefixes and
 * substrings in a fixed order. Serie, volume, search and bdd links go to the listener given to
 * setFragmentListener, and http links go to an outside viewer. Until a listener is set, in-app
 * links are consumed and do nothing.
 */
package com.dortario.mangasanctuary.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dortario.mangasanctuary.AbstractFragment_SerieDetail;
import com.dortario.mangasanctuary.data.Serie;
import com.dortario.mangasanctuary.data.Volume;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.utillib.MyLogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyWebView extends WebView {


    private FragmentInteractionListener mListener;

    private String mStyle;
    private Context mContext;

    public MyWebView(Context context, AttributeSet attrs) {
        super (context, attrs);
        // mContext must be set before getCss runs, because getCss opens the asset through it.
        this.mContext = context;
        mStyle = this.getCss();
        this.setVerticalScrollBarEnabled(false);
        this.setVerticalFadingEdgeEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.getSettings().setSupportZoom(false);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.getSettings().setDefaultTextEncodingName("UTF-8");
        // The override always returns true, so the view never loads a clicked URL itself; only the
        // branches below decide what happens, and a URL that matches none of them is dropped.
        this.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MyLogs.t(url);
                // The tests run in this order and the first match wins, so a URL that starts with
                // http but contains "volume:" or "bdd" is handled as an in-app link, not opened
                // outside.
                if (url.startsWith("serie")) {
                    String univers = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(";"));
                    String id = url.substring(url.lastIndexOf(";") + 1);
                    Serie serie = new Serie();
                    serie.mId = Integer.parseInt(id);
                    serie.mUnivers = univers;
                    if (mListener != null) {
                        mListener.openSerieDetail(serie, AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD);
                    }
                } else if (url.startsWith("recherche")) {
                    MyLogs.d("Lien recherche click\u00e9 : " + url.substring(url.lastIndexOf("/") + 1));
                    if (mListener != null) {
                        // The search term is everything after the last '/', passed on as it
                        // appears in the URL.
                        mListener.launchSearchRequest(url.substring(url.lastIndexOf("/") + 1));
                    }
                } else if (url.contains("volume:")) {
                    // Uses the same univers;id split as the serie branch, but the marker may
                    // appear anywhere in the URL.
                    String univers = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(";"));
                    String id = url.substring(url.lastIndexOf(";") + 1);
                    Volume volume = new Volume();
                    volume.mId = Integer.parseInt(id);
                    volume.mUnivers = univers;
                    if (mListener != null) {
                        mListener.openVolumeDetail(volume);
                    }
                } else if (url.contains("bdd")) {
                    // Takes the first run of digits that follows a '/' somewhere after "bdd/".
                    // Example: ".../bdd/series/123-title" yields 123. Only the id is set here, not
                    // univers, and a URL that does not match is dropped.
                    Pattern p2 = Pattern.compile(".*?bdd/.*?/(\\d+).*");
                    Matcher m = p2.matcher(url);
                    if (m.matches()) {
                        String idSerie = m.group(1);
                        MyLogs.d("idSerie : " + idSerie);
                        Serie serie = new Serie();
                        serie.mId = Integer.parseInt(idSerie);
                        if (mListener != null) {
                            mListener.openSerieDetail(serie, AbstractFragment_SerieDetail.VIEW_TYPE_DETAIL_BDD);
                        }
                    }
                } else if (url.startsWith("http")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Uses the constructor's context to start an ACTION_VIEW intent, so the link
                    // leaves this view for whichever app handles it.
                    context.startActivity(intent);
                }
                return true;
            }
        });
    }

    /**
     * Reads style.css line by line and joins the lines with no separator. A read failure is
     * printed and returns whatever was read so far, possibly nothing, so pages render unstyled
     * rather than failing.
     */
    public String getCss() {
        String fin = "";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(mContext.getAssets().open("style.css")));
            String mLine = in.readLine();
            while (mLine != null) {
                fin += mLine;
                mLine = in.readLine();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return fin;
    }

    /**
     * Puts the fragment between the stored asset text and the closing body and html tags. No
     * opening tags are added here, so they must come from the asset or from data. The base URL is
     * null.
     */
    public void loadData(String data) {
        super.loadDataWithBaseURL(null, mStyle + data + "</body></html>" , "text/html", "UTF-8",null);
    }

    /**
     * Stores the callback for serie, volume and search clicks; passing null turns those clicks
     * into no-ops.
     */
    public void setFragmentListener(FragmentInteractionListener listener) {
        this.mListener = listener;
    }

}
