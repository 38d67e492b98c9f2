package com.dortario.mangasanctuary;

/**
 * Web view fragment that shows the partners page.
 */
public class Fragment_Partenaires extends AbstractFragment_WebView {

	public Fragment_Partenaires() {
	}

	/**
	 * Create new instance of the Fragment and pass univers info
	 * 
	 * @param currentUnivers
	 *            univers to display
	 * @return Fragment_Partenaires instance
	 */

	public static Fragment_Partenaires newInstance(String currentUnivers) {
		Fragment_Partenaires fragment = new Fragment_Partenaires();
		fragment.setCurrentUnivers(currentUnivers);
		return fragment;
	}

	/**
	 * This is the view name this screen reports.
	 */
	@Override
	public String getViewName() {
		return "Partenaires";
	}

	@Override
	public String getPageToLoad() {
		// This is the fixed page loaded for every univers.
		return "http://www.portal.example/app/partenaires.php";
	}

}
