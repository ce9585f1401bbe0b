package com.colossus.common.view.PullRefresh;

/**
 * Told when the user pulls the content down at its top or up at its bottom.
 */
public interface PullToRefreshListener {

    void onPullDownToRefresh();

    void onPullUpToRefresh();
}
