/*
 * Creates a new SearchPresenter on each call and passes the view through a weak reference; the
 * constructor's context is not kept.
 */
package com.melterio.search;

import android.content.Context;

import com.melterio.basic.Mapper;

import java.lang.ref.WeakReference;

public class SearchActionsListenerFactory {

	public SearchActionsListenerFactory(Context context){
	}

	public SearchContract.UserActionsListener createNewInstance(Context context, WeakReference<SearchContract.View> searchActivity, Mapper mapper) {
		return new SearchPresenter(context, searchActivity, mapper);
	}
}
