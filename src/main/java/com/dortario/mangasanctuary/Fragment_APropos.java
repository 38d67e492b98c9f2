/*
 * Builds an about screen: the web-view base fragment gets a fixed view name and page URL, and
 * newInstance stores the univers value.
 */
package com.dortario.mangasanctuary;

public class Fragment_APropos extends AbstractFragment_WebView {

    public static Fragment_APropos newInstance(String univers) {
        Fragment_APropos f = new Fragment_APropos();
        f.setCurrentUnivers(univers);
        return f;
    }

    @Override
    public String getViewName() {
        return "A Propos";
    }

    @Override
    public String getPageToLoad() {
        return "https://www.app-site.example/app/apropos.php";
    }
}
