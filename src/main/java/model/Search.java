/*
 * Declares a search contract: provide results as List<T>, accept a left view, and render the
 * results.
 */
package model;

import android.view.View;

import common.T;

import java.util.List;

public interface Search {
    public List<T> getSearchResult();

    public void setLeftView(View view);
    public void renderSearchResult();
}
