/*
 * Builds intents that open the detail screen of an artist, event or venue, either from a content
 * URI or from an explicit type and id. Every path stores the id and type under the two EXTRA keys
 * and asks DetailViewConfiguration for the detail class of that type. createIntent wraps the class
 * in a modal fragment activity, while createFragmentIntent returns a FragmentIntent for showing it
 * as a fragment. The URI matcher is static and filled once when the class loads.
 */
package com.allevan.android.goevent.goframework;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;

public class GODetailsIntent {
    public static final String EXTRA_GOEVENT_ID = "com.allevan.android.goevent.extra.GOEVENT_ID";
    public static final String EXTRA_GOEVENT_TYPE = "com.allevan.android.goevent.extra.GOEVENT_TYPE";
    
    /**
     * Match codes are private to this class and only translated to GOUtils.BaseType values in
     * createIntent; "*" matches one path segment.
     */
    private static final UriMatcher uriMatcher;
    
    static {
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	uriMatcher.addURI("pt.optimus.optimusalive2011.schedule", "artists/*", 1024);
    	uriMatcher.addURI("pt.optimus.optimusalive2011.schedule", "events/*", 1280);
    	uriMatcher.addURI("pt.optimus.optimusalive2011.schedule", "venues/*", 1536);
    }

	private GODetailsIntent() {
	}

    public static Intent createIntent(Context packageContext, Uri uri) {
        // For a URI whose path is artists/42 the match is 1024, so goeventType is ARTIST and the
        // id passed on is 42; a path that matches none of the three patterns gives NO_MATCH and
        // the method returns null.
        int type = uriMatcher.match(uri);
        // Map the matched URI code to its goevent type (artist, event, venue)
        int goeventType =
        		(type == 1024)
        			? GOUtils.BaseType.ARTIST :
        		(type == 1280)
        			? GOUtils.BaseType.EVENT :
        		(type == 1536)
        			? GOUtils.BaseType.VENUE :
        		-1;

        return (goeventType == -1)
                ? null
                : createIntent(packageContext, goeventType, (int) ContentUris.parseId(uri));
    }

    public static Intent createIntent(Context packageContext, int goeventType, int goeventId) {
        return createIntent(packageContext, goeventType, goeventId, null);
    }

    /**
     * A caller-supplied bundle is modified in place, and any id or type already in it is
     * overwritten.
     */
    public static Intent createIntent(Context packageContext, int goeventType, int goeventId,
            Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putInt(EXTRA_GOEVENT_ID, goeventId);
        extras.putInt(EXTRA_GOEVENT_TYPE, goeventType);

        final Class clzz = DetailViewConfiguration.getDetailClassForType(goeventType);

        return FeatureHelper.createModalFragmentActivity(packageContext, clzz, extras);
    }
    
    public static FeatureHelper.FragmentIntent createFragmentIntent(Context packageContext, int goeventType, int goeventId) {
    	final Class clzz = DetailViewConfiguration.getDetailClassForType(goeventType);
        
        FeatureHelper.FragmentIntent intent = null;
        // Returns null when no detail class is configured for the type.
        if (clzz != null) {
        	Bundle extras = new Bundle();
            extras.putInt(EXTRA_GOEVENT_ID, goeventId);
            extras.putInt(EXTRA_GOEVENT_TYPE, goeventType);
            intent = new FeatureHelper.FragmentIntent(clzz, extras);
        }
        
        return intent;
    }
}
