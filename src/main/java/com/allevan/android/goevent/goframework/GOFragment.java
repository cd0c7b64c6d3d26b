/*
 * Abstract base fragment that repeats, at fragment level, the lifecycle work GOActivityHandler
 * does for activities: background on view creation, manager refreshes on resume, account update on
 * stop, and a metrics view hit when it starts active or later becomes active. Services come from
 * the host activity, which must be a GOBaseActivity. Navigation goes through startFragment, which
 * opens a modal activity or pushes onto GOMainMobileActivity, and replaceFragment, which swaps
 * another fragment into a container. Subclasses supply the metrics view name and build views
 * through inflate, which may wrap them in a segmented control kept in segmentedView.
 */
package com.allevan.android.goevent.goframework;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCFragment;
import com.allevan.android.goevent.gcframework.widget.segmented.GCSegmentedView;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOLocationManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOPubManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.util.GOAppInfo;
import com.allevan.android.goevent.goframework.util.GOSegmentedMaker;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;
import com.allevan.android.goevent.root.mobile.menubar.MenuBar;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;

import pt.optimus.optimusalive2011.R;

public abstract class GOFragment extends GCFragment implements GOFragmentWrapper {
	private static final String logTag = GOFragment.class.getSimpleName();
	public static final String ARGS_NO_TRANSITION_ANIMATION = "com.allevan.android.goevent.fragment.ARGS_NO_TRANSITION_ANIMATION";
	private GCSegmentedView segmentedView;
	/**
	 * Subclasses set this to false to keep their own menubar center view instead of having
	 * onResume reset it.
	 */
	protected Boolean displayDefaultLogoInMenubar = true;
	
	@Override
	public Object getGoeventService(String serviceName) {
		// Requires an attached GOBaseActivity; while detached getActivity() is null and this
		// throws.
		final GOBaseActivity activity = (GOBaseActivity) getActivity();
        return activity.getGoeventService(serviceName);
    }
	
	protected View inflate(LayoutInflater inflater, int layoutResId, ViewGroup container){
		final View view = inflater.inflate(layoutResId, container, false);
		// The segmented control is only injected when the view goes through this helper, so
		// subclasses inflating directly get no segments.
		if(GOSegmentedMaker.isSegmentedFragment(getArguments())){
			segmentedView = GOSegmentedMaker.createSegmentedView(getActivity(), getArguments());
			segmentedView.inject(view);
		}
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (onFastBackgroundDrawingRequested()) {
	        GOBackground.setBackground(this);
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final GOUpdateManager updateMgr = (GOUpdateManager) getGoeventService("update");
        if (updateMgr != null) {
            updateMgr.update();
        }

        final GOMapManager mapMgr = (GOMapManager) getGoeventService("map");
        if (mapMgr != null) {
            mapMgr.update();
        }

        if (GOAppInfo.hasPermissionToLocation(getActivity())) {
            final GOLocationManager locationMgr = (GOLocationManager) getGoeventService("location");
            if (locationMgr != null) {
                locationMgr.updateUserMetricPosition();
            }
        }
        
        final GOAccountManager accountMgr = (GOAccountManager) getGoeventService("account");
        // Guards against the fragment having lost its activity between the lookup and the update.
        if ((accountMgr != null) && (getActivity() != null)) {
            accountMgr.update(false);
        }
        
        // The parent container id tells whether this fragment fills the main content area;
        // fragments placed in any other container leave the menubar alone.
        int parentViewId = ((ViewGroup)getView().getParent()).getId();
        //Restore the default menubar center view when shown in the main content frame.
        if (displayDefaultLogoInMenubar && 
        		(parentViewId == R.id.content_frame || parentViewId == R.id.fragment)
        		&& getMenuBar()!= null) {
			getMenuBar().resetCenterView();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Inactive fragments send no hit here; they send it when onFragmentActive is called.
		if(isActive()){
			gaHit(getActivity());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		final String otaId = "";
        if (!TextUtils.isEmpty(otaId) && getActivity()!=null) {
            GOPubManager.from(getActivity()).checkUpdate();
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		final GOAccountManager accountMgr = (GOAccountManager) getGoeventService("account");
		if (accountMgr != null)
			accountMgr.update();
	}
	
	@Override
	public void onFragmentActive() {
		super.onFragmentActive();
		if(getActivity()!=null){
			gaHit(getActivity());
		}else{
			Log.i(logTag, "NO ACTIVITY");
		}
	}
	
	protected void gaHit(Context context){
		final String gaViewId = getMetricsViewName();
        // Same rule as GOActivityHandler.onStart: every subclass must return a name or the
        // NO_ANALYTICS sentinel.
        if (TextUtils.isEmpty(gaViewId)) {
        	throw new IllegalArgumentException("You forget Google Analytics in your main new Activity!");
        }
        if(!"NO_ANALYTICS".equals(gaViewId)){
        	GOMetricsManager.from(context).sendView(gaViewId);
        }else{
        	Log.i(logTag, "NO_ANALYTICS");
        }
	}
	
	
	
	protected void startFragment(GOFragment fg, Class<? extends GOFragment> _clzz){
		startFragment(fg, _clzz, null);
	}
	
	protected void startFragment(GOFragment fg, Class<? extends GOFragment> _clzz, Bundle bundle){
		// Inside a modal there is no main activity stack, so the target opens as a new modal
		// activity; otherwise the host is cast to GOMainMobileActivity and the fragment is pushed
		// there.
		if(isFragmentInModal()){
			startActivity(FeatureHelper.createModalFragmentActivity(getActivity(), _clzz, bundle));
		}else{
			final GOMainMobileActivity activity = (GOMainMobileActivity) getActivity();
			activity.pushFragment(fg, _clzz, bundle);
		}
	}
	
	protected abstract String getMetricsViewName();
	
	/**
	 * Hook to refresh the fragment after an OTA update; does nothing by default.
	 */
	public void refreshAtferOTA() {}
	
	/**
	 * The fragment can return true here to have the background set as soon as
	 * its view is created.
	 */
	public boolean onFastBackgroundDrawingRequested() {
        return true;
    }
	
	protected MenuBar getMenuBar() {
		return (getActivity() instanceof MenuBarOwner) ? ((MenuBarOwner) getActivity()).getMenuBar() : null;
	}
	
	public GOFragment replaceFragment(Class<? extends GOFragment> fragmentClassName, Bundle args, int containerViewId) {
		GOFragment fragment;
		try {
			// Requires a public no-argument constructor; any exception, including one from the
			// transaction, makes the method return null instead of propagating.
			fragment = fragmentClassName.getConstructor().newInstance();
			fragment.setHasOptionsMenu(false);
			fragment.setArguments(args);
			// Runs before the transaction commits, while the new fragment is not yet attached to
			// an activity.
			fragment.onFragmentActive();

	        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
	        transaction.replace(containerViewId, fragment);
	        transaction.commit();
		} catch (Exception e) {
			fragment = null;
		}
		
		return fragment;
	}


	/**
	 * Does nothing for fragments that were not inflated as segmented.
	 */
	public void selectSegementIfSegmented(int geoventId) {
		if(segmentedView!=null){
			segmentedView.selectSegment(geoventId);
		}
	}
	
}
