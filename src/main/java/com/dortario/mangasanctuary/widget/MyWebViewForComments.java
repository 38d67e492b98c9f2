/*
 * Renders a list of comments as one HTML page and switches between that page and a separate text
 * view used for the loading and empty states. setEmptyView must be called first: it sets the
 * loading text, and both the page-finished callback and setNoComments use that text view. loadData
 * builds the markup from at most twenty comments unless all are requested. It puts in front of the
 * markup a stylesheet read from the assets during construction.
 */
package com.dortario.mangasanctuary.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.Comment;
import com.dortario.utillib.MyLogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyWebViewForComments extends WebView {


    private String mStyle;
    private Context mContext;
    private TextView mEmptyView = null;

    /**
     * Uses French month names; one formatter per view, used only while building the markup.
     */
    SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd MMMM yyyy \u00e0 HH:mm", Locale.FRANCE);

    public MyWebViewForComments(Context context, AttributeSet attrs) {
        super (context, attrs);
        this.mContext = context;
        mStyle = this.getCss();
        this.setVerticalScrollBarEnabled(false);
        this.setVerticalFadingEdgeEnabled(false);
        this.getSettings().setJavaScriptEnabled(false);
        this.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.getSettings().setSupportZoom(false);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.getSettings().setDefaultTextEncodingName("UTF-8");

        this.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                MyLogs.d("Comments webview loaded");
            }
        });
    }

    public String getCss() {
        String fin = "";
        try {
            // Reads the asset the same way as the link-handling web view, but from
            // style_comments.css. Lines are joined without separators, and a failed read yields
            // what was read so far.
            BufferedReader in = new BufferedReader(new InputStreamReader(mContext.getAssets().open("style_comments.css")));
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

    public void loadData(ArrayList<Comment> commentList, boolean getAllComments) {
        String html = "";
        // Example: 35 comments with getAllComments false show the first 20, and 12 comments show
        // all 12; with getAllComments true the whole list is shown.
        int maxComments = 20;
        if (getAllComments) {
            maxComments = commentList.size();
        } else if (commentList.size() <= 20) {
            maxComments = commentList.size();
        }
        for (int i = 0; i < maxComments; i++) {
            Comment comment = commentList.get(i);
            // The author name is HTML-escaped, and a missing one prints the text "null"; the
            // comment body is inserted as markup as it stands.
            String pseudo = comment.mPseudo == null ? "null" : TextUtils.htmlEncode(comment.mPseudo);
            html += "<hr/><div class=\"appcomment\"><p><span class=\"author\">" + pseudo + "</span> : " + mSimpleDateFormat.format(comment.mDate) + "</p>" + comment.mComment + "</div>";
        }
        // Each comment is preceded by a rule and a final rule closes the list. An empty list still
        // loads the stylesheet and closing tags, which fires onPageFinished and shows this view.
        super.loadDataWithBaseURL(null, mStyle + html + "<hr/></body></html>", "text/html", "UTF-8", null);
    }

    public void computeCommentString() {

    }

    public void setEmptyView(TextView emptyView) {
        mEmptyView = emptyView;
        mEmptyView.setText("Chargement en cours...");
    }

    /**
     * Shows the text view with the no-comments message and hides this view; setEmptyView must have
     * been called first.
     */
    public void setNoComments() {
        mEmptyView.setText("Aucun commentaire");
        mEmptyView.setVisibility(VISIBLE);
        this.setVisibility(GONE);
    }
}
