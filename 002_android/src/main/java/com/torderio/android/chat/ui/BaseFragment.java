/*
 * Fixes a setup order for subclasses. onCreate stores the activity as mContext and calls
 * initVariables. onCreateView builds the root view through setContentView. onActivityCreated then
 * calls initActions, once both the activity and the view exist.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	
	protected Context mContext;
	
	private View mParent;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActions();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		initVariables();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The subclass's view is kept in mParent and returned as this fragment's root view.
		mParent = setContentView(inflater, container, savedInstanceState);
		return mParent;
	}
	
	protected abstract void initVariables();
	
	protected abstract void initActions();
	
	protected abstract View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);
	
}
