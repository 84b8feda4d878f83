/*
 * Fans out each ContainerObserver callback to a list of observers and stands in the container as
 * one observer. Each callback walks the list from the last index to 0, so later registrations hear
 * events first. onBackPressed is the only callback that can stop early, when an observer consumes
 * the request; every other event reaches all observers. WebViewMediator seeds the list with the
 * config's observer, and the container calls the callbacks.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.proxys;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.ContainerObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each container event to all registered observers, newest first. Adding null or an
 * observer that is already present does nothing.
 */
public class ContainerObserverProxy extends ContainerObserver {
    /**
     * Kept in registration order: index 0 is the oldest observer and is called last.
     */
    private final List<ContainerObserver> mContainerObserverList = new ArrayList<>();

    public void add(ContainerObserver containerObserver) {
        if (containerObserver == null) {
            return;
        }
        // contains uses equals, so an observer equal to one already present is not added.
        if (!mContainerObserverList.contains(containerObserver)) {
            mContainerObserverList.add(containerObserver);
        }
    }

    public void remove(ContainerObserver containerObserver) {
        // Removing an observer that is absent, or null, leaves the list unchanged.
        mContainerObserverList.remove(containerObserver);
    }

    public void clear() {
        mContainerObserverList.clear();
    }

    @Override
    public void onContainerDestroy() {
        // Walks backwards by index, so an observer may remove itself during the call.
        for (int index = mContainerObserverList.size() - 1; index >= 0; --index) {
            ContainerObserver observer = mContainerObserverList.get(index);
            if (observer != null) {
                observer.onContainerDestroy();
            }
        }
    }

    @Override
    public void onKeyBoardStatusChange(boolean isShow) {
        // An observer added during a call goes to the end, above the current index, so it first
        // hears the next event.
        for (int index = mContainerObserverList.size() - 1; index >= 0; --index) {
            ContainerObserver observer = mContainerObserverList.get(index);
            if (observer != null) {
                observer.onKeyBoardStatusChange(isShow);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Removing an earlier observer mid-call shifts the rest down. With [A,B,C], C removing A
        // at index 2 makes index 1 call C again.
        for (int index = mContainerObserverList.size() - 1; index >= 0; --index) {
            ContainerObserver observer = mContainerObserverList.get(index);
            if (observer != null) {
                observer.onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every observer receives the result; none can consume it, unlike onBackPressed.
        for (int index = mContainerObserverList.size() - 1; index >= 0; --index) {
            ContainerObserver observer = mContainerObserverList.get(index);
            if (observer != null) {
                observer.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int index = mContainerObserverList.size() - 1; index >= 0; --index) {
            ContainerObserver observer = mContainerObserverList.get(index);
            if (observer != null) {
                observer.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The first observer returning true consumes the request; older observers are not asked.
     */
    @Override
    public boolean onBackPressed(AllinWebView allinWebView) {
        for (int index = mContainerObserverList.size() - 1; index >= 0; --index) {
            ContainerObserver observer = mContainerObserverList.get(index);
            // With [A,B], B returning true means A is not asked, and the container skips the web
            // history and close.
            if (observer != null && observer.onBackPressed(allinWebView)) {
                return true;
            }
        }
        // An empty list also gives false, so the container goes on to the web history.
        return false;
    }

    @Override
    public void onFinish() {
        // The container calls this before destroying the web view, so observers can still use it.
        for (int index = mContainerObserverList.size() - 1; index >= 0; --index) {
            ContainerObserver observer = mContainerObserverList.get(index);
            if (observer != null) {
                observer.onFinish();
            }
        }
    }

    @Override
    public void onWebViewAttached(View parent, AllinWebView allinWebView) {
        // The same parent view and web view go to every observer.
        for (int index = mContainerObserverList.size() - 1; index >= 0; --index) {
            ContainerObserver observer = mContainerObserverList.get(index);
            if (observer != null) {
                observer.onWebViewAttached(parent, allinWebView);
            }
        }
    }
}
