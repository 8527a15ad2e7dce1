/*
 * Implements Search with empty bodies, so subclasses such as LocationSearch inherit no-op
 * behaviour.
 */
package model;

import android.view.View;

import common.T;

import java.util.List;

/**
 * 搜索建议搜索
 */
public class BaseSearch implements Search {

    @Override
    public void setLeftView(View leftView) {

    }

    private void search() {

    }

    private void cancelSearch() {

    }

    @Override
    public List<T> getSearchResult() {
        // Callers get null here rather than an empty list.
        return null;
    }

    @Override
    public void renderSearchResult() {

    }

    private void initEvent() {

    }

}
